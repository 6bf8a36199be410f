/*
 * Each call opens the shared file by name from the given activity. Writes use commit, so a value
 * is on disk before setString returns.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Unity's PlayerPrefs as Unity keeps them on Android: the SharedPreferences file
 * "<package name>.v2.playerprefs", so C# and Java see the same keys.
 */
public class UnityPlayerPrefs {

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    /**
     * "" when the key is missing.
     */
    public static String getString(Activity activity, String key) {
        return prefs(activity).getString(key, "");
    }

    public static void setString(Activity activity, String key, String value) {
        prefs(activity).edit().putString(key, value).commit();
    }

    /**
     * If a key holds a value of another type, SharedPreferences throws ClassCastException instead
     * of returning the default.
     */
    public static int getInt(Activity activity, String key, int defaultValue) {
        return prefs(activity).getInt(key, defaultValue);
    }
}
