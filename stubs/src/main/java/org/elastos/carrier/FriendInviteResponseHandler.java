/* Stand-in for the Elastos Carrier SDK (org.elastos.carrier): the reply to a friend invite. */
package org.elastos.carrier;

public interface FriendInviteResponseHandler {

    void onReceived(String from, int status, String reason, String data);
}
