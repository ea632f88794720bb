/* Starts the stand-ins for the app's three servers (Socket.IO signalling, push, Express node) on the
   ports of their URLs in a settings file shaped like the app's bgservers.json. */
package stubs.servers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

public class StandInServers {
    public final SignalServer signal = new SignalServer();
    public final PushServer push = new PushServer();
    public final ExpressNode express = new ExpressNode();

    /** Starts the three servers on the ports of socketioServers[0].url, pushServer and expressNode. */
    public static StandInServers start(String settingsJson) throws IOException {
        JsonNode settings = new ObjectMapper().readTree(settingsJson);
        StandInServers servers = new StandInServers();
        servers.signal.start(port(settings.path("socketioServers").path(0).path("url")));
        servers.push.start(port(settings.path("pushServer")));
        servers.express.start(port(settings.path("expressNode")));
        return servers;
    }

    private static int port(JsonNode url) {
        return URI.create(url.asText()).getPort();
    }

    public void stop() {
        signal.stop();
        push.stop();
        express.stop();
    }

    /** Usage: StandInServers <settings file>; the servers' threads keep the process running. */
    public static void main(String[] args) throws IOException {
        StandInServers servers = start(Files.readString(Path.of(args[0])));
        System.out.println("Signalling server listening on " + servers.signal.url());
        System.out.println("Push server listening on " + servers.push.url());
        System.out.println("Express node listening on " + servers.express.url());
    }
}
