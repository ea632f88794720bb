/* Stand-in for the Express node (the file relay that chat.beagle.util.ExpressNodeClient posts to),
   which can't be reached here: takes POST /{receiverId}/{messageId} with an octet-stream body and
   keeps each post for read-back. */
package stubs.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExpressNode {
    public record Post(String receiverId, String messageId, byte[] body) {}

    private final List<Post> posts = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Listens on loopback; port 0 picks a free one. */
    public ExpressNode start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            int code = 404;
            String[] path = exchange.getRequestURI().getPath().split("/");
            if ("POST".equals(exchange.getRequestMethod()) && path.length == 3) {
                posts.add(new Post(path[1], path[2], exchange.getRequestBody().readAllBytes()));
                code = 200;
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return this;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<Post> posts() {
        return new ArrayList<>(posts);
    }
}
