package com.moonton.sdk;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Working replacement for the SDK's device information collector (outside code the game
 * supplies). On first use it collects, on a thread of its own, android_id, gps_adid (empty: no
 * ad service here), os_version and device_name from the engine's current activity.
 */
public class DeviceInformation {
    private static final Map<String, String> sParams = new LinkedHashMap<>();
    private static volatile boolean sFinished = false;
    private static Thread sCollector;

    private static synchronized Thread collector() {
        if (sCollector == null) {
            sCollector = new Thread(DeviceInformation::collect, "DeviceInformation");
            sCollector.start();
        }
        return sCollector;
    }

    private static void collect() {
        try {
            Activity activity = UnityPlayer.currentActivity;
            String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            synchronized (sParams) {
                sParams.put("gps_adid", "");
                sParams.put("android_id", androidId == null ? "" : androidId);
                sParams.put("os_version", Build.VERSION.RELEASE);
                sParams.put("device_name", Build.MODEL);
            }
        } finally {
            sFinished = true;
        }
    }

    public static boolean IsFinished() {
        collector();
        return sFinished;
    }

    public static String GetParams(String key) {
        collector();
        synchronized (sParams) {
            String value = sParams.get(key);
            return value == null ? "" : value;
        }
    }

    /** Waits for the collection, then answers every value as key=value&amp;... */
    public static String LazyGetAll() {
        try {
            collector().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        StringBuilder all = new StringBuilder();
        synchronized (sParams) {
            for (Map.Entry<String, String> e : sParams.entrySet()) {
                if (all.length() > 0) {
                    all.append('&');
                }
                all.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return all.toString();
    }
}
