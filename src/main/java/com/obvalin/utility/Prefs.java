/*
 * Stores and reads the app's settings in one private SharedPreferences file. Each Prefs made by
 * with() reads and writes that same file, so values written through one can be read through
 * another. Plain values keep their own types, and any other object is stored as Gson JSON text and
 * rebuilt by getObject with the class given.
 */
package com.obvalin.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The app's SharedPreferences, one file for every key. Objects are kept as Gson JSON.
 */
public class Prefs {

    private static final String PREFS_NAME = "obvalin_prefs";

    private final SharedPreferences preferences;

    private Prefs(Context context) {
        // The application context is used so the Prefs never holds on to the activity or other
        // context passed in.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public void save(String key, boolean value) {
        // apply() updates the values in memory at once and writes them to disk in the background.
        preferences.edit().putBoolean(key, value).apply();
    }

    public void save(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void save(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void save(String key, Object value) {
        // Object values are stored as strings, so getString on the same key returns the raw JSON.
        preferences.edit().putString(key, new Gson().toJson(value)).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public <T> T getObject(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        // A missing key gives null rather than an empty object.
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }
}
