// Stand-in for the app's backend (the index.php at MainActivity's `url`), which can't be had here: a small
// working server on 127.0.0.1 that takes the app's form posts, keeps the accounts and tokens it is sent and
// answers by MainActivity's rules. Start: java stubs/backend/Backend.java [port] [current version]
package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves requests on any path by decoding the body as a URL-encoded form, logging it in posts and
 * replying 200 with answer's text. "check" registers an unseen mail; "version" then stores the
 * sent token on that account and returns the configured version as JSON.
 */
public class Backend {

    private final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    public final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();
    private final String version;
    private final HttpServer server;

    public Backend(int port, String version) throws IOException {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] reply = answer(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php";
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    String answer(Map<String, String> fields) {
        posts.add(fields);
        String mail = fields.getOrDefault("mail", "");
        switch (fields.getOrDefault("op", "")) {
            case "check":
                if (mail.isEmpty()) {
                    return "fail";
                }
                return accounts.putIfAbsent(mail, new HashMap<>(fields)) == null ? "new" : "old";
            case "version":
                Map<String, String> account = accounts.get(mail);
                if (account == null) {
                    return "fail";
                }
                account.put("token", fields.getOrDefault("token", ""));
                return "[{\"version\":\"" + version + "\"}]";
            default:
                return "fail";
        }
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "v9");
        System.out.println("backend stand-in at " + backend.url());
    }
}
