/*
 * Opens the contacts tab in MainActivity and checks the list against a peer node that becomes a
 * friend and sends a message. The list starts empty. After the peer sets its name and gender field
 * and is befriended, the rows must appear in this order: an "online" header, the peer's row in the
 * online color with an unread badge, a letter header built from the name, and a row showing the
 * peer id. Clicking that last row opens the chat screen with talkTo and the Contact as arguments.
 */
package chat.beagle.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.TestSupport;
import chat.beagle.TestSupport.Peer;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.Contact;
import chat.beagle.model.RuntimeData;

import org.elastos.carrier.UserInfo;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J7: the contacts screen opened from the bottom menu, kept in step with the Carrier network. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess(app);
    }

    /**
     * Idles the main looper so pending adapter updates are bound, then returns the row view at
     * that adapter position. It returns null if no holder is laid out there.
     */
    private static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(View row, int id) {
        // Fails if the id is not a TextView inside that row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void friendComingOnlineIsListedWithBadgeAndOpensChat() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_contacts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.contact_list_view);
        assertEquals(0, list.getAdapter().getItemCount());

        Peer peer = new Peer();
        UserInfo me = peer.node.getSelfInfo();
        me.setName("bob");
        // The value put in the peer's gender field is what the contact wallet later reports as its
        // icon.
        me.setGender("8008");
        peer.node.setSelfInfo(me);
        peer.befriend();
        assertEquals("8008", RuntimeData.getInstance().getContactWallet(peer.id()).getIcon());
        // The unread count is set to 99 before the message arrives, and the row's badge is then
        // expected to read 99+.
        RuntimeData.getInstance().getContactWallet(peer.id()).setUnreadCount(99);
        peer.node.sendFriendMessage(CarrierClient.getInstance(app).getCarrier().getUserId(), "hi", null);
        // The message arrives on the network side and the row updates later, so the test polls the
        // badge.
        TestSupport.waitUntil(() -> row(list, 1) != null && text(row(list, 1), R.id.contact_unread_badge).equals("99+"));

        assertEquals("online", text(row(list, 0), R.id.contact_title_view));
        assertEquals("bob", text(row(list, 1), R.id.contact_item_name));
        assertEquals(ContextCompat.getColor(activity, R.color.online_color),
                ((TextView) row(list, 1).findViewById(R.id.contact_item_name)).getCurrentTextColor());
        // The header over the named row shows the name's first letter in upper case, so the name
        // set above gives B.
        assertEquals("B", text(row(list, 2), R.id.contact_title_view));
        assertEquals(peer.id(), text(row(list, 3), R.id.contact_item_id));

        row(list, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        assertEquals(R.id.navigation_messages, nav.getCurrentDestination().getId());
        Bundle args = nav.getCurrentBackStackEntry().getArguments();
        assertEquals(peer.id(), args.getString("talkTo"));
        assertEquals(peer.id(), ((Contact) args.getSerializable("contact")).getId());
    }
}
