/*
 * Checks the Recent list, which MainActivity shows first and which merges stored call records with
 * received messages, newest first. The first test seeds an outgoing record an hour old and a fresh
 * message from a befriended peer, and expects two rows with the message on top. It then adds an
 * incoming record a minute in the future and fires the refresh listener, expecting that record to
 * appear first. The second test starts with no data and expects the stateful view's empty text,
 * with the list not shown.
 */
package chat.beagle.ui.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.TestSupport;
import chat.beagle.TestSupport.Peer;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.CallRecord;
import chat.beagle.model.RuntimeData;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5: the Recent screen, the start screen of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RecentFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess(app);
    }

    /**
     * Builds a record whose name is its user id and stores it in the process-wide RuntimeData.
     */
    private static void addRecord(String userId, long millis, boolean out) {
        CallRecord r = new CallRecord();
        r.setUserId(userId);
        r.setUserName(userId);
        r.setDateMillis(millis);
        r.setCallOut(out);
        RuntimeData.getInstance().addCallRecord(r);
    }

    private static String content(RecyclerView list, int position) {
        // Fails with a NullPointerException if that position has no bound view holder.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.call_record_content)).getText().toString();
    }

    @Test
    public void recordsAndMessagesNewestFirstAndSwipeReloads() throws Exception {
        long now = System.currentTimeMillis();
        // 3600_000 ms is one hour, so this record is older than the message that follows.
        addRecord("carol", now - 3600_000, true);
        Peer peer = new Peer();
        peer.befriend();
        peer.node.sendFriendMessage(CarrierClient.getInstance(app).getCarrier().getUserId(), "hello", null);
        // MainActivity is built only after the message is stored, so the list's first load
        // includes it.
        TestSupport.waitUntil(() -> !RuntimeData.getInstance().getMessageList().isEmpty());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.call_record_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("hello", content(list, 0));
        assertEquals("Outgoing call", content(list, 1));

        // 60_000 ms after the start time puts this record ahead of both older items, making it the
        // first of three rows.
        addRecord("erin", now + 60_000, false);
        // What a pull-down ends in: the layout calls its refresh listener.
        SwipeRefreshLayout swipe = activity.findViewById(R.id.call_record_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) TestSupport.field(SwipeRefreshLayout.class, "mListener").get(swipe)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Incoming call", content(list, 0));
        // The peer node is killed so it does not outlive the test.
        peer.node.kill();
    }

    @Test
    public void noRecordsShowsEmptyState() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.recent_stateful).findViewsWithText(found,
                activity.getString(R.string.empty_data), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // isShown is false when the list or any of its parents is not visible.
        assertFalse(activity.findViewById(R.id.call_record_recycler_view).isShown());
    }
}
