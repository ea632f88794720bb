/* Stand-in for the app's push and analytics backend (the server behind chat.beagle.util.PushUtil),
   which can't be reached here: takes pushes, notifications, token registrations, call logs and
   app-session logs as HTTP POSTs of JSON objects and keeps them for read-back.
   Endpoints: /push {to, payload}, /notification and /notificationFCM {to, title, body, data},
   /token {userId, token, extra}, /call {from, to, video, durationMillis},
   /session {sessionId, durationMs}. */
package stubs.servers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
    private static final List<String> PUSH_KINDS = List.of("push", "notification", "notificationFCM");
    private static final List<String> KINDS = List.of("push", "notification", "notificationFCM", "token", "call", "session");

    private final Map<String, List<Map<String, Object>>> pushes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> calls = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> sessions = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Listens on loopback; port 0 picks a free one. */
    public PushServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            int code = 404;
            String kind = exchange.getRequestURI().getPath().substring(1);
            if ("POST".equals(exchange.getRequestMethod()) && KINDS.contains(kind)) {
                try {
                    Map<String, Object> body = new ObjectMapper().readValue(exchange.getRequestBody(), Map.class);
                    keep(kind, body);
                    code = 200;
                } catch (IOException e) {
                    code = 400;
                }
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return this;
    }

    private void keep(String kind, Map<String, Object> body) {
        if (PUSH_KINDS.contains(kind)) {
            body.put("kind", kind);
            pushes.computeIfAbsent(String.valueOf(body.get("to")), k -> new CopyOnWriteArrayList<>()).add(body);
        } else if (kind.equals("token")) {
            tokens.put(String.valueOf(body.get("userId")), String.valueOf(body.get("token")));
        } else {
            (kind.equals("call") ? calls : sessions).add(body);
        }
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Pushes and notifications sent to the user, oldest first, each with its "kind". */
    public List<Map<String, Object>> pushesFor(String userId) {
        return new ArrayList<>(pushes.getOrDefault(userId, List.of()));
    }

    public String tokenOf(String userId) {
        return tokens.get(userId);
    }

    public List<Map<String, Object>> calls() {
        return new ArrayList<>(calls);
    }

    public List<Map<String, Object>> sessions() {
        return new ArrayList<>(sessions);
    }
}
