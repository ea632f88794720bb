/*
 * Builds an incoming VoipConnection the way Telecom would and drives it through its callbacks,
 * checking its state, its address, audio focus and what reaches the call screen. setUp resets
 * process state, locks the keyguard, and nests the caller id and call id inside
 * TelecomManager.EXTRA_INCOMING_CALL_EXTRAS before it asks a newly created service for the
 * connection. The first test runs show, answer and disconnect in that order, because each step
 * reads the intents or audio state the step before left behind. The second rejects the call and
 * checks that the shared RuntimeData call id is cleared and the wake lock released.
 */
package chat.beagle.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.TelecomManager;

import chat.beagle.MainActivity;
import chat.beagle.TestSupport;
import chat.beagle.model.RuntimeData;
import chat.beagle.ui.call.CallFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** J40: Telecom asks VoipConnectionService for the incoming connection and drives it; its intents reach the call screen. */
@RunWith(RobolectricTestRunner.class)
public class VoipConnectionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built fresh for each test in setUp and cast to VoipConnection so the tests can read its
     * state.
     */
    private VoipConnection connection;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess(app);
        // The call finds the phone locked (Robolectric's unlocked keyguard fails on a null dismiss callback).
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // The call's own extras go in an inner Bundle, because the request carries them nested
        // under EXTRA_INCOMING_CALL_EXTRAS.
        Bundle call = new Bundle();
        call.putString(VoipConnectionService.EXTRA_CALLER_ID, "bob");
        call.putString(VoipConnectionService.EXTRA_CALL_ID, "c7");
        Bundle extras = new Bundle();
        extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, call);
        // The service is created through Robolectric's lifecycle before the callback runs. The
        // account handle and the request's address are both null, and the test expects the address
        // to be built from the caller id extra, giving "tel:" followed by that id.
        connection = (VoipConnection) Robolectric.buildService(VoipConnectionService.class).create().get()
                .onCreateIncomingConnection(null, new ConnectionRequest(null, null, extras));
    }

    @Test
    public void ringingConnectionShowsAndAnswersTheCall() {
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals("tel:bob", connection.getAddress().toString());

        // Showing the UI starts an activity, and that intent launches MainActivity. The call
        // screen opens after setup, so the test waits for it.
        connection.onShowIncomingCallUi();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        TestSupport.waitUntil(() -> CallFragment.INSTANCE != null);
        CallFragment screen = CallFragment.INSTANCE;
        assertEquals("bob", screen.getTalkTo());

        // Answering makes the connection active and requests audio focus, which the AudioManager
        // shadow records as its last request.
        connection.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        // Telecom's answer reaches the call screen already showing, which stays with its call.
        main.newIntent(shadowOf(app).getNextStartedActivity());
        // Idling the main looper lets the new intent's posted work finish before the test compares
        // the screen instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(screen, CallFragment.INSTANCE);
        assertEquals("bob", screen.getTalkTo());
        assertEquals("c7", RuntimeData.getInstance().getCurrentCallId());

        // Disconnecting must give up the audio focus that answering took.
        connection.onDisconnect();
        assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void rejectEndsConnectionAndClearsCall() {
        // The call id is set by hand so the test can see reject clear it.
        RuntimeData.getInstance().setCurrentCallId("c7");
        connection.onReject();
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertNull(RuntimeData.getInstance().getCurrentCallId());
        // The latest wake lock made in the process must not be held once the call is rejected.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
