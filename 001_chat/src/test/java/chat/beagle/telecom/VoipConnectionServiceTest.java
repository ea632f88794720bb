package chat.beagle.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.TelecomManager;

import chat.beagle.TestSupport;
import chat.beagle.model.RuntimeData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** J40: Telecom asks VoipConnectionService for the incoming connection and drives it. */
@RunWith(RobolectricTestRunner.class)
public class VoipConnectionServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VoipConnection connection;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess(app);
        Bundle call = new Bundle();
        call.putString(VoipConnectionService.EXTRA_CALLER_ID, "bob");
        call.putString(VoipConnectionService.EXTRA_CALL_ID, "c7");
        Bundle extras = new Bundle();
        extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, call);
        connection = (VoipConnection) Robolectric.buildService(VoipConnectionService.class).create().get()
                .onCreateIncomingConnection(null, new ConnectionRequest(null, null, extras));
    }

    @Test
    public void ringingConnectionShowsAndAnswersTheCall() {
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals("tel:bob", connection.getAddress().toString());

        connection.onShowIncomingCallUi();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals("bob", shown.getStringExtra("caller_id"));
        assertEquals("c7", shown.getStringExtra("call_id"));

        connection.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        assertEquals("c7", shadowOf(app).getNextStartedActivity().getStringExtra("call_id"));

        connection.onDisconnect();
        assertNotNull(shadowOf(app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void rejectEndsConnectionAndClearsCall() {
        RuntimeData.getInstance().setCurrentCallId("c7");
        connection.onReject();
        assertEquals(Connection.STATE_DISCONNECTED, connection.getState());
        assertNull(RuntimeData.getInstance().getCurrentCallId());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
