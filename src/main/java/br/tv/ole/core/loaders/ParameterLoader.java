/*
 * Caches named settings as category, then field, then Parameter, backed by a database table
 * through ParameterDAO. load fills the cache from the database on a background thread. When the
 * table is empty it instead moves the values of five SharedPreferences files into it and clears
 * those files, then runs the callback. Typed getters read through getParameter, which creates any
 * entry it does not find. Setters turn the value into a string, update the cache and then write
 * the row, moving to a new thread when called on the main thread. Every cache access is
 * synchronized on the parameters map.
 */
package br.tv.ole.core.loaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import br.tv.ole.core.MainActivityAbstract;
import br.tv.ole.core.persistence.DatabaseHelper;
import br.tv.ole.core.persistence.dao.ParameterDAO;
import br.tv.ole.core.persistence.entities.Parameter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ParameterLoader {

    /**
     * The outer map is synchronized, but get-then-put sequences still take its lock explicitly.
     * The inner TreeMaps have no lock of their own and are touched only while holding the outer
     * one.
     */
    private final Map<String, Map<String, Parameter>> parameters = Collections.synchronizedMap(new TreeMap<>());
    private final MainActivityAbstract mainActivity;
    private final DatabaseHelper databaseHelper;
    private final ParameterDAO parameterDAO;

    public ParameterLoader(MainActivityAbstract mainActivity) {
        this.mainActivity = mainActivity;
        databaseHelper = mainActivity.getDatabaseHelper();
        parameterDAO = databaseHelper.getParameterDAO();
    }

    /**
     * The callback runs on the background thread, not the caller's. Database rows loaded here
     * replace any cache entry already made for the same category and field.
     */
    public void load(Runnable then) {

        new Thread(() -> {

            List<Parameter> databaseParameters = parameterDAO.list();
            // Only an empty table triggers the move from SharedPreferences. Once rows exist, later
            // loads read the database.
            if (databaseParameters.size() > 0) {
                synchronized (parameters) {
                    for (Parameter parameter : databaseParameters) {
                        Map<String, Parameter> parameterGroup = parameters.get(parameter.getCategory());
                        if (parameterGroup == null) {
                            parameterGroup = new TreeMap<>();
                            parameters.put(parameter.getCategory(), parameterGroup);
                        }
                        parameterGroup.put(parameter.getField(), parameter);
                    }
                }
            } else {
                // Database is empty: move the old SharedPreferences values into it
                String[] sharedPreferencesList = {"Authentication", "ParentalControl", "MessageLoader", "ChannelLoader", "Setup"};
                for (String sharedPreferencesName : sharedPreferencesList) {
                    SharedPreferences categorySharedPreferences = mainActivity.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
                    for (Map.Entry<String, ?> entry : categorySharedPreferences.getAll().entrySet()) {
                        Parameter parameter = new Parameter(sharedPreferencesName, entry.getKey());
                        // A value of any other type, such as a string set, gets no setValue call,
                        // so that parameter is stored just as it was created.
                        if (entry.getValue() instanceof Boolean)
                            parameter.setValue((Boolean) entry.getValue());
                        else if (entry.getValue() instanceof Float)
                            parameter.setValue((Float) entry.getValue());
                        else if (entry.getValue() instanceof Integer)
                            parameter.setValue((Integer) entry.getValue());
                        else if (entry.getValue() instanceof Long)
                            parameter.setValue((Long) entry.getValue());
                        else if (entry.getValue() instanceof String)
                            parameter.setValue((String) entry.getValue());

                        synchronized (parameters) {
                            Map<String, Parameter> parameterGroup = parameters.get(parameter.getCategory());
                            if (parameterGroup == null) {
                                parameterGroup = new TreeMap<>();
                                parameters.put(parameter.getCategory(), parameterGroup);
                            }
                            parameterGroup.put(parameter.getField(), parameter);
                        }

                        // Each entry is inserted on its own, outside a transaction, right after it
                        // is cached.
                        parameterDAO.insert(parameter);
                    }
                    // The file is emptied once all its entries are inserted. apply writes the
                    // cleared file in the background.
                    categorySharedPreferences.edit().clear().apply();
                }
            }

            // The callback is optional; a null one is skipped.
            if (then != null)
                then.run();
        }).start();
    }

    public String getValueAsString(String category, String field) {
        return getValueAsString(category, field, null);
    }

    /**
     * The default goes to Parameter's own typed accessor, which decides when it applies.
     */
    public String getValueAsString(String category, String field, String defaultValue) {
        Parameter parameter = getParameter(category, field);
        if (parameter != null)
            return parameter.getValue(defaultValue);
        return defaultValue;
    }

    /**
     * The short forms use the defaults 0, 0L, 0f, false and null for int, long, float, boolean and
     * String.
     */
    public int getValueAsInt(String category, String field) {
        return getValueAsInt(category, field, 0);
    }

    public int getValueAsInt(String category, String field, int defaultValue) {
        Parameter parameter = getParameter(category, field);
        if (parameter != null)
            return parameter.getValueAsInt(defaultValue);
        return defaultValue;
    }

    public long getValueAsLong(String category, String field) {
        return getValueAsLong(category, field, 0);
    }

    public long getValueAsLong(String category, String field, long defaultValue) {
        Parameter parameter = getParameter(category, field);
        if (parameter != null)
            return parameter.getValueAsLong(defaultValue);
        return defaultValue;
    }

    public float getValueAsFloat(String category, String field) {
        return getValueAsFloat(category, field, 0);
    }

    public float getValueAsFloat(String category, String field, float defaultValue) {
        Parameter parameter = getParameter(category, field);
        if (parameter != null)
            return parameter.getValueAsFloat(defaultValue);
        return defaultValue;
    }

    public boolean getValueAsBoolean(String category, String field) {
        return getValueAsBoolean(category, field, false);
    }

    public boolean getValueAsBoolean(String category, String field, boolean defaultValue) {
        Parameter parameter = getParameter(category, field);
        if (parameter != null)
            return parameter.getValueAsBoolean(defaultValue);
        return defaultValue;
    }

    /**
     * Numbers and booleans are stored as their toString text, for example 42 becomes "42" and true
     * becomes "true". The typed getters read them back.
     */
    public void setValue(String category, String field, int value) {
        setValue(category, field, Integer.toString(value));
    }

    public void setValue(String category, String field, long value) {
        setValue(category, field, Long.toString(value));
    }

    public void setValue(String category, String field, float value) {
        setValue(category, field, Float.toString(value));
    }

    public void setValue(String category, String field, boolean value) {
        setValue(category, field, Boolean.toString(value));
    }

    /**
     * The cache is changed under its lock before the database write starts, so a getter on any
     * thread sees the new value at once.
     */
    public void setValue(String category, String field, String value) {
        Parameter parameter;
        synchronized (parameters) {
            Map<String, Parameter> parameterGroup = parameters.get(category);
            if (parameterGroup == null) {
                parameterGroup = new TreeMap<>();
                parameters.put(category, parameterGroup);
            }
            parameter = parameterGroup.get(field);
            if (parameter == null) {
                parameter = new Parameter(category, field);
                parameterGroup.put(parameter.getField(), parameter);
            }
            parameter.setValue(value);
        }
        // Database work never runs on the main thread. From the main thread a new thread does the
        // write. On any other thread the row is written before setValue returns, which
        // MessageLoader relies on between records.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Parameter finalParameter = parameter;
            new Thread(() -> updateDatabase(finalParameter)).start();
        } else
            updateDatabase(parameter);
    }

    /**
     * Never returns null. A missing field is created and stored as an empty parameter, so even
     * reading an unknown key writes a row; a row already stored (read before load) is kept.
     */
    private Parameter getParameter(String category, String field) {
        // Off the main thread the lock is held while the new row is inserted, so other cache
        // access waits for it.
        synchronized (parameters) {
            Map<String, Parameter> parameterGroup = parameters.get(category);
            if (parameterGroup == null) {
                parameterGroup = new TreeMap<>();
                parameters.put(category, parameterGroup);
            }
            Parameter parameter = parameterGroup.get(field);
            if (parameter == null) {
                parameter = new Parameter(category, field);
                parameterGroup.put(parameter.getField(), parameter);
                // Uses the same main-thread rule as setValue.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Parameter finalParameter = parameter;
                    new Thread(() -> parameterDAO.insertIfAbsent(finalParameter)).start();
                } else
                    parameterDAO.insertIfAbsent(parameter);
            }
            return parameter;
        }
    }

    /**
     * The existence check and the write share one transaction. A field that getParameter already
     * inserted is updated, and one never stored is inserted.
     */
    private void updateDatabase(final Parameter parameter) {
        databaseHelper.runInTransaction(() -> {
            if (parameterDAO.get(parameter.getCategory(), parameter.getField()) != null)
                parameterDAO.update(parameter);
            else
                parameterDAO.insert(parameter);
        });
    }
}
