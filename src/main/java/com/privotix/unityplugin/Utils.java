/*
 * Reports an emulator when any single Build field matches a known emulator pattern. It reads the
 * fields on every call and keeps nothing.
 */
package com.privotix.unityplugin;

import android.os.Build;

public class Utils {

    /**
     * True when the Build fields read as an emulator reports them.
     */
    public static boolean CheckEmulator() {
        // Brand and device must both start with "generic". Every other test is enough on its own.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.equals("google_sdk")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }
}
