/* Stand-in for the Elastos Carrier SDK (org.elastos.carrier): a node's callbacks. */
package org.elastos.carrier;

import java.util.Date;
import java.util.List;

public interface CarrierHandler {

    void onConnection(Carrier carrier, ConnectionStatus status);

    void onFriendRequest(Carrier carrier, String userId, UserInfo info, String hello);

    void onFriendAdded(Carrier carrier, FriendInfo info);

    void onFriendMessage(Carrier carrier, String from, byte[] message, Date timestamp, boolean isOffline);

    void onReady(Carrier carrier);

    void onIdle(Carrier carrier);

    void onSelfInfoChanged(Carrier carrier, UserInfo info);

    void onFriends(Carrier carrier, List<FriendInfo> friends);

    /**
     * The node here never calls this, onIdle or any group callback; the real SDK reports a
     * friend's presence changes through this one.
     */
    void onFriendPresence(Carrier carrier, String userId, PresenceStatus status);

    void onFriendRemoved(Carrier carrier, String userId);

    void onFriendConnection(Carrier carrier, String userId, ConnectionStatus status);

    void onFriendInfoChanged(Carrier carrier, String userId, FriendInfo info);

    void onFriendInviteRequest(Carrier carrier, String from, String data);

    void onGroupInvite(Carrier carrier, String from, byte[] cookie);

    void onGroupConnected(Group group);

    void onGroupMessage(Group group, String from, byte[] message);

    void onGroupTitle(Group group, String from, String title);

    void onPeerName(Group group, String peerId, String name);

    void onPeerListChanged(Group group);
}
