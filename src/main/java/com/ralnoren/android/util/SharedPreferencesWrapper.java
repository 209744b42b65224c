/*
 * Wraps one named SharedPreferences file with typed getters and batched writes. Reads go straight
 * to the preferences. Each put stages its value on a single Editor that is created on first use
 * and kept in a field, so nothing reaches storage until save() is called. save() passes that
 * editor to a nested helper, which calls apply() when the Editor interface exposes it and commit()
 * otherwise.
 */
package com.ralnoren.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesWrapper {

    private final SharedPreferences preferences;
    /**
     * Created lazily by editor() and kept after save(), so later puts and saves reuse the same
     * editor.
     */
    private SharedPreferences.Editor preferencesEditor;

    public SharedPreferencesWrapper(Context context, String name, int mode) {
        this.preferences = context.getSharedPreferences(name, mode);
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = editor();
        if (editor != null) {
            editor.putString(key, value);
        } else {
            // editor() returns null only when preferences is null. In that case the value is
            // dropped and an error is logged instead of throwing, which is the same pattern every
            // put method follows.
            Logger.e("Could not putString into preferenceEditor", new NullPointerException("PreferenceEditor is null"));
        }
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = editor();
        if (editor != null) {
            editor.putInt(key, value);
        } else {
            Logger.e("Could not putInt into preferenceEditor", new NullPointerException("PreferenceEditor is null"));
        }
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = editor();
        if (editor != null) {
            editor.putLong(key, value);
        } else {
            Logger.e("Could not putLong into preferenceEditor", new NullPointerException("PreferenceEditor is null"));
        }
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = editor();
        if (editor != null) {
            editor.putBoolean(key, value);
        } else {
            Logger.e("Could not putBoolean into preferenceEditor", new NullPointerException("PreferenceEditor is null"));
        }
    }

    public void putFloat(String key, float value) {
        SharedPreferences.Editor editor = editor();
        if (editor != null) {
            editor.putFloat(key, value);
        } else {
            Logger.e("Could not putFloat into preferenceEditor", new NullPointerException("PreferenceEditor is null"));
        }
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * Writes the values staged by the put methods. If no put has run yet, the editor is still
     * null, so this only logs an error and writes nothing.
     */
    public void save() {
        if (preferencesEditor == null) {
            Logger.e("Could not save into shared preferences.", new NullPointerException("preferencesEditor was null."));
        } else {
            SharedPreferencesCompat.apply(preferencesEditor);
        }
    }

    /**
     * Returns the shared editor and creates it from preferences on the first call. Every put goes
     * through here, so all staged values end up on one editor that save() later flushes.
     */
    private SharedPreferences.Editor editor() {
        if (preferencesEditor == null) {
            if (preferences != null) {
                preferencesEditor = preferences.edit();
            }
        }

        return preferencesEditor;
    }

    /**
     * Uses Editor.apply() when it is available, otherwise falls back to commit().
     */
    private static class SharedPreferencesCompat {
        /**
         * Looked up once when the nested class is first used, then reused by every apply call.
         * Null means the Editor interface has no apply method, so commit() is used each time.
         */
        private static final Method sApplyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException e) {
                return null;
            }
        }

        public static void apply(SharedPreferences.Editor editor) {
            if (sApplyMethod != null) {
                try {
                    // If reflection or apply itself throws, the exception is swallowed and control
                    // falls through to commit(). A save attempt therefore still writes,
                    // synchronously.
                    sApplyMethod.invoke(editor);
                    return;
                } catch (InvocationTargetException | IllegalAccessException ignored) {
                }
            }
            editor.commit();
        }
    }
}
