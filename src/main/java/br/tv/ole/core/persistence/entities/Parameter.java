/*
 * The typed getters parse the stored text and fall back to the caller's default; the typed setters
 * write its text form, so setValue(3) stores "3".
 */
package br.tv.ole.core.persistence.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * One setting, keyed by category and field. The value is kept as text and converted on read.
 */
@Entity(primaryKeys = {"category", "field"})
public class Parameter {

    @NonNull
    private final String category;

    @NonNull
    private final String field;

    private String value;

    // value starts null, which every typed getter treats as missing.
    public Parameter(@NonNull String category, @NonNull String field) {
        this.category = category;
        this.field = field;
    }

    @NonNull
    public String getCategory() {
        return category;
    }

    @NonNull
    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    public String getValue(String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * A missing or unparsable value gives the default.
     */
    public int getValueAsInt(int defaultValue) {
        // Integer.parseInt(null) also throws NumberFormatException, so a null value ends up here
        // too; "12" gives 12, while "12.5" gives the default.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getValueAsLong(long defaultValue) {
        // As with ints, a null value or text such as "abc" throws NumberFormatException and
        // returns the default.
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public float getValueAsFloat(float defaultValue) {
        try {
            return Float.parseFloat(value);
        } catch (NumberFormatException | NullPointerException e) {
            // Also reached for a null value, since Float.parseFloat(null) throws
            // NullPointerException rather than NumberFormatException.
            return defaultValue;
        }
    }

    public boolean getValueAsBoolean(boolean defaultValue) {
        // Only a null value gives the default; any stored text other than "true" in some letter
        // case, such as "yes", reads as false.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValue(int value) {
        setValue(Integer.toString(value));
    }

    public void setValue(long value) {
        setValue(Long.toString(value));
    }

    public void setValue(float value) {
        setValue(Float.toString(value));
    }

    public void setValue(boolean value) {
        setValue(Boolean.toString(value));
    }
}
