/*
 * Robolectric tests of NativeLogin as C# and the native library see it. Results are observed
 * through the "nativelogin" log tag, where each library call leaves a line, and through the
 * PlayerPrefs file shared with C#. Each test resets NativeLogin's static state by reflection and,
 * when it needs the library, calls init before start. Tests that move or delete the source work on
 * a temporary copy, so target/native keeps the built file.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NativeLoginTest {

    /**
     * A fixed id lets the expected identifier strings be spelled out in the assertions.
     */
    private static final String ANDROID_ID = "5f2b9c1d7e3a4b60";
    /** MD5 of ANDROID_ID, the device unique id when the phone has no device id. */
    private static final String ANDROID_ID_MD5 = "ffcc5d35d0cd683343fd3b88593434f9";
    /**
     * A relative path, so tests must run from the module directory after the native build has
     * produced the file.
     */
    private static final File BUILT_LIBRARY = new File("target/native/libnativelogin.so");

    /**
     * Folders made through this rule are deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;

    /**
     * NativeLogin's and AppInfo's state lives as long as the JVM: each test starts from none, with
     * the engine's activity, the installer's native library dir and the phone's ANDROID_ID.
     */
    @Before
    public void setUp() throws Exception {
        // Every non-final static String is set to "", which clears cached identifiers. Fields of
        // other types are reset by name below.
        for (Field field : NativeLogin.class.getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, "");
            }
        }
        // Resets go by field name, so renaming these fields in NativeLogin or AppInfo breaks every
        // test at setup.
        ReflectionHelpers.setStaticField(NativeLogin.class, "mCurrentActivity", null);
        ReflectionHelpers.setStaticField(NativeLogin.class, "mInitialized", false);
        ReflectionHelpers.setStaticField(NativeLogin.class, "mVerifyResult", DynamicSOLoader.VerifyResult.kSucceeded);
        // A null root makes AppInfo re-read the XML on first use and count one more launch.
        // DynamicSOLoader's digests and loaded set are not reset, so state from earlier tests in
        // the JVM carries over.
        ReflectionHelpers.setStaticField(AppInfo.class, "mVersion", null);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // By default the library dir is the build output folder itself.
        activity.getApplicationInfo().nativeLibraryDir = BUILT_LIBRARY.getAbsoluteFile().getParent();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private SharedPreferences playerPrefs() {
        // The same file name UnityPlayerPrefs opens, so the test reads and writes what C# would.
        return activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    /** A native library dir of the test's own, holding a copy of the built library. */
    private File libraryDirCopy() throws Exception {
        // Working on a copy keeps target/native intact when a test moves the source away.
        File dir = temp.newFolder();
        Files.copy(BUILT_LIBRARY.toPath(), new File(dir, "libnativelogin.so").toPath());
        activity.getApplicationInfo().nativeLibraryDir = dir.getPath();
        return dir;
    }

    private static void startLibrary() {
        // false copies the library. start returning 2 is the success value the later tests build
        // on.
        NativeLogin.init(false, true);
        assertEquals(2, NativeLogin.start("1.2.3"));
    }

    @Test
    public void initPlacesAndVerifiesTheLibrary() {
        NativeLogin.setLoggable(true);
        NativeLogin.init(false, true);

        assertTrue(NativeLogin.isInitialized());
        assertEquals(DynamicSOLoader.VerifyResult.kSucceeded, NativeLogin.getVerifyResult());
        // A copy places the file and leaves the source where it was.
        assertTrue(new File(activity.getFilesDir(), "libnativelogin.so").isFile());
        assertTrue(BUILT_LIBRARY.isFile());
    }

    @Test
    public void inHookMovesAndALibraryChangedAfterPlacingFailsVerification() throws Exception {
        // inHook moves: the source is gone and the placed file still verifies.
        File dir = libraryDirCopy();
        NativeLogin.init(true, true);
        assertFalse(new File(dir, "libnativelogin.so").exists());
        assertEquals(DynamicSOLoader.VerifyResult.kSucceeded, NativeLogin.getVerifyResult());

        // Appends one zero byte, so the placed file's digest no longer matches the recorded one.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "libnativelogin.so"), true)) {
            out.write(0);
        }
        // The source was moved away, so this init places nothing. The first digest stays and the
        // grown file fails the check.
        NativeLogin.init(true, true);

        assertEquals(DynamicSOLoader.VerifyResult.kDigestMismatch, NativeLogin.getVerifyResult());
        // start refuses with 0 and logs why.
        assertEquals(0, NativeLogin.start("1.2.3"));
        assertTrue(log(NativeLogin.TAG).contains("start, not verified"));
    }

    @Test
    public void withoutALibraryToPlaceNothingStarts() throws Exception {
        // An empty dir: no source, so nothing is placed or recorded.
        activity.getApplicationInfo().nativeLibraryDir = temp.newFolder().getPath();
        NativeLogin.init(false, true);

        assertFalse(NativeLogin.isInitialized());
        // The result is kNotPlaced or kFileNotFound, depending on whether an earlier test in the
        // JVM recorded a digest. Only success is ruled out.
        assertNotEquals(DynamicSOLoader.VerifyResult.kSucceeded, NativeLogin.getVerifyResult());
        assertEquals(0, NativeLogin.start("1.2.3"));
        assertTrue(log(NativeLogin.TAG).contains("start, not initialized"));
    }

    @Test
    public void aPlacingThatThrowsLeavesTheLibraryUnverified() {
        NativeLogin.init(false, true);
        File placed = new File(activity.getFilesDir(), "libnativelogin.so");
        // Turns the placed path into a non-empty directory, so the next copy with REPLACE_EXISTING
        // throws.
        assertTrue(placed.delete() && new File(placed, "in-the-way").mkdirs());
        NativeLogin.init(false, true);

        // The digest was recorded before the failing copy. The path is not a file, so verification
        // fails.
        assertNotEquals(DynamicSOLoader.VerifyResult.kSucceeded, NativeLogin.getVerifyResult());
        assertEquals(0, NativeLogin.start("1.2.3"));
    }

    @Test
    public void startHandsEveryValueOverThenColdStarts() {
        startLibrary();
        List<String> lib = log("nativelogin");

        // Counts the setter calls start makes. The number changes whenever NativeLogin hands over
        // a value more or fewer.
        assertEquals(25, lib.stream().filter(m -> m.startsWith("nativeSet")).count());
        assertEquals("nativeColdStart", lib.get(lib.size() - 1));
        // The device id is "and_" followed by the MD5 of ANDROID_ID, ANDROID_ID itself, and the
        // advertising id "none".
        assertTrue(lib.contains("nativeSetDeviceID: and_" + ANDROID_ID_MD5 + ANDROID_ID + "none"));
        assertTrue(lib.contains("nativeSetAuthKey: gps_adid=none&android_id=" + ANDROID_ID
                + "&device_unique_id=" + ANDROID_ID_MD5));
        // Cold start follows directly after the last setter and is the last line that start logs.
        assertTrue(lib.get(lib.indexOf("nativeColdStart") - 1).startsWith("nativeSet"));
        // The version given to start leads the version string sent to the library.
        assertTrue(lib.stream().anyMatch(m -> m.startsWith("nativeSetRealVersionXML: realVersion=1.2.3 ")));
        assertEquals(2, NativeLogin.getResult());
    }

    @Test
    public void reloadHandsLaunchCountAndRealVersionOverAnew() {
        startLibrary();
        // Read after start, so this read adds no launch of its own. Each NativeLogin.reload then
        // adds one.
        long launches = AppInfo.getLaunchCount();
        // Clears the earlier lines, so the list comparison sees only the reloads.
        ShadowLog.clear();

        NativeLogin.reload("2.0");
        // An empty version falls back to the XML's realVersion.
        NativeLogin.reload("");

        // Each reload sends exactly two values, launch count first.
        assertEquals(List.of(
                "nativeSetLaunchCount: " + (launches + 1),
                "nativeSetRealVersionXML: realVersion=2.0 engineVersion=2021.3.0f1 engineInnerVersion=1 engineBuildVersion=1 sarev=1",
                "nativeSetLaunchCount: " + (launches + 2),
                "nativeSetRealVersionXML: realVersion=1.0.0 engineVersion=2021.3.0f1 engineInnerVersion=1 engineBuildVersion=1 sarev=1"),
                log("nativelogin"));
    }

    @Test
    public void gameEventsReachTheLibrary() {
        startLibrary();
        assertTrue(NativeLogin.onLogicCopyFinished());
        NativeLogin.customerServiceClick();
        NativeLogin.nativeOnApplicationFocus(true);
        NativeLogin.nativeOnApplicationStart();
        NativeLogin.nativeOnApplicationPause();
        NativeLogin.nativeOnApplicationResume();
        NativeLogin.nativeOnApplicationStop();
        NativeLogin.nativeOnNetworkProblemUrlOpen();
        List<String> lib = log("nativelogin");

        // After cold start, events arrive in call order, one line each.
        assertEquals(List.of("nativeOnLogicCopyFinished", "nativeOnCustomerServiceClick",
                "nativeOnApplicationFocus: true", "nativeOnApplicationStart", "nativeOnApplicationPause",
                "nativeOnApplicationResume", "nativeOnApplicationStop", "nativeOnNetworkProblemUrlOpen"),
                lib.subList(lib.indexOf("nativeColdStart") + 1, lib.size()));
    }

    @Test
    public void identifiersAreDerivedAndSharedWithCSharp() {
        // The same identifier as the device id, without the "and_" prefix.
        String identifier = ANDROID_ID_MD5 + ANDROID_ID + "none";

        assertEquals("and_" + identifier, NativeLogin.getDeviceID());
        assertEquals(identifier, NativeLogin.getDeviceUniqueIdentifier());
        // Written under both keys, so C# reads the identifier from PlayerPrefs.
        assertEquals(identifier, playerPrefs().getString("__Java_JsonDeviceID__", null));
        assertEquals(identifier, playerPrefs().getString("JsonDeviceID", null));
        assertEquals(ANDROID_ID_MD5, NativeLogin.getDeviceUniqueID());
        assertEquals(ANDROID_ID, NativeLogin.getAndroidID());
        assertEquals("none", NativeLogin.getAdvertisingID());
        // Robolectric gives no value for these ids, so each comes back empty.
        assertEquals("", NativeLogin.getDRMID());
        assertEquals("", NativeLogin.getOAID());
        assertEquals("", NativeLogin.getMacAddress());

        String appSetID = NativeLogin.getAppSetID();
        assertEquals(36, appSetID.length());
        // Clearing the cached field forces another fetch, which must give the same value.
        ReflectionHelpers.setStaticField(NativeLogin.class, "mAppSetID", "");
        assertEquals(appSetID, NativeLogin.getAppSetID());
    }

    @Test
    public void aRefusedDeviceIdFallsBackToTheAndroidId() {
        // With READ_PHONE_STATE refused, the unique id still comes from the ANDROID_ID hash.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertEquals(ANDROID_ID_MD5, NativeLogin.getDeviceUniqueID());
    }

    @Test
    public void anIdentifierFromCSharpIsTakenAsItIs() {
        // An identifier already stored by C# is used as is, and Java writes nothing under its own
        // key.
        playerPrefs().edit().putString("JsonDeviceID", "from-csharp").commit();

        assertEquals("and_from-csharp", NativeLogin.getDeviceID());
        assertFalse(playerPrefs().contains("__Java_JsonDeviceID__"));
    }

    @Test
    public void accountNameAndAuthKeyOnAnAvailableChannel() {
        // The channel in the default XML is available.
        assertTrue(NativeLogin.isChannelAvailable());
        assertEquals("and_" + ANDROID_ID_MD5 + ANDROID_ID + "none", NativeLogin.getAccountName());
        assertEquals("gps_adid=none&android_id=" + ANDROID_ID + "&device_unique_id=" + ANDROID_ID_MD5,
                NativeLogin.getAuthKey());
    }

    @Test
    public void channelRules() {
        // Called only to load the XML, so the cached element exists before it is edited in place.
        AppInfo.getChannel();
        Element version = ReflectionHelpers.getStaticField(AppInfo.class, "mVersion");
        // Editing the cached element changes what every AppInfo getter returns until the next
        // reload.
        version.setAttribute("channel", "AND_VNG");

        // On this channel, account name and auth key come back empty.
        assertFalse(NativeLogin.isChannelAvailable());
        assertEquals("", NativeLogin.getAccountName());
        assertEquals("", NativeLogin.getAuthKey());

        version.setAttribute("channel", "and_taptap_test");
        // This channel changes the device id prefix.
        assertTrue(NativeLogin.getDeviceID().startsWith("and_taptest_"));
    }

    @Test
    public void deviceInfoComesFromDeviceInformationUnlessBothSwitchesAreOn() {
        // The default format, with an empty advertising id and issimulator 0.
        String info = "gps_adid=&android_id=" + ANDROID_ID + "&os_version=15&device_name=robolectric&issimulator=0";
        assertEquals(info, NativeLogin.getDeviceInfo());

        // One switch on its own keeps the default format.
        playerPrefs().edit().putInt("Switch_Optimize_DeviceInfo", 1).commit();
        assertEquals(info, NativeLogin.getDeviceInfo());

        // With both switches on, idfa and idfv fields are added. The generic fingerprint turns
        // issimulator to 1, matching Utils.CheckEmulator.
        playerPrefs().edit().putInt("Optimize_DeviceInfo", 1).commit();
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64a:15");
        assertEquals("gps_adid=&android_id=" + ANDROID_ID + "&idfa=&idfv=&os_version=15&device_name=robolectric&issimulator=1",
                NativeLogin.getDeviceInfo());
    }

    @Test
    public void deviceValues() {
        // Country and language follow the JVM's default locale.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("JP", NativeLogin.getCountry());
        assertEquals("ja", NativeLogin.getOSLanguage());
        assertEquals("15", NativeLogin.getOSVersion());
        assertEquals("android", NativeLogin.getOSName());

        // The brand loses '|', CR and LF.
        ShadowBuild.setBrand("Brand|\r\nX");
        ShadowBuild.setProduct("Phone_X");
        assertEquals("BrandX", NativeLogin.getBuildBrand());
        // The device name is the product, lower-cased.
        assertEquals("phone_x", NativeLogin.getDeviceName());
        assertEquals("robolectric", NativeLogin.getBuildDevice());
        assertEquals("robolectric", NativeLogin.getDeviceModel());
    }

    @Test
    public void assetsTierAndRegionGroupFromPlayerPrefs() {
        assertEquals(-1, NativeLogin.getAssetsTier());
        // Region group is stored as a string. Missing or non-numeric values give -1.
        assertEquals(-1, NativeLogin.getAssetsRegionGroup());

        playerPrefs().edit().putInt("AssetsTier", 2).putString("AssetsRegionGroup", "3").commit();
        assertEquals(2, NativeLogin.getAssetsTier());
        assertEquals(3, NativeLogin.getAssetsRegionGroup());

        playerPrefs().edit().putString("AssetsRegionGroup", "x").commit();
        assertEquals(-1, NativeLogin.getAssetsRegionGroup());
    }

    @Test
    public void splashVideoFlag() {
        NativeLogin.setSplashVideoFinished(true);
        assertTrue(NativeLogin.isSplashVideoFinished());
        NativeLogin.setSplashVideoFinished(false);
        assertFalse(NativeLogin.isSplashVideoFinished());
    }

    @Test
    public void pointersGoBackToTheLibraryOnTheMainThread() {
        startLibrary();
        // The test runs on the main thread, so this callback runs at once.
        NativeLogin.runOnUIThreadFromNative(activity, 7);
        NativeLogin.postOnMainLooperFromNative(0, 9);
        assertTrue(log("nativelogin").contains("nativeRunOnUIThreadCallback: 7"));
        // The posted callback has not run before the looper is idled.
        assertFalse(log("nativelogin").contains("nativePostOnMainLooperCallback: 9"));

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log("nativelogin").contains("nativePostOnMainLooperCallback: 9"));
    }
}
