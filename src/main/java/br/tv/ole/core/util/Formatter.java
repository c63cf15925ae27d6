/*
 * Turns byte counts and transfer rates into two-decimal strings with binary (1024-based) prefixes,
 * and holds shared date and time patterns built for the default locale.
 */
package br.tv.ole.core.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class Formatter {

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, d 'de' MMMM", Locale.getDefault());
    public static final SimpleDateFormat completeDateFormat = new SimpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy.", Locale.getDefault());

    /**
     * Returns "0.00 unit" for zero or negative values, and plain values below 1024. Otherwise it
     * picks the largest power of 1024 that fits.
     */
    private static String formatHumanReadable(long value, String unit) {
        String prefix = "KMGTPE";
        if (value <= 0) {
            return String.format(Locale.getDefault(), "%.2f %s", 0f, unit);
        }
        int base = 1024;
        // Example: 1536 gives log(1536)/log(1024) ≈ 1.06, so the exponent is 1. That yields
        // 1536/1024 = "1.50 KB".
        int exponent = (int) Math.floor(Math.log(value) / Math.log(base));
        if (0 == exponent) {
            return String.format(Locale.getDefault(), "%.2f %s", (float) value, unit);
        }
        // This limits the prefix index to the six letters available. For a long the exponent
        // cannot exceed 6 anyway.
        if (exponent > 6) {
            exponent = 6;
        }
        return String.format(Locale.getDefault(), "%.2f %s%s", (float) value / Math.pow(base, exponent), prefix.charAt(exponent - 1), unit);
    }

    public static String formatHumanReadableByte(long value) {
        return formatHumanReadable(value, "B");
    }

    public static String formatHumanReadableTransfer(long value) {
        return formatHumanReadable(value, "bit/s");
    }
}
