/*
 * Gathers device, build and app identifiers on the Java side, hands them to a native library, then
 * starts that library and relays its results and callbacks. init copies the library and can verify
 * it, and start refuses to run unless both steps succeeded. start then loads the library, pushes
 * each value through the private native setters and calls nativeColdStart last. The identifier
 * getters keep their first non-empty value in static fields and build on one another:
 * getDeviceUniqueIdentifier joins getDeviceUniqueID, getAndroidID and getAdvertisingID, and
 * getDeviceID adds a channel prefix to that result. The getters catch Throwables and fall back to
 * an empty string, "none" or -1, and most logging happens only after setLoggable(true).
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.media.MediaDrm;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.privotix.unityplugin.utils.HashUtils;
import com.moonton.sdk.DeviceInformation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All members are static, so the cached identifiers, flags and activity are shared by every caller
 * in the process.
 */
public class NativeLogin {

    /**
     * The same key is passed to DynamicSOLoader for the copy, the verify and the load.
     */
    public static final String LibName = "libnativelogin";
    public static final String TAG = "NativeLogin";

    /**
     * Set only by init, and only when the copy succeeds; start returns 0 until it is true, and
     * nothing in this class sets it back to false.
     */
    private static boolean mInitialized = false;
    /**
     * Gates most debug and error logs; start's "not initialized" and "not verified" errors and the
     * native-callback errors are logged whatever this holds.
     */
    private static boolean mLoggable = false;
    /**
     * Starts as kSucceeded, so start() passes the verify check whenever init ran with verify
     * false. A Throwable in an init with verify leaves it failed.
     */
    private static DynamicSOLoader.VerifyResult mVerifyResult = DynamicSOLoader.VerifyResult.kSucceeded;
    /**
     * Filled lazily by getCurrentActivity; once it is non-null it is kept for the life of the
     * process, so a later activity is not picked up.
     */
    private static Activity mCurrentActivity = null;
    /**
     * Cached identifiers: each getter returns its field once it is non-empty, so an empty result
     * is computed again on the next call while any non-empty value, including the "none"
     * placeholder, sticks.
     */
    private static String mDeviceID = "";
    private static String mDeviceUniqueIdentifier = "";
    private static String mDeviceUniqueID = "";
    private static String mAndroidID = "";
    private static String mAdvertisingID = "";
    private static String mAppSetID = "";
    private static String mDRMID = "";
    private static String mOAID = "";
    private static String mMacAddress = "";
    /**
     * Atomic so the splash flag can be set and read from different threads without extra locking.
     */
    private static AtomicBoolean mIsSplashVideoFinished = new AtomicBoolean(false);

    /**
     * Call this before init, or init's copy and Throwable logs stay silent.
     */
    public static void setLoggable(boolean loggable) {
        mLoggable = loggable;
    }

    /**
     * mInitialized becomes true only when the copy succeeds. Verification runs even after a failed
     * copy. Any Throwable leaves mInitialized untouched, and with verify the library unverified.
     */
    public static void init(boolean inHook, boolean verify) {
        try {
            if (DynamicSOLoader.getInstance().copyOrMoveDynamicLibrary(LibName, inHook)) {
                mInitialized = true;
            } else {
                if (mLoggable) {
                    Log.w(TAG, "init, copy, failed: " + LibName);
                }
            }

            if (verify) {
                mVerifyResult = DynamicSOLoader.getInstance().verifyDynamicLibrary(LibName);
            }
        } catch (Throwable t) {
            if (verify) {
                // kFileNotFound stands in for any Throwable here, not only a missing file, so
                // start then reports "not verified".
                mVerifyResult = DynamicSOLoader.VerifyResult.kFileNotFound;
            }
            if (mLoggable) {
                Log.e(TAG, "init, Throwable: " + t.toString());
            }
        }
    }

    public static boolean isInitialized() {
        return mInitialized;
    }

    public static DynamicSOLoader.VerifyResult getVerifyResult() { return mVerifyResult; }

