/*
 * Two UI helpers on a Context: one copies text to the clipboard as plain text, the other shows a
 * short or long toast.
 */
package chat.beagle.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

public class AppUtils {

    /** Puts the text on the clipboard. */
    public static void copy(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever clip was on the clipboard, always under the same fixed label.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void showToast(Context context, String text, boolean longDuration) {
        Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
