/*
 * Implementations connect to a signalling server, send RtcSignal messages to peers, join and leave
 * rooms, report events through the callback set on them and supply ICE servers.
 */
package chat.beagle.socketio;

import java.util.List;

import org.webrtc.PeerConnection;

/** A signalling channel for WebRTC calls. */
public interface RTCProvider {

    void connect();

    void connect(String serverUrl);

    /**
     * Throws when sending fails, so callers must handle the exception.
     */
    void send(RtcSignal signal, String peerId) throws Exception;

    void joinRoom(String roomId);

    void setSignalMessageCallback(SignalMessageCallback callback);

    void disconnect();

    void leaveRoom(String roomId);

    List<PeerConnection.IceServer> getIceServers();
}
