/*
 * Drives both plugins end to end in one Robolectric run and prints each call's result with a
 * "[game]" prefix, asserting nothing. The setup lines must run first, because the plugins reach
 * the activity through UnityPlayer.currentActivity and find the library in the app's native
 * library dir. The NativeLogin half needs target/native to hold the built library. Looper idles
 * let broadcasts and posted work run before the next print.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.privotix.unityplugin.NativeLogin;
import com.unity3d.player.UnityPlayer;
import com.vivo.VAPT.VaptImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

/**
 * The start. It plays the engine's part (the activity Unity runs in) and the installer's part (the
 * native library dir holding the built library), gives the phone an ANDROID_ID, then calls every
 * job of both plugins in a game's order and prints what comes back. Robolectric runs it; its name
 * keeps it out of the test run: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Uses string concatenation, so a null result prints as "null".
     */
    private static void show(String job, Object result) {
        System.out.println("[game] " + job + " -> " + result);
    }

    private static void idle() {
        // Robolectric holds main-looper work until idled. Broadcast receivers and posted runnables
        // run only inside this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() {
        // Routes android.util.Log output to stdout, so the plugins' log lines interleave with the
        // printed results.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start and resume, so its context and files
        // dir are usable.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come before any plugin call, since both plugins look the activity up through this
        // static.
        UnityPlayer.currentActivity = activity;
        // The path is relative to the working directory, so the run must start in the module
        // directory after the native build.
        activity.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // A fixed ANDROID_ID keeps the derived identifiers the same from run to run.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c1d7e3a4b60");

        // VAPT
        show("VaptImpl.checkPermission()", VaptImpl.checkPermission());
        show("VaptImpl.vaptInit()", VaptImpl.vaptInit());
        show("VaptImpl.vaptSupported()", VaptImpl.vaptSupported());
        show("VaptImpl.IsSupport()", VaptImpl.IsSupport());
        // After this, start and thread-registration callbacks go to GameManager.OnVapt and
        // GameManager.OnGame, as VaptImplTest checks.
        VaptImpl.callbackInit("GameManager", "OnVapt", "OnGame");
        show("VaptImpl.callbackInit(\"GameManager\", \"OnVapt\", \"OnGame\")", "done");
        show("VaptImpl.getApiVersion()", VaptImpl.getApiVersion());
        VaptImpl.vaptSetVaptConfigCpuGpuMonitorPeriod(1000);
        show("VaptImpl.vaptSetVaptConfigCpuGpuMonitorPeriod(1000)", "done");
        // Each started type is recorded, and the screen receiver later stops and restarts from
        // that record.
        show("VaptImpl.vaptStartService(1)", VaptImpl.vaptStartService(1));
        show("VaptImpl.vaptStartService(7)", VaptImpl.vaptStartService(7));
        VaptImpl.RegisterScreenReceiver(activity);
        show("VaptImpl.RegisterScreenReceiver(activity)", "done");
        // Screen off stops every running type. The query after the idle prints none running.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        show("screen off; VaptImpl.vaptQueryShareMemoryConfig()", VaptImpl.vaptQueryShareMemoryConfig());
        // Screen on restarts every recorded type, including 7, which is stopped just below.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        show("screen on; VaptImpl.vaptQueryShareMemoryConfig()", VaptImpl.vaptQueryShareMemoryConfig());
        // Stopping leaves 7 in the record, so a later screen on would start it again.
        show("VaptImpl.vaptStopService(7)", VaptImpl.vaptStopService(7));
        VaptImpl.vaptRegisterThread(1, new int[] {101, 102});
        show("VaptImpl.vaptRegisterThread(1, [101, 102])", "done");
        VaptImpl.vaptUnRegisterThread(new int[] {101});
        show("VaptImpl.vaptUnRegisterThread([101])", "done");
        VaptImpl.vaptTestShareMemory();
        show("VaptImpl.vaptTestShareMemory()", "done");
        show("VaptImpl.vaptQueryShareMemoryConfig()", VaptImpl.vaptQueryShareMemoryConfig());
        // No socket peer exists under Robolectric, so these calls print false and log their
        // errors.
        show("VaptImpl.ConnectLocalSocket(\"perfsdkmon\")", VaptImpl.ConnectLocalSocket("perfsdkmon"));
        show("VaptImpl.WriteLocalSocket(\"hello\")", VaptImpl.WriteLocalSocket("hello"));
        VaptImpl.CloseLocalSocket("");
        show("VaptImpl.CloseLocalSocket(\"\")", "done");
        show("VaptImpl.ConnectServerSocket(\"perfsdkgame\")", VaptImpl.ConnectServerSocket("perfsdkgame"));
        // Release stops what runs but keeps the monitor period set above.
        show("VaptImpl.vaptRelease()", VaptImpl.vaptRelease());

        // NativeLogin
        NativeLogin.setLoggable(false);
        // Places, verifies and loads the library. The first argument false copies rather than
        // moves, so target/native keeps its file for the next run.
        NativeLogin.init(false, true);
        show("NativeLogin.init(false, true); isInitialized()", NativeLogin.isInitialized());
        show("NativeLogin.getVerifyResult()", NativeLogin.getVerifyResult());
        // Prints 2 when the library was verified and started, 0 otherwise, as NativeLoginTest
        // asserts.
        show("NativeLogin.start(\"1.2.3\")", NativeLogin.start("1.2.3"));
        show("NativeLogin.getResult()", NativeLogin.getResult());
        // Sends a new launch count and real version to the library. An empty string would fall
        // back to the XML's real version.
        NativeLogin.reload("2.0");
        show("NativeLogin.reload(\"2.0\")", "done");
        // Each event below is forwarded to the library in call order, one log line each.
        show("NativeLogin.onLogicCopyFinished()", NativeLogin.onLogicCopyFinished());
        NativeLogin.customerServiceClick();
        show("NativeLogin.customerServiceClick()", "done");
        NativeLogin.nativeOnApplicationStart();
        NativeLogin.nativeOnApplicationFocus(true);
        NativeLogin.nativeOnApplicationPause();
        NativeLogin.nativeOnApplicationResume();
        NativeLogin.nativeOnNetworkProblemUrlOpen();
        NativeLogin.nativeOnCustomerServiceClick();
        NativeLogin.nativeOnApplicationStop();
        show("NativeLogin.nativeOnApplication*/nativeOn*()", "done");
        // The identifiers derive from the ANDROID_ID set above, its MD5, and "none" as the
        // advertising id.
        show("NativeLogin.getDeviceID()", NativeLogin.getDeviceID());
        show("NativeLogin.getDeviceUniqueIdentifier()", NativeLogin.getDeviceUniqueIdentifier());
        show("NativeLogin.getDeviceUniqueID()", NativeLogin.getDeviceUniqueID());
        show("NativeLogin.getAndroidID()", NativeLogin.getAndroidID());
        show("NativeLogin.getAdvertisingID()", NativeLogin.getAdvertisingID());
        // The same value comes back even after its cached field is cleared, as NativeLoginTest
        // checks.
        show("NativeLogin.getAppSetID()", NativeLogin.getAppSetID());
        show("NativeLogin.getDRMID()", NativeLogin.getDRMID());
        show("NativeLogin.getOAID()", NativeLogin.getOAID());
        show("NativeLogin.getMacAddress()", NativeLogin.getMacAddress());
        show("NativeLogin.isChannelAvailable()", NativeLogin.isChannelAvailable());
        show("NativeLogin.getAccountName()", NativeLogin.getAccountName());
        show("NativeLogin.getAuthKey()", NativeLogin.getAuthKey());
        show("NativeLogin.getDeviceInfo()", NativeLogin.getDeviceInfo());
        show("NativeLogin.getCountry()", NativeLogin.getCountry());
        // -1 here, because PlayerPrefs holds no "AssetsTier" key in this run.
        show("NativeLogin.getAssetsTier()", NativeLogin.getAssetsTier());
        show("NativeLogin.getAssetsRegionGroup()", NativeLogin.getAssetsRegionGroup());
        show("NativeLogin.getBuildBrand()", NativeLogin.getBuildBrand());
        show("NativeLogin.getBuildDevice()", NativeLogin.getBuildDevice());
        show("NativeLogin.getDeviceModel()", NativeLogin.getDeviceModel());
        show("NativeLogin.getDeviceName()", NativeLogin.getDeviceName());
        show("NativeLogin.getOSName()", NativeLogin.getOSName());
        show("NativeLogin.getOSVersion()", NativeLogin.getOSVersion());
        show("NativeLogin.getOSLanguage()", NativeLogin.getOSLanguage());
        NativeLogin.setSplashVideoFinished(true);
        show("NativeLogin.setSplashVideoFinished(true); isSplashVideoFinished()", NativeLogin.isSplashVideoFinished());
        // Called from the main thread, so the callback for 7 runs at once.
        NativeLogin.runOnUIThreadFromNative(activity, 7);
        // This callback runs only at the idle() below.
        NativeLogin.postOnMainLooperFromNative(0, 9);
        idle();
        show("NativeLogin.runOnUIThreadFromNative(activity, 7); postOnMainLooperFromNative(0, 9)", "done");
    }
}
