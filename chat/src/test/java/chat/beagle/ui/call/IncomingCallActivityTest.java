/*
 * Checks that IncomingCallActivity, given a caller id and a call id as extras, finishes at once
 * and starts MainActivity, which opens the call screen in invite status. The started intent is
 * taken from the application shadow and used to build MainActivity. The test waits for navigation
 * to reach navigation_call, then reads the back stack entry's arguments: talkTo holds the caller,
 * plus the status and the call id.
 */
package chat.beagle.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J39: IncomingCallActivity hands the call to MainActivity's call screen and closes. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess(app);
    }

    @Test
    public void opensCallScreenInInviteAndFinishes() {
        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("caller_id", "carol").putExtra("call_id", "c9");
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        // The activity is already finishing after setup, before MainActivity has been built.
        assertTrue(activity.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        NavController nav = Navigation.findNavController(main, R.id.nav_host_fragment);
        // Navigation to the call screen may happen after setup returns, so the test polls the
        // current destination.
        TestSupport.waitUntil(() -> nav.getCurrentDestination().getId() == R.id.navigation_call);
        Bundle args = nav.getCurrentBackStackEntry().getArguments();
        assertEquals("carol", args.getString("talkTo"));
        assertEquals("invite", args.getString("status"));
        assertEquals("c9", args.getString("call_id"));
    }
}