    /**
     * Returns 2 once nativeColdStart has run, and 0 otherwise: not initialized, not verified, or a
     * Throwable while loading or in any native setter.
     */
    public static int start(String externalVersion) {
        if (!mInitialized) {
            Log.e(TAG, "start, not initialized");
            return 0;
        }

        if (mVerifyResult != DynamicSOLoader.VerifyResult.kSucceeded) {
            Log.e(TAG, "start, not verified");
            return 0;
        }

        try {
            // Loading comes first because each native call below needs its library loaded; an
            // unbound native method throws UnsatisfiedLinkError, which the outer catch turns into
            // a return of 0.
            DynamicSOLoader.getInstance().loadDynamicLibrary(LibName);

            // Wrapped on its own, so a failure here does not stop start and the remaining setters
            // still run.
            try {
                nativeSetLaunchCount((int)AppInfo.getLaunchCount());
            } catch (Throwable t) {
                if (mLoggable) {
                    Log.e(TAG, "start, nativeSetLaunchCount, Throwable: " + t.toString());
                }
            }

            // A Throwable from this setter or any later one skips the rest, nativeColdStart
            // included, and start returns 0.
            nativeSetVersionXML(
                AppInfo.getVersion(),
                AppInfo.getLogIP(),
                AppInfo.getLogPort(),
                AppInfo.getLoginIP(),
                AppInfo.getLoginPort(),
                AppInfo.getReportIP(),
                AppInfo.getReportPort(),
                AppInfo.getChannel(),
                AppInfo.getAdjust(),
                AppInfo.getReportIPAgent(),
                AppInfo.getGetVersionUrl()
            );
            nativeSetRealVersionXML(
                AppInfo.getExternalRealVersion(externalVersion),
                AppInfo.getEngineVersion(),
                AppInfo.getEngineInnerVersion(),
                AppInfo.getEngineBuildVersion(),
                AppInfo.getSaRev()
            );
            // On a first run with no stored identifier, getDeviceID builds the unique identifier
            // and fills the unique ID, Android ID and advertising ID caches on the way, so the
            // calls after it mostly return cached values. That first build can block here for up
            // to 2 s plus 3 s while DeviceInformation is awaited.
            nativeSetDeviceID(getDeviceID());
            nativeSetDeviceUniqueIdentifier(getDeviceUniqueIdentifier());
            nativeSetDeviceUniqueID(getDeviceUniqueID());
            nativeSetAndroidID(getAndroidID());
            nativeSetAdvertisingID(getAdvertisingID());
            nativeSetAppSetID(getAppSetID());
            nativeSetDRMID(getDRMID());
            nativeSetOAID(getOAID());
            nativeSetMacAddress(getMacAddress());
            nativeSetAccountName(getAccountName());
            nativeSetAuthKey(getAuthKey());
            nativeSetCountry(getCountry());
            nativeSetDeviceInfo(getDeviceInfo());
            // Tier and region group are ints that are -1 on failure and are sent as decimal text,
            // so a failed lookup reaches native code as "-1".
            nativeSetAssetsTier(getAssetsTier() + "");
            nativeSetAssetsRegionGroup(getAssetsRegionGroup() + "");
            nativeSetBuildBrand(getBuildBrand());
            nativeSetBuildDevice(getBuildDevice());
            nativeSetDeviceModel(getDeviceModel());
            nativeSetDeviceName(getDeviceName());
            nativeSetOSName(getOSName());
            nativeSetOSVersion(getOSVersion());
            nativeSetOSLanguage(getOSLanguage());

            // Called after every setter above, so each value is already passed in before the cold
            // start.
            nativeColdStart();
            return 2;
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "start, Throwable: " + t.toString());
            }
        }
        return 0;
    }

    /**
     * Maps any Throwable, for example when the library was never loaded, to 0, which callers
     * cannot tell apart from a native result of 0.
     */
    public static int getResult() {
        try {
            return nativeGetResult();
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getResult, Throwable: " + t.toString());
            }
            return 0;
        }
    }

    /**
     * True only if the native call returned normally; any Throwable gives false.
     */
    public static boolean onLogicCopyFinished() {
        try {
            nativeOnLogicCopyFinished();
            return true;
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "onLogicCopyFinished, Throwable: " + t.toString());
            }
        }
        return false;
    }

    public static void setSplashVideoFinished(boolean finished) {
        mIsSplashVideoFinished.set(finished);
    }

    public static boolean isSplashVideoFinished() {
        return mIsSplashVideoFinished.get();
    }

    /**
     * Refreshes AppInfo from the current activity and resends only the launch count and the
     * real-version data; the other values start pushed stay as they were. mInitialized is not
     * checked, so if the library isn't loaded the native calls throw and are only logged.
     */
    public static void reload(String externalVersion) {
        if (mLoggable) {
            Log.e(TAG, "reload...");
        }

        AppInfo.reload(NativeLogin.getCurrentActivity(), true);

        try {
            nativeSetLaunchCount((int)AppInfo.getLaunchCount());
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "reload, nativeSetLaunchCount, Throwable: " + t.toString());
            }
        }

        // A separate try from the launch-count call, so a failure in one still lets the other run.
        try {
            nativeSetRealVersionXML(
                AppInfo.getExternalRealVersion(externalVersion),
                AppInfo.getEngineVersion(),
                AppInfo.getEngineInnerVersion(),
                AppInfo.getEngineBuildVersion(),
                AppInfo.getSaRev()
            );
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "reload, nativeSetRealVersionXML: "  + externalVersion + ", Throwable: " + t.toString());
            }
        }
    }

    /**
     * Starts at true, so a Throwable from AppInfo.getChannel, a null channel included, leaves the
     * channel available. Only the three names below, compared case-insensitively, turn it off; for
     * example "AND_VNG" gives false.
     */
    public static boolean isChannelAvailable() {
        boolean isAvailable = true;

        try {
            String channel = AppInfo.getChannel();
            if (channel.equalsIgnoreCase("and_vng") ||
                channel.equalsIgnoreCase("and_ttcloud") ||
                channel.equalsIgnoreCase("and_mlcloud")) {
                isAvailable = false;
            }
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "isChannelAvailable, Throwable: " + t.toString());
            }
        }

        if (mLoggable) {
            Log.d(TAG, "isChannelAvailable, ret: " + isAvailable);
        }

        return isAvailable;
    }

    /**
     * For an available channel the account name is the device ID; otherwise it is empty. The
     * channel check runs again on each call and is not cached.
     */
    public static String getAccountName() {
        String accountName = "";

        try {
            if (isChannelAvailable()) {
                accountName = getDeviceID();
            }
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getAccountName, Throwable: " + t.toString());
            }
        }

        if (mLoggable) {
            Log.d(TAG, "getAccountName, ret: " + accountName);
        }

        return accountName;
    }

    public static String getAuthKey() {
        String authKey = "";

        try {
            if (isChannelAvailable()) {
                // The values are joined without URL-encoding; with unique ID h and both other IDs
                // still "none" this gives "gps_adid=none&android_id=none&device_unique_id=h".
                authKey = "gps_adid=" + getAdvertisingID()
                    + "&android_id=" + getAndroidID()
                    + "&device_unique_id=" + getDeviceUniqueID();
            }
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getAuthKey, Throwable: " + t.toString());
            }
        }

        if (mLoggable) {
            Log.d(TAG, "getAuthKey, ret: " + authKey);
        }

        return authKey;
    }

    public static String getDeviceID() {
        if (mDeviceID != null && !mDeviceID.isEmpty()) {
            return mDeviceID;
        }

        try {
            String channel = AppInfo.getChannel();
            // The "and_test" check runs first, so a channel such as "and_test_cn" with identifier
            // u gives "and_test_u". "and_taptap_test" does not contain "and_test", so it reaches
            // the second branch and gets "and_taptest_".
            if (channel.contains("and_test")) {
                mDeviceID = "and_test_" + getDeviceUniqueIdentifier();
            } else if(channel.contains("and_taptap_test")) {
                mDeviceID = "and_taptest_" + getDeviceUniqueIdentifier();
            } else {
                mDeviceID = "and_" + getDeviceUniqueIdentifier();
            }
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getDeviceID, Throwable: " + t.toString());
            }
        }

        if (mLoggable) {
            Log.d(TAG, "getDeviceID, ret: " + mDeviceID);
        }

        return mDeviceID;
    }

    /**
     * Looks for a stored identifier under __Java_JsonDeviceID__ first, then under JsonDeviceID.
     * Only when both are empty does it build a new one, and it writes that under both keys so
     * later runs reuse it.
     */
    public static String getDeviceUniqueIdentifier() {
        if (mDeviceUniqueIdentifier != null && !mDeviceUniqueIdentifier.isEmpty()) {
            return mDeviceUniqueIdentifier;
        }

        try {
            mDeviceUniqueIdentifier = UnityPlayerPrefs.getString(getCurrentActivity(), "__Java_JsonDeviceID__");

            if (mDeviceUniqueIdentifier == null || mDeviceUniqueIdentifier.isEmpty()) {
                // A value found only under JsonDeviceID is used as it is and is not copied to
                // __Java_JsonDeviceID__.
                mDeviceUniqueIdentifier = UnityPlayerPrefs.getString(getCurrentActivity(), "JsonDeviceID");

                if (mDeviceUniqueIdentifier != null && !mDeviceUniqueIdentifier.isEmpty()) {
                    if (mLoggable) {
                        Log.d(TAG, "getDeviceUniqueIdentifier, exists csharp: " + mDeviceUniqueIdentifier);
                    }
                }
            } else {
                if (mLoggable) {
                    Log.d(TAG, "getDeviceUniqueIdentifier, exists java: " + mDeviceUniqueIdentifier);
                }
            }

            if (mDeviceUniqueIdentifier == null || mDeviceUniqueIdentifier.isEmpty()) {
                // Plain concatenation with no separator: unique ID h with both other IDs at "none"
                // gives h followed by "nonenone". The two calls after getDeviceUniqueID can wait
                // up to 2 s and 3 s on their first run.
                mDeviceUniqueIdentifier = getDeviceUniqueID() +  getAndroidID() + getAdvertisingID();

                UnityPlayerPrefs.setString(getCurrentActivity(), "__Java_JsonDeviceID__", mDeviceUniqueIdentifier);
                UnityPlayerPrefs.setString(getCurrentActivity(), "JsonDeviceID",  mDeviceUniqueIdentifier);

                if (mLoggable) {
                    Log.d(TAG, "getDeviceUniqueIdentifier, save java and csharp: " + mDeviceUniqueIdentifier);
                }
            }
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getDeviceUniqueIdentifier, Throwable: " + t.toString());
            }
        }

        // An empty result is not cached, so the whole lookup, including the prefs reads, runs
        // again on the next call.
        if (mDeviceUniqueIdentifier == null || mDeviceUniqueIdentifier.isEmpty()) {
            if (mLoggable) {
                Log.e(TAG, "getDeviceUniqueIdentifier, ret: " + mDeviceUniqueIdentifier);
            }
        }

        return mDeviceUniqueIdentifier;
    }

    /**
     * Tries TelephonyManager.getDeviceId, then Settings.Secure.ANDROID_ID, then the first line of
     * the wlan0 sysfs address file. Whichever value it ends with is passed through HashUtils.MD5
     * and lower-cased.
     */
    public static String getDeviceUniqueID() {
        if (mDeviceUniqueID != null && !mDeviceUniqueID.isEmpty()) {
            return mDeviceUniqueID;
        }

        try {
            try {
                // A SecurityException from getDeviceId, as on current Android, leaves the
                // ANDROID_ID step to follow.
                TelephonyManager tm = (TelephonyManager) getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);
                mDeviceUniqueID = tm.getDeviceId();

                if (mLoggable) {
                    Log.d(TAG, "getDeviceUniqueID, getDeviceId: " + mDeviceUniqueID);
                }
            } catch (Throwable t) {
                if (mLoggable) {
                    Log.w(TAG, "getDeviceUniqueID, getDeviceId, Throwable: " + t.toString());
                }
            }

            // Null becomes empty so the isEmpty checks below cannot throw.
            if (mDeviceUniqueID == null) {
                mDeviceUniqueID = "";
            }

            // The ANDROID_ID fallback is tried whenever getDeviceId gave no value
            if (mDeviceUniqueID.isEmpty()) {
                try {
                    // Reached only when getDeviceId threw or gave null or empty.
                    mDeviceUniqueID = Settings.Secure.getString(getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

                    if (mLoggable) {
                        Log.d(TAG, "getDeviceUniqueID, ANDROID_ID: " + mDeviceUniqueID);
                    }
                } catch (Throwable t) {
                    if (mLoggable) {
                        Log.w(TAG, "getDeviceUniqueID, ANDROID_ID, Throwable: " + t.toString());
                    }
                }

                if (mDeviceUniqueID == null) {
                    mDeviceUniqueID = "";
                }
            }

            if (mDeviceUniqueID.isEmpty()) {
                // Used when the file cannot be opened or read; it is hashed like any other value,
                // so devices where this read fails share one ID.
                String macAddress = "00000000000000000000000000000000";

                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
                    macAddress = bufferedReader.readLine();
                } catch (Throwable t) {
                    if (mLoggable) {
                        Log.w(TAG, "getDeviceUniqueID, wlan0, Throwable: " + t.toString());
                    }
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Throwable t) { }
                    }
                }

                // Colons are dropped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff". If readLine
                // returned null this line throws, the outer catch logs it, and the hash step below
                // still runs on the field as it stands.
                mDeviceUniqueID = macAddress.replace(":", "");

                if (mLoggable) {
                    Log.d(TAG, "getDeviceUniqueID, wlan0: " + mDeviceUniqueID);
                }
            }
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getDeviceUniqueID, Throwable: " + t.toString());
            }
        }

        // Runs on every cache miss, so once hashing succeeds the hash replaces the raw source in
        // the field. If MD5 throws, the unhashed value stays in the field and is returned and
        // cached.
        try {
            mDeviceUniqueID = HashUtils.MD5(mDeviceUniqueID).toLowerCase();
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getDeviceUniqueID, MD5, Throwable: " + t.toString());
            }
        }

        if (mLoggable) {
            Log.d(TAG, "getDeviceUniqueID, ret: " + mDeviceUniqueID);
        }

        return mDeviceUniqueID;
    }

    /**
     * Reads android_id from DeviceInformation on a worker thread that polls IsFinished every 10
     * ms, while the caller waits on the latch for at most 2 s. "none" is stored first, so a
     * timeout returns "none", and because that is non-empty it is cached and later calls return at
     * once. The worker is not stopped on timeout and can still overwrite the field later.
     */
    public static String getAndroidID() {
        if (mAndroidID != null && !mAndroidID.isEmpty()) {
            return mAndroidID;
        }

        try {
            mAndroidID = "none";

            // Counted down in finally, so the waiting caller is released even if GetParams throws.
            final CountDownLatch latch = new CountDownLatch(1);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while(!DeviceInformation.IsFinished()) {
                            try {
                                Thread.sleep(10);
                            } catch (Throwable t) { }
                            if (mLoggable) {
                                Log.d(TAG, "getAndroidID, waiting for DeviceInformation...");
                            }
                        }

                        String androidID = DeviceInformation.GetParams("android_id");
                        if (androidID != null && !androidID.isEmpty()) {
                            mAndroidID = androidID;
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            });

            thread.start();
            // The await result is ignored: a timeout and a finished read are handled alike by
            // returning whatever the field holds at that moment.
            latch.await(2, TimeUnit.SECONDS);
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getAndroidID, Throwable: " + t.toString());
            }
        }

        if (mLoggable) {
            Log.d(TAG, "getAndroidID, ret: " + mAndroidID);
        }

        return mAndroidID;
    }

    /**
     * Same pattern as getAndroidID, with key gps_adid and a wait of up to 3 s; a null or empty
     * value from DeviceInformation keeps "none".
     */
    public static String getAdvertisingID() {
        if (mAdvertisingID != null && !mAdvertisingID.isEmpty()) {
            return mAdvertisingID;
        }

        try {
            mAdvertisingID = "none";

            final CountDownLatch latch = new CountDownLatch(1);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while(!DeviceInformation.IsFinished()) {
                            try {
                                Thread.sleep(10);
                            } catch (Throwable t) { }

                            if (mLoggable) {
                                Log.d(TAG, "getAdvertisingID, waiting for DeviceInformation...");
                            }
                        }

                        String adid = DeviceInformation.GetParams("gps_adid");
                        if (adid != null && !adid.isEmpty()) {
                            mAdvertisingID = adid;
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            });

            thread.start();
            latch.await(3, TimeUnit.SECONDS);
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getAdvertisingID, Throwable: " + t.toString());
            }
        }

        if (mLoggable) {
            Log.d(TAG, "getAdvertisingID, ret: " + mAdvertisingID);
        }

        return mAdvertisingID;
    }

    public static String getAppSetID() {
        if (mAppSetID != null && !mAppSetID.isEmpty()) {
            return mAppSetID;
        }

        try {
            // Null is mapped to empty below, and empty results are fetched again on the next call.
            mAppSetID = AndroidUtile.GetAppSetID(getCurrentActivity());
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getAppSetID, Throwable: " + t.toString());
            }
        }

        if (mAppSetID == null) {
            mAppSetID = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getAppSetID, ret: " + mAppSetID);
        }

        return mAppSetID;
    }

    /**
     * Hashes the bytes of the DRM device-unique-ID property with HashUtils.MD5 and lower-cases the
     * result. Any failure, such as MediaDrm not supporting the scheme on this device, leaves the
     * field empty so the next call tries again.
     */
    public static String getDRMID() {
        if (mDRMID != null && !mDRMID.isEmpty()) {
            return mDRMID;
        }

        MediaDrm md = null;

        try {
            // Widevine DRM scheme UUID
            UUID uuid = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            md = new MediaDrm(uuid);
            mDRMID = HashUtils.MD5(md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)).toLowerCase();
        } catch (Throwable t) {
            if (mLoggable) {
                Log.w(TAG, "getDRMID, Throwable: " + t.toString());
            }
        } finally {
            // Closed in finally so the MediaDrm instance is released whether or not reading the
            // property failed.
            if (md != null) {
                try {
                    md.close();
                } catch (Throwable t) { }
            }
        }

        if (mDRMID == null) {
            mDRMID = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getDRMID, ret: " + mDRMID);
        }

        return mDRMID;
    }

    /**
     * Calls a static GetOAID(Activity) through reflection, so this compiles without that class;
     * when the class is absent, Class.forName throws and the result is empty.
     */
    public static String getOAID() {
        if (mOAID != null && !mOAID.isEmpty()) {
            return mOAID;
        }

        try {
            Class<?> clazz = Class.forName("com.muf.sdk.oaidutil.Util");
            if (clazz != null) {
                Method method = clazz.getDeclaredMethod("GetOAID", Activity.class);
                method.setAccessible(true);
                // A null return from GetOAID makes toString throw, which the catch turns into an
                // empty result.
                String oaidString = method.invoke(null, getCurrentActivity()).toString();
                if (oaidString != null && !oaidString.isEmpty()) {
                    mOAID = oaidString;
                }
            }
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getOAID, Throwable: " + t.toString());
            }
        }

        if (mOAID == null) {
            mOAID = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getOAID, ret: " + mOAID);
        }

        return mOAID;
    }

    /**
     * Picks the source by API level: below 23 the WifiManager value, exactly 23 the wlan0 sysfs
     * file, 24 and up the wlan0 NetworkInterface hardware address. Empty results are not cached,
     * so each call without a value queries again.
     */
    public static String getMacAddress() {
        if (mMacAddress != null && !mMacAddress.isEmpty()) {
            return mMacAddress;
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mMacAddress = getMacAddressFromSystem();
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                mMacAddress = getMacAddressFromFile();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mMacAddress = getMacAddressFromHardware();
            }
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getMacAddress, Throwable: " + t.toString());
            }
        }

        if (mMacAddress == null) {
            mMacAddress = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getMacAddress, ret: " + mMacAddress);
        }

        return mMacAddress;
    }

    /**
     * Strips CR, LF and '|' from the result, as the other text getters below also do, so the
     * returned text contains none of those characters.
     */
    public static String getMacAddressFromSystem() {
        String macAddress = "";

        try {
            WifiManager wifiMgr = (WifiManager) getCurrentActivity().getSystemService(Context.WIFI_SERVICE);
            // A null activity, manager or connection info throws here and leaves the empty
            // default.
            macAddress = wifiMgr.getConnectionInfo().getMacAddress();
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getMacAddressFromSystem, Throwable: " + t.toString());
            }
        }

        if (macAddress != null) {
            macAddress = macAddress.replace("\r", "").replace("\n", "").replace("|", "");
        } else {
            macAddress = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getMacAddressFromSystem, ret: " + macAddress);
        }

        return macAddress;
    }

    public static String getMacAddressFromFile() {
        String macAddress = "";
        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
            // Only the first line is read; a missing file keeps "" and an empty file makes
            // readLine return null, and both end up as "".
            macAddress = bufferedReader.readLine();
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getMacAddressFromFile, Throwable: " + t.toString());
            }
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Throwable t) { }
            }
        }

        if (macAddress != null) {
            macAddress = macAddress.replace("\r", "").replace("\n", "").replace("|", "");
        } else {
            macAddress = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getMacAddressFromFile, ret: " + macAddress);
        }

        return macAddress;
    }

    /**
     * Walks every network interface but keeps only wlan0, writing its bytes as two-digit
     * lower-case hex joined by colons; bytes {0x0a, 0xff} give "0a:ff:", cut to "0a:ff". A failure
     * on one interface is logged and the loop moves on.
     */
    public static String getMacAddressFromHardware() {
        String macAddress = "";

        try {
            ArrayList<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (int i = 0; i < all.size(); i++) {
                try
                {
                    NetworkInterface nif = all.get(i);

                    String nifName = nif.getName();
                    if (nifName == null || nifName.isEmpty()) {
                        continue;
                    }

                    // contentEquals is an exact, case-sensitive match, so "WLAN0" and "wlan1" are
                    // skipped.
                    if (!nifName.contentEquals("wlan0")) {
                        continue;
                    }

                    byte[] nifAddress = nif.getHardwareAddress();
                    if (nifAddress != null) {
                        StringBuilder addressBuilder = new StringBuilder();
                        for (byte b : nifAddress) {
                            // For a Byte argument %x prints the unsigned value, so -1 comes out as
                            // "ff" and not as a sign-extended int.
                            addressBuilder.append(String.format("%02x:", b));
                        }

                        macAddress = addressBuilder.toString();

                        if (macAddress.endsWith(":")) {
                            macAddress = macAddress.substring(0, macAddress.length() - 1);
                        }
                    } else {
                        if (mLoggable) {
                            Log.w(TAG, "getMacAddressFromHardware, name: " + nifName + ", address bytes is null");
                        }
                    }
                } catch (Throwable t) {
                    if (mLoggable) {
                        Log.e(TAG, "getMacAddressFromHardware, Throwable 1: " + t.toString());
                    }
                }
            }
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getMacAddressFromHardware, Throwable: " + t.toString());
            }
        }

        if (macAddress != null) {
            macAddress = macAddress.replace("\r", "").replace("\n", "").replace("|", "");
        }

        if (mLoggable) {
            Log.d(TAG, "getMacAddressFromHardware, ret: " + macAddress);
        }

        return macAddress;
    }

    public static String getCountry() {
        String country = "";

        try {
            // Null from AndroidUtile.getCountry becomes empty after the catch.
            country = AndroidUtile.getCountry();
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getCountry, Throwable: " + t.toString());
            }
        }

        if (country != null) {
            country = country.replace("\r", "").replace("\n", "").replace("|", "");
        } else {
            country = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getCountry, ret: " + country);
        }

        return country;
    }

    /**
     * Builds the device-info query string in one of two ways. The short form is used only when the
     * prefs Switch_Optimize_DeviceInfo and Optimize_DeviceInfo are both 1; otherwise the full
     * string comes from DeviceInformation.LazyGetAll.
     */
    public static String getDeviceInfo() {
        String deviceInfo = "";

        try {
            boolean optimize = false;

            int switchOptimizeDeviceInfo = UnityPlayerPrefs.getInt(getCurrentActivity(),
                    "Switch_Optimize_DeviceInfo", 0);
            if (switchOptimizeDeviceInfo == 1) {
                int optimizeDeviceInfo = UnityPlayerPrefs.getInt(getCurrentActivity(),
                        "Optimize_DeviceInfo", 0);
                if (optimizeDeviceInfo == 1) {
                    optimize = true;
                }
            }

            if (optimize) {
                StringBuilder infoBuilder = new StringBuilder();
                infoBuilder.append("gps_adid=");
                String advertisingID = getAdvertisingID();
                // The "none" placeholder is sent as an empty value here, unlike in getAuthKey, so
                // with both IDs unresolved the text starts
                // "gps_adid=&android_id=none&idfa=&idfv=".
                if (advertisingID != null && !advertisingID.isEmpty() && !advertisingID.contentEquals("none")) {
                    infoBuilder.append(advertisingID);
                } else {
                    infoBuilder.append("");
                }
                infoBuilder.append("&android_id=").append(getAndroidID());
                infoBuilder.append("&idfa=");
                infoBuilder.append("&idfv=");
                infoBuilder.append("&os_version=").append(getOSVersion());
                infoBuilder.append("&device_name=").append(getDeviceModel());
                deviceInfo = infoBuilder.toString();
            } else {
                deviceInfo = DeviceInformation.LazyGetAll();
            }

            // If either emulator check throws, it does so before the assignment, so deviceInfo
            // keeps the string built above without the issimulator part.
            deviceInfo = deviceInfo + "&issimulator="
                    + (Utils.CheckEmulator() || AndroidUtile.IsEmulatorX86() ? "1" : "0");
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getDeviceInfo, Throwable: " + t.toString());
            }
        }

        if (deviceInfo != null) {
            deviceInfo = deviceInfo.replace("\r", "").replace("\n", "").replace("|", "");
        } else {
            deviceInfo = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getDeviceInfo, ret: " + deviceInfo);
        }

        return deviceInfo;
    }

    /**
     * -1 marks failure, and start passes it on as the text "-1".
     */
    public static int getAssetsTier() {
        int ret = -1;

        try {
            ret = AndroidUtile.GetAssetsTier(getCurrentActivity());
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getAssetsTier, Throwable: " + t.toString());
            }
        }

        if (mLoggable) {
            Log.d(TAG, "getAssetsTier, ret: " + ret);
        }

        return ret;
    }

    public static int getAssetsRegionGroup() {
        int ret = -1;

        try {
            String regionGroup = AndroidUtile.GetAssetsRegionGroup(getCurrentActivity());
            if (regionGroup != null && !regionGroup.isEmpty()) {
                // "2" gives 2; non-numeric text makes parseInt throw and the catch keeps -1, and
                // null or "" skip parsing and also give -1.
                ret = Integer.parseInt(regionGroup);
            }
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getAssetsRegionGroup, Throwable: " + t.toString());
            }
        }

        if (mLoggable) {
            Log.d(TAG, "getAssetsRegionGroup, ret: " + ret);
        }

        return ret;
    }

    public static String getBuildBrand() {
        String buildBrand = "";

        try {
            buildBrand = Build.BRAND;
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getBuildBrand, Throwable: " + t.toString());
            }
        }

        if (buildBrand != null) {
            buildBrand = buildBrand.replace("\r", "").replace("\n", "").replace("|", "");
        } else {
            buildBrand = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getBuildBrand, ret: " + buildBrand);
        }

        return buildBrand;
    }

    public static String getBuildDevice() {
        String buildDevice = "";

        try {
            buildDevice = Build.DEVICE;
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getBuildDevice, Throwable: " + t.toString());
            }
        }

        if (buildDevice != null) {
            buildDevice = buildDevice.replace("\r", "").replace("\n", "").replace("|", "");
        } else {
            buildDevice = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getBuildDevice, ret: " + buildDevice);
        }

        return buildDevice;
    }

    public static String getDeviceModel() {
        String deviceModel = "";

        try {
            deviceModel = Build.MODEL;
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getDeviceModel, Throwable: " + t.toString());
            }
        }

        if (deviceModel != null) {
            deviceModel = deviceModel.replace("\r", "").replace("\n", "").replace("|", "");
        } else {
            deviceModel = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getDeviceModel, ret: " + deviceModel);
        }

        return deviceModel;
    }

    public static String getDeviceName() {
        String deviceName = "";

        try {
            deviceName = Build.PRODUCT;
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getDeviceName, Throwable: " + t.toString());
            }
        }

        if (deviceName != null) {
            // Unlike the other Build getters, this one also lower-cases its value, Build.PRODUCT.
            deviceName = deviceName.replace("\r", "").replace("\n", "").replace("|", "").toLowerCase();
        } else {
            deviceName = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getDeviceName, ret: " + deviceName);
        }

        return deviceName;
    }

    public static String getOSName() {
        String osName = "";

        try {
            // The result is always "android"; nothing in this try can throw.
            osName = "android";
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getOSName, Throwable: " + t.toString());
            }
        }

        if (mLoggable) {
            Log.d(TAG, "getOSName, ret: " + osName);
        }

        return osName;
    }

    public static String getOSVersion() {
        String osVersion = "";

        try {
            // AndroidUtile's value is cleaned below, and null becomes "".
            osVersion = AndroidUtile.getAndroidVersion();
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getOSVersion, Throwable: " + t.toString());
            }
        }

        if (osVersion != null) {
            osVersion = osVersion.replace("\r", "").replace("\n", "").replace("|", "");
        } else {
            osVersion = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getOSVersion, ret: " + osVersion);
        }

        return osVersion;
    }

    public static String getOSLanguage() {
        String osLanguage = "";

        try {
            osLanguage = AndroidUtile.getCurrentLanguage();
        } catch(Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getOSLanguage, Throwable: " + t.toString());
            }
        }

        if (osLanguage != null) {
            osLanguage = osLanguage.replace("\r", "").replace("\n", "").replace("|", "");
        } else {
            osLanguage = "";
        }

        if (mLoggable) {
            Log.d(TAG, "getOSLanguage, ret: " + osLanguage);
        }

        return osLanguage;
    }

    /**
     * Returns the cached activity, or asks UnityBridge on each call until it gets a non-null one;
     * a null result is not cached, so every getter that needs the activity tries again.
     */
    public static Activity getCurrentActivity() {
        if (mCurrentActivity != null) {
            return mCurrentActivity;
        }

        try {
            mCurrentActivity = UnityBridge.getCurrentActivity();
        } catch (Throwable t) {
            if (mLoggable) {
                Log.e(TAG, "getCurrentActivity, Throwable: " + t.toString());
            }
        }

        return mCurrentActivity;
    }

    /**
     * Catches Exception only, so an Error such as UnsatisfiedLinkError from an unloaded library
     * reaches the caller instead of being logged here.
     */
    public static void customerServiceClick() {
        try {
            nativeOnCustomerServiceClick();
        } catch (Exception e) {
            if (mLoggable) {
                Log.e(TAG, "customerServiceClick, Throwable: " + e.toString());
            }
        }
    }

    /**
     * Called from native code with a pointer that native code owns; Java passes it back unchanged
     * to nativeRunOnUIThreadCallback on the activity's UI thread and never reads or frees it.
     * Errors are logged even when logging is off.
     */
    public static void runOnUIThreadFromNative(Activity activity, long runnablePtr) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mLoggable) {
                            Log.d(TAG, "runOnUIThreadFromNative, pid: " + android.os.Process.myPid() + ", tid: " + android.os.Process.myTid() + ", runnablePtr: " + runnablePtr + ", activity: " + activity.toString());
                        }

                        nativeRunOnUIThreadCallback(runnablePtr);
                    } catch (Throwable t) {
                        Log.e(TAG, "runOnUIThreadFromNative, run, Throwable: " + t.toString());
                    }
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "runOnUIThreadFromNative, Throwable: " + t.toString());
        }
    }

    public static void postOnMainLooperFromNative(long delayMillis, long runnablePtr) {
        try {
            // A new Handler on the main looper is made on each call; unlike runOnUiThread it
            // always queues the task, even when called on the main thread, and a delayMillis of 0
            // runs it on a later turn of the loop.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mLoggable) {
                            Log.d(TAG, "postOnMainLooperFromNative, pid: " + android.os.Process.myPid() + ", tid: " + android.os.Process.myTid() + ", runnablePtr: " + runnablePtr);
                        }

                        nativePostOnMainLooperCallback(runnablePtr);
                    } catch (Throwable t) {
                        Log.e(TAG, "postOnMainLooperFromNative, run, Throwable: " + t.toString());
                    }
                }
            }, delayMillis);
        } catch (Throwable t) {
            Log.e(TAG, "postOnMainLooperFromNative, Throwable: " + t.toString());
        }
    }

    /**
     * These receive the values gathered above; start calls each setter after loading the library,
     * while reload resends only the launch count and the real-version data.
     */
    private static native void nativeSetVersionXML(String version, String logIP, int logPort, String loginIP, int loginPort, String reportIP, int reportPort, String channel, String adjust, String reportIPAgent, String getVersionUrl);
    private static native void nativeSetRealVersionXML(String realVersion, String engineVersion, String engineInnerVersion, String engineBuildVersion, String sarev);
    private static native void nativeSetDeviceID(String deviceId);
    private static native void nativeSetDeviceUniqueIdentifier(String uniqueIdentifier);
    private static native void nativeSetDeviceUniqueID(String uniqueID);
    private static native void nativeSetAndroidID(String androidID);
    private static native void nativeSetAdvertisingID(String advertisingID);
    private static native void nativeSetAppSetID(String appSetID);
    private static native void nativeSetDRMID(String drmID);
    private static native void nativeSetOAID(String oaid);
    private static native void nativeSetMacAddress(String macAddress);
    private static native void nativeSetAccountName(String accountName);
    private static native void nativeSetAuthKey(String authKey);
    private static native void nativeSetCountry(String country);
    private static native void nativeSetDeviceInfo(String deviceInfo);
    private static native void nativeSetAssetsTier(String assetsTier);
    private static native void nativeSetAssetsRegionGroup(String assetsRegionGroup);
    private static native void nativeSetBuildBrand(String brandName);
    private static native void nativeSetBuildDevice(String deviceName);
    private static native void nativeSetDeviceModel(String modelName);
    private static native void nativeSetDeviceName(String deviceName);
    private static native void nativeSetOSName(String osName);
    private static native void nativeSetOSVersion(String osVersion);
    private static native void nativeSetOSLanguage(String osLanguage);
    private static native void nativeSetLaunchCount(int launchCount);

    /**
     * getResult and onLogicCopyFinished wrap the last two of these and turn a Throwable into 0 and
     * false.
     */
    private static native void nativeColdStart();
    private static native int nativeGetResult();
    private static native void nativeOnLogicCopyFinished();

    /**
     * Invoked on the UI or main-looper thread with the pointer first received from native code.
     */
    private static native void nativeRunOnUIThreadCallback(long runnablePtr);
    private static native void nativePostOnMainLooperCallback(long runnablePtr);

    /**
     * Public so other classes can forward focus, lifecycle and UI events; each one throws
     * UnsatisfiedLinkError if called before its library is loaded.
     */
    public static native void nativeOnNetworkProblemUrlOpen();
    public static native void nativeOnCustomerServiceClick();
    public static native void nativeOnApplicationFocus(boolean isFocus);
    public static native void nativeOnApplicationStart();
    public static native void nativeOnApplicationStop();
    public static native void nativeOnApplicationPause();
    public static native void nativeOnApplicationResume();
}
