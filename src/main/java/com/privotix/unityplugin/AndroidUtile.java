/*
 * Static helpers that read device and game values: the ABI list, the system locale and OS release,
 * and two PlayerPrefs keys that the C# side writes through UnityPlayerPrefs. GetAppSetID blocks
 * the calling thread until the Play services task completes.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.os.Build;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AndroidUtile {

    /**
     * True when the device runs an x86 ABI, as emulators do.
     */
    public static boolean IsEmulatorX86() {
        // Any entry starting with "x86" counts, "x86_64" included. An empty ABI list gives false.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("x86")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The PlayerPrefs int "AssetsTier" that the game sets, -1 when unset.
     */
    public static int GetAssetsTier(Activity activity) {
        return UnityPlayerPrefs.getInt(activity, "AssetsTier", -1);
    }

    /**
     * The PlayerPrefs string "AssetsRegionGroup" that the game sets, "" when unset.
     */
    public static String GetAssetsRegionGroup(Activity activity) {
        return UnityPlayerPrefs.getString(activity, "AssetsRegionGroup");
    }

    /**
     * Google Play services' app set id. Waits at most 2 s; not for the main thread.
     */
    public static String GetAppSetID(Activity activity) throws Exception {
        // Tasks.await throws on timeout or on task failure, and that exception reaches the caller
        // unchanged.
        return Tasks.await(AppSet.getClient(activity).getAppSetIdInfo(), 2, TimeUnit.SECONDS).getId();
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
