// Stand-in for the app's map server (stubs/, see README): keeps each device's latest position under
// a link id, on this machine only. Start it with: java stubs/server/locmap/MapServer.java PORT
package locmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class MapServer {

    private final Map<String, String> positions = new HashMap<>(); // android id -> "lat,lon"
    private final Map<String, String> links = new HashMap<>(); // android id -> link id
    private final SecureRandom random = new SecureRandom();

    /** Serves on 127.0.0.1:port (0 picks a free one) until stopped. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new MapServer()::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Map server on http://127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath(), id = query.get("android_id"), answer = null;

        if (path.equals("/sendGPS") && id != null) {
            positions.put(id, query.get("lat") + "," + query.get("lon"));
            if (!links.containsKey(id)) links.put(id, newLink());
            answer = "ok";
        } else if (path.equals("/getURL")) {
            answer = links.getOrDefault(id, "no_user");
        } else if (path.equals("/changeURL")) {
            answer = "error";
            if (links.containsKey(id)) links.put(id, answer = newLink());
        } else if (path.startsWith("/url/")) {
            for (Map.Entry<String, String> link : links.entrySet())
                if (link.getValue().equals(path.substring(5))) answer = positions.get(link.getKey());
        }

        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A link id that no device holds. */
    private String newLink() {
        String link;
        do link = Long.toString(random.nextLong() & Long.MAX_VALUE, 36); while (links.containsValue(link));
        return link;
    }
}
