/*
 * Robolectric tests of app start-up. Each test first caches a user name and resets the process
 * state through TestSupport.newProcess, then launches MainActivity or builds the Application by
 * hand. The tests check that settings load, that the crash handler is installed, that the Carrier
 * identity reaches RuntimeData, and which screen the app starts on. They also check that a session
 * report reaches a local PushServer when the app stops, and which React Native props the wallet,
 * meeting and assets tabs get. Posted work runs only when a test idles or waits on the main
 * looper, so every step that expects a callback or a UI change does one of these first.
 */
package chat.beagle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import chat.beagle.carrier.CarrierClient;
import chat.beagle.handler.CrashHandler;
import chat.beagle.model.RuntimeData;
import chat.beagle.util.ACache;

import com.facebook.react.ReactRootView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.elastos.carrier.Carrier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.servers.PushServer;

/** J1-J3, J31-J33: the app's start, its foreground session, and the wallet, meeting and assets tabs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The name is written before newProcess, whose RuntimeData.init runs after it, so it is
        // already cached when the app starts. The first test expects this name back from
        // RuntimeData.
        ACache.get(app).put("user_name", "Kim");
        TestSupport.newProcess(app);
    }

    private MainActivity launch() {
        // setup drives the activity through create, start, resume and visible, so its views and
        // navigation exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startLoadsSettingsCrashHandlerCarrierDataAndMainScreen() throws Exception {
        assertTrue(WebRTCApplication.getConfig().getJSONArray("iceServers").length() > 0);
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        MainActivity activity = launch();
        Carrier node = CarrierClient.getInstance(activity).getCarrier();
        // Carrier readiness arrives through callbacks, so the main looper is pumped until
        // RuntimeData reports it before any identities are compared.
        TestSupport.waitUntil(() -> RuntimeData.getInstance().isCarrierReady());
        assertTrue(node.isReady());
        assertEquals(node.getUserId(), RuntimeData.getInstance().getUserId());
        assertEquals(node.getAddress(), RuntimeData.getInstance().getUserAddress());
        assertEquals("Kim", RuntimeData.getInstance().getUserName());
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        assertEquals(R.id.navigation_recent, nav.getCurrentDestination().getId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());
    }

    @Test
    public void startWithoutSettingsFileStillInstallsEverythingElse() throws Exception {
        // A base context with no assets at all, so bgservers.json does not exist.
        AssetManager noAssets = AssetManager.class.getConstructor().newInstance();
        Context noSettings = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return noAssets;
            }
        };
        // The Application is built by hand so its base context can be swapped. attachBaseContext
        // is protected, hence the reflection, and it has to run before onCreate, in the same order
        // the system uses.
        WebRTCApplication started = new WebRTCApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(started, noSettings);
        started.onCreate();

        assertNull(WebRTCApplication.getConfig());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertNotNull(CarrierClient.getInstance(started).getCarrier());
    }

    @Test
    public void foregroundSessionReachesPushServerWhenAppStops() throws Exception {
        PushServer push = new PushServer().start(0);
        try {
            // getConfig hands back the shared config object, and PushUtil reads it on each post,
            // so setting pushServer here sends the session report to the local server.
            WebRTCApplication.getConfig().put("pushServer", push.url());
            // The system creates the manifest's providers; Robolectric leaves that to the caller.
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Advances the main looper clock two seconds while the activity is in the foreground,
            // which the later check that durationMs is positive relies on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            controller.pause().stop();
            // ProcessLifecycleOwner reports the app's stop only after a short delay, so the looper
            // is idled again, past that delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The report is posted on PushUtil's worker thread, so the test polls until the server
            // has recorded it.
            TestSupport.waitUntil(() -> !push.sessions().isEmpty());
            assertTrue(((Number) push.sessions().get(0).get("durationMs")).longValue() > 0);
        } finally {
            push.stop();
        }
    }

    private ReactRootView openTab(MainActivity activity, int destination) {
        // The navigation is followed by an idle so the fragment transaction runs. The primary
        // navigation fragment of the host's child manager is then the screen just opened, and its
        // root view is cast to ReactRootView, so the cast fails for a destination that isn't a
        // React screen.
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(destination);
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().getView();
        return (ReactRootView) view;
    }

    @Test
    public void walletMeetingAndAssetsTabsMountTheirComponentsWithThisNode() throws Exception {
        MainActivity activity = launch();
        Carrier node = CarrierClient.getInstance(activity).getCarrier();

        ReactRootView wallet = openTab(activity, R.id.navigation_account);
        assertEquals("WalletForBeagleV2", wallet.getModuleName());
        assertEquals(node.getAddress(), wallet.getAppProperties().getString("carrierAddress"));
        assertEquals(node.getUserId(), wallet.getAppProperties().getString("carrierUserId"));

        ReactRootView meeting = openTab(activity, R.id.navigation_meeting);
        assertEquals("MeetingScreen", meeting.getModuleName());
        assertEquals(node.getUserId(), meeting.getAppProperties().getString("carrierUserId"));

        ReactRootView assets = openTab(activity, R.id.navigation_assets);
        assertEquals("AssetsScreen", assets.getModuleName());

        // With the node killed, the next wallet screen reads its identity while Carrier is down,
        // so its props carry the error strings.
        node.kill();
        Bundle failed = openTab(activity, R.id.navigation_account).getAppProperties();
        assertEquals("Error loading address", failed.getString("carrierAddress"));
        assertEquals("Error loading user ID", failed.getString("carrierUserId"));

        // Back to each screen again: its new view replaces the one it had, which is unmounted.
        for (ReactRootView before : new ReactRootView[]{assets, meeting, wallet}) {
            Navigation.findNavController(activity, R.id.nav_host_fragment).popBackStack();
            shadowOf(Looper.getMainLooper()).idle();
            // An unmounted ReactRootView no longer has a module name, and that is how this loop
            // detects that the view was unmounted.
            assertNull(before.getModuleName());
        }
    }
}
