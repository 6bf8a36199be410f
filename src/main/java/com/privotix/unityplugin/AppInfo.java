/*
 * The root element of the asset XML is parsed lazily and cached, and each attribute is served as a
 * string or an int. reload replaces the cached root and re-reads the stored launch counter.
 * version() triggers the first reload, which counts as a launch, and both reload and version()
 * hold the class lock.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.w3c.dom.Element;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app's version values, read from the version XML in the assets through the current activity
 * on first use, and the launch count, kept in the app's SharedPreferences.
 */
public class AppInfo {

    private static final String TAG = "AppInfo";
    private static final String VersionXML = "version.xml";

    /**
     * Stays null until a parse succeeds. If the first load fails it stays null, and get() then
     * throws NullPointerException.
     */
    private static Element mVersion = null;
    /**
     * Re-read from the preferences on every reload, so the cached value follows the stored count
     * across process runs.
     */
    private static long mLaunchCount = 0;

    /**
     * Reads the version XML again. When launch is true this load counts as one more launch.
     */
    public static synchronized void reload(Activity activity, boolean launch) {
        try (InputStream in = activity.getAssets().open(VersionXML)) {
            mVersion = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();

            SharedPreferences prefs = activity.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
            mLaunchCount = prefs.getLong("LaunchCount", 0);
            if (launch) {
                // The pre-increment keeps the stored and cached values equal: a stored 4 becomes 5
                // in both. commit writes synchronously before returning.
                prefs.edit().putLong("LaunchCount", ++mLaunchCount).commit();
            }
        } catch (Throwable t) {
            // A missing asset, malformed XML or preference failure is only logged. Whatever was
            // cached before stays.
            Log.e(TAG, "reload, Throwable: " + t.toString());
        }
    }

    private static synchronized Element version() {
        if (mVersion == null) {
            // A lazy first load counts as a launch. The activity comes from NativeLogin at that
            // moment.
            reload(NativeLogin.getCurrentActivity(), true);
        }
        return mVersion;
    }

    private static String get(String name) {
        // The DOM returns an empty string for a missing attribute, so the int getters then throw
        // NumberFormatException from Integer.parseInt("").
        return version().getAttribute(name);
    }

    public static long getLaunchCount() {
        // Called only for its side effect: the first load, and its launch increment, happen before
        // the count is read.
        version();
        return mLaunchCount;
    }

    public static String getVersion() { return get("version"); }
    public static String getLogIP() { return get("logIP"); }
    public static int getLogPort() { return Integer.parseInt(get("logPort")); }
    public static String getLoginIP() { return get("loginIP"); }
    public static int getLoginPort() { return Integer.parseInt(get("loginPort")); }
    public static String getReportIP() { return get("reportIP"); }
    public static int getReportPort() { return Integer.parseInt(get("reportPort")); }
    public static String getChannel() { return get("channel"); }
    public static String getAdjust() { return get("adjust"); }
    public static String getReportIPAgent() { return get("reportIPAgent"); }
    public static String getGetVersionUrl() { return get("getVersionUrl"); }
    public static String getEngineVersion() { return get("engineVersion"); }
    public static String getEngineInnerVersion() { return get("engineInnerVersion"); }
    public static String getEngineBuildVersion() { return get("engineBuildVersion"); }
    public static String getSaRev() { return get("sarev"); }

    /**
     * The version the game gives, else the real version of the XML.
     */
    public static String getExternalRealVersion(String externalVersion) {
        // A null or an empty string both fall back to the XML's "realVersion" attribute.
        if (externalVersion != null && !externalVersion.isEmpty()) {
            return externalVersion;
        }
        return get("realVersion");
    }
}
