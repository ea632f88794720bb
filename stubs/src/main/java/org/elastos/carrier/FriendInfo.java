/* Stand-in for the Elastos Carrier SDK (org.elastos.carrier): a friend's profile and state. */
package org.elastos.carrier;

public class FriendInfo extends UserInfo {
    private final ConnectionStatus connectionStatus;

    FriendInfo(UserInfo info, ConnectionStatus status) {
        copyFrom(info);
        connectionStatus = status;
    }

    public ConnectionStatus getConnectionStatus() { return connectionStatus; }
    /**
     * Always NONE here, unlike Carrier, where it reports the friend's presence.
     */
    public PresenceStatus getPresence() { return PresenceStatus.NONE; }
    public String getLabel() { return ""; }
}
