/*
 * Robolectric tests that start MainActivity, switch to the Settings tab and check what the screen
 * shows and does with the local Carrier identity: copying the user id and address, drawing the
 * address as a QR code, and saving a new display name. Both tests go through open() and save().
 * Each needs open() to run before any view lookup, because the activity field is set there. setUp
 * calls TestSupport.newProcess on the application before each test.
 */
package chat.beagle.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import chat.beagle.MainActivity;
import chat.beagle.R;
import chat.beagle.TestSupport;
import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.RuntimeData;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.xuexiang.xui.widget.textview.supertextview.SuperTextView;

import java.util.ArrayList;

import org.elastos.carrier.Carrier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J30: the Settings screen opened from the bottom menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Used both for the system clipboard service and as the context passed to
     * CarrierClient.getInstance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess(app);
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper after
     * the tab click runs the work that click posts, so the Settings views exist before any
     * findViewById.
     */
    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads item 0 of the primary clip; if nothing was copied, getPrimaryClip returns null and
     * this line throws, so the test fails here rather than at an assert.
     */
    private String clip() {
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Types the name into the setting_name row's edit text, then clicks the first view in the
     * settings title bar found with the text "Save"; if none is found, get(0) throws. The looper
     * is idled so the save's posted work, such as a toast, has run before the caller asserts.
     */
    private void save(String name) {
        ((SuperTextView) activity.findViewById(R.id.setting_name)).getCenterEditText().setText(name);
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.titleBar_settings).findViewsWithText(found, "Save", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsAndCopiesIdentityAndSavesNewName() throws Exception {
        open();
        // The expected id and address are read from the node the client holds, not from the
        // screen, so the test compares the UI against the Carrier values.
        Carrier node = CarrierClient.getInstance(app).getCarrier();
        activity.findViewById(R.id.setting_id).performClick();
        assertEquals(node.getUserId(), clip());
        // The address row must both copy the address and show it as its right-hand text.
        activity.findViewById(R.id.setting_address).performClick();
        assertEquals(node.getAddress(), clip());
        assertEquals(node.getAddress(),
                ((SuperTextView) activity.findViewById(R.id.setting_address)).getRightTextView().getText().toString());

        // Cast fails with ClassCastException unless the QR view holds a BitmapDrawable. getPixels
        // fills px row by row with stride width, the layout RGBLuminanceSource expects, and ZXing
        // must decode the image back to exactly the address.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)));
        assertEquals(node.getAddress(), new QRCodeReader().decode(image).getText());

        // A real change must show the toast and update both the RuntimeData name and the Carrier
        // self-info name.
        save("alice");
        assertEquals("save success", ShadowToast.getTextOfLatestToast());
        assertEquals("alice", RuntimeData.getInstance().getUserName());
        assertEquals("alice", node.getSelfInfo().getName());
    }

    @Test
    public void emptyOrUnchangedNameIsNotSaved() {
        // Set before open() so the screen starts with "carol". Saving the same name and then an
        // empty one must produce no toast at all during the test and leave the stored name
        // unchanged.
        RuntimeData.getInstance().setUserName("carol");
        open();
        save("carol");
        save("");
        assertNull(ShadowToast.getLatestToast());
        assertEquals("carol", RuntimeData.getInstance().getUserName());
    }
}
