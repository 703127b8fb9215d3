// SyncStub — a stand-in for the PHP/MySQL sync service api.php that SyncApi.kt talks to.
// Instead of MySQL it keeps the last pushed snapshot, as received, in one JSON data file.
//
//   java stubs/SyncStub.java <port> [dataFile]      (JDK 17+, no build, no dependencies)
//
// Listens on 127.0.0.1 only; any path ending in /api.php is accepted (the app's "folder").
//   GET  …/api.php?action=health  -> {"ok":true,"db":"<data file>"}
//   GET  …/api.php?action=data    -> stored {"groups":[…],"tasks":[…],"tombstones":[…]} (empty arrays at first)
//   POST …/api.php?action=data    -> stores the body, answers {"ok":true}
// Failures answer {"error":"…"}; an unknown action answers 400.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SyncStub {
    static final String EMPTY = "{\"groups\":[],\"tasks\":[],\"tombstones\":[]}";

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/SyncStub.java <port> [dataFile]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args.length > 1 ? args[1] : "sync-data.json").toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> handle(ex, data));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.stop(0)));
        server.start();
        System.out.println("SyncStub on http://127.0.0.1:" + port + "/api.php, data file " + data);
    }

    static void handle(HttpExchange ex, Path data) throws IOException {
        int code = 200;
        String out;
        try {
            String method = ex.getRequestMethod();
            String action = action(ex.getRequestURI().getRawQuery());
            if (!ex.getRequestURI().getPath().endsWith("api.php")) {
                code = 404; out = error("not found: " + ex.getRequestURI().getPath());
            } else if ("health".equals(action)) {
                out = "{\"ok\":true,\"db\":\"" + esc("file " + data) + "\"}";
            } else if ("data".equals(action) && "GET".equals(method)) {
                out = Files.exists(data) ? Files.readString(data, StandardCharsets.UTF_8) : EMPTY;
            } else if ("data".equals(action) && "POST".equals(method)) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                if (body.startsWith("{") && body.endsWith("}")) {
                    Files.writeString(data, body, StandardCharsets.UTF_8);
                    out = "{\"ok\":true}";
                } else {
                    code = 400; out = error("body is not a JSON object");
                }
            } else if ("data".equals(action)) {
                code = 405; out = error("method not allowed: " + method);
            } else {
                code = 400; out = error("unknown action: " + action);
            }
        } catch (Exception e) {
            code = 500; out = error(String.valueOf(e));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    /** The value of action= in the query, or "" when absent. */
    static String action(String query) {
        if (query != null) for (String p : query.split("&")) if (p.startsWith("action=")) return p.substring(7);
        return "";
    }

    static String error(String msg) { return "{\"error\":\"" + esc(msg) + "\"}"; }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }
}
