/*
 * onCreate asks for READ_PHONE_NUMBERS at once and closes the activity as soon as the answer
 * arrives, granted or not. The result is only logged, so whoever starts this activity must check
 * the permission again itself.
 */
package chat.beagle.push;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Asks for the phone-number permission that the call service needs, then ends.
 */
public class PermissionRequestActivity extends Activity {
    private static final String TAG = "PermissionRequest";
    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestPermissions on Activity exists from Android 6.0.
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS}, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Logs -1 when grantResults is empty, which happens when the request is interrupted.
        Log.d(TAG, "onRequestPermissionsResult: " + (grantResults.length > 0 ? grantResults[0] : -1));
        finish();
    }
}
