/*
 * Robolectric tests of VaptImpl through its static API. Outcomes are read from the state string of
 * vaptQueryShareMemoryConfig, the "Unity" and "VaptImpl" log tags, and the public
 * startedServiceTypes list.
 */
package com.vivo.VAPT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.vivo.vturbo.VturboManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VaptImplTest {

    /** VaptImpl's and the service's state live as long as the JVM: each test starts from none. */
    @Before
    public void setUp() {
        // Release stops running services, but the recorded types and the period survive it, so the
        // next two lines reset them by hand.
        VaptImpl.vaptRelease();
        VaptImpl.startedServiceTypes.clear();
        VaptImpl.vaptSetVaptConfigCpuGpuMonitorPeriod(0);
        // 200 is the lowest version at which thread registration applies, as
        // threadsRegisterOnlyFromApiVersion200 shows.
        VturboManager.getInstance().apiVersion = 200;
    }

    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static String state() {
        return VaptImpl.vaptQueryShareMemoryConfig();
    }

    @Test
    public void refusedPermissionKeepsInitAtZero() {
        // Robolectric grants no permission, so init reports 0.
        assertFalse(VaptImpl.checkPermission());
        assertEquals(0, VaptImpl.vaptInit());
    }

    @Test
    public void supportFlagIsCachedByVaptSupported() {
        // IsSupport only reads the cached flag.
        ReflectionHelpers.setStaticField(VaptImpl.class, "isSupported", false);
        assertFalse(VaptImpl.IsSupport());
        // vaptSupported queries support and stores the answer that IsSupport returns.
        assertTrue(VaptImpl.vaptSupported());
        assertTrue(VaptImpl.IsSupport());
    }

    @Test
    public void callbacksOfTypes8And2ReachUnity() {
        VaptImpl.callbackInit("GameManager", "OnVapt", "OnGame");
        VaptImpl.vaptStartService(1);
        VaptImpl.vaptRegisterThread(0, new int[] {5});

        // A start of type 1 goes to the first method name, and a thread registration to the
        // second.
        assertTrue(log("Unity").contains("UnitySendMessage GameManager.OnVapt(start 1)"));
        assertTrue(log("Unity").contains("UnitySendMessage GameManager.OnGame(threads [5])"));
    }

    @Test
    public void startedTypesAreRecordedOnceAndSurviveAStop() {
        // Starting a type twice records and runs it once.
        assertEquals(0, VaptImpl.vaptStartService(7));
        VaptImpl.vaptStartService(7);
        assertEquals("running=[7] period=0 threads=[]", state());

        // Stopping returns 0 and takes 7 off the running list.
        assertEquals(0, VaptImpl.vaptStopService(7));
        assertTrue(state().startsWith("running=[] "));
        // The record outlives the stop, and the screen receiver relies on it.
        assertEquals(List.of(7), VaptImpl.startedServiceTypes);
    }

    @Test
    public void screenOffStopsAndScreenOnRestartsEveryRecordedType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VaptImpl.vaptStartService(1);
        // Type 8, stopped before screen off, still restarts on screen on because it stays
        // recorded.
        VaptImpl.vaptStartService(8);
        VaptImpl.vaptStopService(8);
        VaptImpl.RegisterScreenReceiver(activity);

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Receivers run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state().startsWith("running=[] "));

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state().startsWith("running=[1, 8] "));
    }

    @Test
    public void releaseApiVersionAndMonitorPeriod() {
        VaptImpl.vaptSetVaptConfigCpuGpuMonitorPeriod(500);
        VaptImpl.vaptStartService(1);
        assertEquals(200, VaptImpl.getApiVersion());

        // After release nothing runs, but the period set above remains.
        assertEquals(0, VaptImpl.vaptRelease());
        assertEquals("running=[] period=500 threads=[]", state());
    }

    @Test
    public void threadsRegisterOnlyFromApiVersion200() {
        VaptImpl.vaptRegisterThread(0, new int[] {11, 12});
        VaptImpl.vaptUnRegisterThread(new int[] {11});
        assertTrue(state().endsWith("threads=[12]"));

        // Below 200, register and unregister are both ignored, so the list stays [12].
        VturboManager.getInstance().apiVersion = 199;
        VaptImpl.vaptRegisterThread(0, new int[] {13});
        VaptImpl.vaptUnRegisterThread(new int[] {12});
        assertTrue(state().endsWith("threads=[12]"));
    }

    @Test
    public void shareMemoryWithoutDescriptorIsLoggedAndConfigAnswers() {
        VaptImpl.vaptTestShareMemory();
        // With no descriptor available here, the test only logs. The config query still answers.
        assertTrue(log("VaptImpl").contains("vaptTestShareMemory parcelFileDescriptor = null"));
        assertEquals("running=[] period=0 threads=[]", VaptImpl.vaptQueryShareMemoryConfig());
    }

    @Test
    public void localSocketsReachTheirLoggedFailurePath() {
        // No peer sockets exist here, so each call fails and logs its error.
        assertFalse(VaptImpl.ConnectLocalSocket("perfsdkmon"));
        assertFalse(VaptImpl.WriteLocalSocket("hello"));
        VaptImpl.CloseLocalSocket("");
        assertFalse(VaptImpl.ConnectServerSocket("perfsdkgame"));

        List<String> errors = log("VaptImpl");
        assertTrue(errors.stream().anyMatch(m -> m.startsWith("localSocket:ConnectLocalSocket,error")));
        assertTrue(errors.stream().anyMatch(m -> m.startsWith("localSocket:ConnectServerSocket2,error")));
    }
}
