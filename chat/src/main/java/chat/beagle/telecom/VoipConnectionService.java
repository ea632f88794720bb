/*
 * A Telecom ConnectionService that builds a VoipConnection for incoming self-managed call
 * requests. The call and caller ids come from the request's nested EXTRA_INCOMING_CALL_EXTRAS
 * bundle, or from the top-level extras when that bundle is absent. A missing extras bundle, a
 * missing caller id or any exception yields null instead of a connection. The latest call id and
 * connection sit in fields written under a shared lock: they are set on creation and cleared when
 * Telecom reports that creation failed. Outgoing requests are answered with null.
 */
package chat.beagle.telecom;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;
import android.widget.Toast;

import chat.beagle.R;

public class VoipConnectionService extends ConnectionService {
  private static final String TAG = "VoipConnectionService";
  public static final String EXTRA_CALLER_ID = "extra_caller_id";
  public static final String EXTRA_CALL_ID = "extra_call_id";

  // Prevent concurrent call handling
  private final Object lock = new Object();
  /**
   * Written only inside synchronized(lock), and reset to null together with currentConnection.
   */
  private String currentCallId = null;
  private VoipConnection currentConnection = null;

  @Override
  public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
    Log.d(TAG, "onCreateIncomingConnection ENTRY - PhoneAccountHandle: " + connectionManagerPhoneAccount);
    Log.d(TAG, "onCreateIncomingConnection - Request: " + request);
    // This check only logs; the null case is handled again inside the lock.
    if (request.getExtras() != null) {
    	Log.d(TAG, "onCreateIncomingConnection - Extras: " + request.getExtras().toString());
    } else {
    	Log.e(TAG, "onCreateIncomingConnection - Extras bundle is null!");
    }
    synchronized (lock) {
      try {
        Bundle extras = request.getExtras();
        if (extras == null) {
          Log.e(TAG, "onCreateIncomingConnection - Extras bundle is null!");
          return null;
        }
        // Try to get the nested incoming call extras
        Bundle incomingExtras = extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        // Falling back lets callers put the ids directly in the request extras instead of nesting
        // them.
        if (incomingExtras == null) {
          incomingExtras = extras;
        }
        String callId = incomingExtras.getString(EXTRA_CALL_ID);
        String callerId = incomingExtras.getString(EXTRA_CALLER_ID);

        // The call id may be null, but the caller id is required because it becomes the connection
        // address.
        if (callerId == null) {
          Log.e(TAG, "callerId is null in onCreateIncomingConnection! Extras: " + incomingExtras);
          return null;
        }
        Log.d(TAG, "Creating connection for caller: " + callerId + ", callId: " + callId);
        // Each new request replaces the stored call id and connection.
        currentCallId = callId;
        currentConnection = new VoipConnection(this);
        currentConnection.setCallerId(callerId);
        currentConnection.setCallId(callId);
        // The caller id is used as the opaque part of a tel URI, so caller "user42" gives
        // tel:user42, shown to the user.
        currentConnection.setAddress(Uri.fromParts("tel", callerId, null),
            TelecomManager.PRESENTATION_ALLOWED);
        // Ringing is set before the connection is returned, so Telecom receives it already in
        // STATE_RINGING and then asks it to show the incoming UI.
        currentConnection.setRinging();
        Log.d(TAG, "Successfully created connection: " + currentConnection);
        return currentConnection;
      } catch (Exception e) {
        Log.e(TAG, "Error creating incoming connection", e);
        return null;
      }
    }
  }

  @Override
  public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
    Log.e(TAG, "onCreateIncomingConnectionFailed");
    super.onCreateIncomingConnectionFailed(connectionManagerPhoneAccount, request);
    // Clears the stored call so a failed request leaves no stale connection behind.
    synchronized (lock) {
      currentCallId = null;
      currentConnection = null;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "VoipConnectionService onCreate - Service starting");
    // Shows a short on-screen notice each time the system creates the service.
    Toast.makeText(this, "VoipConnectionService started", Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "VoipConnectionService onDestroy - Service being destroyed");
    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d(TAG, "VoipConnectionService onUnbind - Intent: " + intent);
    return super.onUnbind(intent);
  }

  private void registerPhoneAccount() {
    // The handle pairs this service's component with the fixed id "VoipConnectionService".
    // Requests for incoming calls must name an account with this same handle to reach the service.
    PhoneAccountHandle phoneAccountHandle = new PhoneAccountHandle(
        new ComponentName(this, VoipConnectionService.class),
        "VoipConnectionService"
    );

    // CAPABILITY_SELF_MANAGED registers the account for app-drawn calls. The account advertises
    // the sip scheme, even though incoming addresses are built as tel URIs.
    PhoneAccount.Builder builder = PhoneAccount.builder(phoneAccountHandle, getString(R.string.app_name))
        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
				.addSupportedUriScheme("sip");

    PhoneAccount account = builder.build();

    TelecomManager telecomManager = getSystemService(TelecomManager.class);

    if (telecomManager != null) {
      telecomManager.registerPhoneAccount(account);
      Log.d(TAG, "Phone account registered successfully");
    }
  }

  @Override
  public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                ConnectionRequest request) {
    Log.d(TAG, "onCreateOutgoingConnection called with request: " + request);
    // For self-managed calls, we don't create outgoing connections
    return null;
  }

  @Override
  public void onCreateOutgoingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                ConnectionRequest request) {
    // Only logs the failure and defers to the framework's default handling, since no outgoing
    // connection is ever created.
    Log.e(TAG, "onCreateOutgoingConnectionFailed");
    super.onCreateOutgoingConnectionFailed(connectionManagerPhoneAccount, request);
  }
}
