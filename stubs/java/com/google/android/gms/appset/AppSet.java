package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Stand-in for Google Play services' app set id (a device service that needs Google Play
 * services on the phone): an id made once and kept in the app's own preferences.
 */
public class AppSet {
    public static AppSetIdClient getClient(Context context) {
        // Unlike Play services, the id comes from local preferences and the task is already
        // complete.
        return () -> {
            SharedPreferences prefs = context.getSharedPreferences("appset", Context.MODE_PRIVATE);
            synchronized (AppSet.class) {
                String id = prefs.getString("id", null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString("id", id).commit();
                }
                return new Task<>(new AppSetIdInfo(id));
            }
        };
    }
}
