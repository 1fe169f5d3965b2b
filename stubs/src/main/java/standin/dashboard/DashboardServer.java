// Stands in for the MiguelEconomy web dashboard: a small local HTTP server serving drafts from a folder.
package standin.dashboard;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

/**
 * Endpoints: POST /api/link (hands out a link code and token), GET /api/draft (the files in the
 * drafts folder not yet acknowledged: config.toml, shop.json, npcs.json, balances.json,
 * addons/<id>.toml), POST /api/ack and POST /api/heartbeat. A part's updatedAt is its file's
 * modification time; an acknowledged part is not sent again until the file changes.
 * Run: java standin.dashboard.DashboardServer <port> [drafts folder, default dashboard-drafts].
 */
public class DashboardServer {

    private static final String[][] PARTS = {
            {"config", "config.toml"}, {"shop", "shop.json"}, {"npcs", "npcs.json"}, {"balances", "balances.json"}};

    private final HttpServer http;
    private final Path draftsDir;
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, String> acknowledged = new HashMap<>();
    private final List<String> acks = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<String> icons = new ArrayList<>();
    private boolean verbose;

    private DashboardServer(int port, Path draftsDir) throws IOException {
        this.draftsDir = draftsDir;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/link", exchange -> handle(exchange, false, this::link));
        http.createContext("/api/draft", exchange -> handle(exchange, true, body -> draft()));
        http.createContext("/api/ack", exchange -> handle(exchange, true, this::ack));
        http.createContext("/api/heartbeat", exchange -> handle(exchange, true, this::heartbeat));
    }

    public static DashboardServer start(int port, Path draftsDir) throws IOException {
        DashboardServer server = new DashboardServer(port, draftsDir);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args.length > 1 ? args[1] : "dashboard-drafts");
        Files.createDirectories(dir);
        DashboardServer server = start(port, dir);
        server.verbose = true;
        System.out.println("Stand-in dashboard on " + server.url() + ", drafts from " + dir.toAbsolutePath());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The bodies of the acknowledgements received, oldest first. */
    public synchronized List<String> acks() {
        return new ArrayList<>(acks);
    }

    /** The shop item icons each link request sent, oldest first. */
    public synchronized List<String> icons() {
        return new ArrayList<>(icons);
    }

    /** The events ("started", "heartbeat", "reloaded") received, oldest first. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    public void stop() {
        http.stop(0);
    }

    private interface Handler {
        JsonObject answer(JsonObject body) throws IOException;
    }

    private void handle(HttpExchange exchange, boolean needsToken, Handler handler) throws IOException {
        int status = 200;
        JsonObject answer;
        synchronized (this) {
            if (verbose) System.out.println("[dashboard] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (needsToken && (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", "")))) {
                status = 401;
                answer = message("Unknown link token.");
            } else {
                try {
                    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    answer = handler.answer(text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject());
                } catch (IOException | RuntimeException e) {
                    status = 400;
                    answer = message(e.toString());
                }
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject link(JsonObject body) {
        icons.add(String.valueOf(body.get("icons")));
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000)));
        answer.addProperty("token", token);
        return answer;
    }

    private JsonObject draft() throws IOException {
        JsonObject answer = new JsonObject();
        boolean changed = false;
        for (String[] part : PARTS) {
            Path file = draftsDir.resolve(part[1]);
            String stamp = pending(part[0], file);
            if (stamp == null) continue;
            String text = Files.readString(file);
            JsonObject entry = new JsonObject();
            entry.addProperty("updatedAt", stamp);
            entry.add("draft", part[1].endsWith(".toml") ? new JsonPrimitive(text) : JsonParser.parseString(text));
            answer.add(part[0], entry);
            changed = true;
        }
        Path addonsDir = draftsDir.resolve("addons");
        if (Files.isDirectory(addonsDir)) {
            JsonObject addons = new JsonObject();
            try (Stream<Path> files = Files.list(addonsDir)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".toml")).sorted().toList()) {
                    String id = file.getFileName().toString().replaceFirst("\\.toml$", "");
                    if (pending("addon:" + id, file) != null) addons.addProperty(id, Files.readString(file));
                }
            }
            if (addons.size() > 0) {
                answer.add("addons", addons);
                changed = true;
            }
        }
        answer.addProperty("changed", changed);
        answer.addProperty("message", changed ? "Dashboard draft ready." : "No dashboard changes to apply.");
        return answer;
    }

    private String pending(String key, Path file) throws IOException {
        if (!Files.isRegularFile(file)) return null;
        String stamp = Long.toString(Files.getLastModifiedTime(file).toMillis());
        return stamp.equals(acknowledged.get(key)) ? null : stamp;
    }

    private JsonObject ack(JsonObject body) throws IOException {
        acks.add(body.toString());
        if (verbose) System.out.println("[dashboard] ack " + body);
        for (String[] part : PARTS) {
            JsonElement stamp = body.get(part[0]);
            if (stamp != null && !stamp.isJsonNull()) acknowledged.put(part[0], stamp.getAsString());
        }
        JsonArray addons = body.has("addons") ? body.getAsJsonArray("addons") : new JsonArray();
        for (JsonElement id : addons) {
            String stamp = pending("addon:" + id.getAsString(), draftsDir.resolve("addons").resolve(id.getAsString() + ".toml"));
            if (stamp != null) acknowledged.put("addon:" + id.getAsString(), stamp);
        }
        return message("Acknowledged.");
    }

    private JsonObject heartbeat(JsonObject body) {
        events.add(body.has("event") ? body.get("event").getAsString() : "heartbeat");
        if (verbose) System.out.println("[dashboard] event " + body);
        return message("ok");
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }
}
