/* Stand-in for the app's Socket.IO signalling server (the socketioServers of bgservers.json, used
   by chat.beagle.socketio.SocketIOProvider), which can't be reached here: rooms by channel
   (names compared exactly, as a plain server does), "message" relayed to the others in the room,
   joins and leaves announced to the room. Runs on netty-socketio. */
package stubs.servers;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SignalServer {
    private final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
    private SocketIOServer server;
    private int port;

    /** Listens on loopback; port 0 picks a free one. */
    public SignalServer start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
        }
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addEventListener("new-channel", Map.class, (client, data, ack) -> join(client, data));
        server.addEventListener("joinRoom", Map.class, (client, data, ack) -> join(client, data));
        server.addEventListener("message", Map.class, (client, data, ack) -> {
            messages.add(data);
            for (String room : client.getAllRooms()) {
                if (!room.isEmpty()) {
                    server.getRoomOperations(room).sendEvent("message", client, data);
                }
            }
        });
        server.addEventListener("leaveRoom", Map.class, (client, data, ack) -> leave(client, client.getAllRooms()));
        server.addEventListener("leave", String.class, (client, callId, ack) -> leave(client, Set.of(callId)));
        server.start();
        return this;
    }

    private void join(SocketIOClient client, Map<String, Object> data) {
        String room = String.valueOf(data.get("channel"));
        client.set("sender", data.get("sender"));
        client.joinRoom(room);
        server.getRoomOperations(room).sendEvent("connectToRoom", Collections.singletonMap("sender", data.get("sender")));
    }

    private void leave(SocketIOClient client, Set<String> rooms) {
        for (String room : new HashSet<>(rooms)) {
            if (!room.isEmpty() && client.getAllRooms().contains(room)) {
                client.leaveRoom(room);
                server.getRoomOperations(room).sendEvent("disconnectToRoom", Collections.singletonMap("sender", client.get("sender")));
            }
        }
    }

    public String url() {
        return "http://localhost:" + port;
    }

    public void stop() {
        server.stop();
    }

    /** Senders now in the channel's room. */
    public List<String> members(String channel) {
        List<String> senders = new ArrayList<>();
        for (SocketIOClient client : server.getRoomOperations(channel).getClients()) {
            senders.add(client.get("sender"));
        }
        return senders;
    }

    /** Every "message" relayed, {data, sender}, oldest first. */
    public List<Map<String, Object>> messages() {
        return new ArrayList<>(messages);
    }
}
