/*
 * Stand-in for the launcher's local bridge: the HTTP server on 127.0.0.1 that the agent relay and the
 * cosmetics code post to (-Despectral.bridge.url, env ESPECTRAL_BRIDGE_TOKEN). It checks each request's
 * bridge id, nonce and MAC, signs every reply with the proof header, hands queued agent commands to
 * /agent/poll (held open while idle), prints what arrives on /agent/result and /agent/state, answers
 * /visible with no players (printing the uuids asked about) and /cosmetics with an unpaid wardrobe (mvp
 * false, no flags), refusing a patch that breaks the catalog's rules with the bridge's error codes.
 *
 *   ESPECTRAL_BRIDGE_TOKEN=<secret> java -cp <stubs classes>:<gson> standin.bridge.BridgeStandIn <port> [file]
 *
 * Commands come from standard input and from the optional file, one a line: a JSON command
 * {"id","tool","args","timeout_ms"}, or "tool {args}" (an id is given), or "policy {json}".
 */
package standin.bridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BridgeStandIn {

    private static final HexFormat HEX = HexFormat.of();
    private static final long HOLD_MS = 25_000;

    private final HttpServer server;
    private final byte[] key;
    private final String id;
    private final PrintStream out;
    /** Queued poll items: commands, and {"policy":...} entries. */
    private final BlockingQueue<JsonObject> queue = new LinkedBlockingQueue<>();
    private final BlockingQueue<JsonObject> results = new LinkedBlockingQueue<>();
    private final BlockingQueue<JsonObject> states = new LinkedBlockingQueue<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<String, String> loadout = new LinkedHashMap<>();
    private boolean share;
    private boolean emotes;

    private BridgeStandIn(int port, String token, PrintStream out) throws IOException {
        this.key = token.getBytes(StandardCharsets.UTF_8);
        this.id = sha256(key).substring(0, 16);
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bridge-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a bridge on 127.0.0.1 (port 0 picks a free one), printing what arrives to {@code out}. */
    public static BridgeStandIn start(int port, String token, PrintStream out) throws IOException {
        return new BridgeStandIn(port, token, out);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues one line: a JSON command, "tool {args}", or "policy {json}". Returns the command id. */
    public String queue(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return null;
        if (line.startsWith("{")) {
            JsonObject command = JsonParser.parseString(line).getAsJsonObject();
            queue.add(command);
            return command.has("id") ? command.get("id").getAsString() : null;
        }
        String[] parts = line.split("\\s+", 2);
        JsonObject args = parts.length > 1 ? JsonParser.parseString(parts[1]).getAsJsonObject() : new JsonObject();
        JsonObject item = new JsonObject();
        if (parts[0].equals("policy")) {
            item.add("policy", args);
            queue.add(item);
            return null;
        }
        String commandId = "c" + nextId.getAndIncrement();
        item.addProperty("id", commandId);
        item.addProperty("tool", parts[0]);
        item.add("args", args);
        queue.add(item);
        return commandId;
    }

    /** The next result posted to /agent/result, or null after the timeout. */
    public JsonObject nextResult(long timeoutMs) throws InterruptedException {
        return results.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The next state posted to /agent/state, or null after the timeout. */
    public JsonObject nextState(long timeoutMs) throws InterruptedException {
        return states.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String nonce = ex.getRequestHeaders().getFirst("x-espectral-nonce");
        String path = ex.getRequestURI().getRawPath();
        String target = ex.getRequestURI().getRawQuery() == null ? path : path + "?" + ex.getRequestURI().getRawQuery();
        String mac = ex.getRequestHeaders().getFirst("x-espectral-bridge-mac");
        String want = hmac("req\n" + ex.getRequestMethod() + "\n" + target + "\n" + nonce + "\n" + sha256(body));
        if (!id.equals(ex.getRequestHeaders().getFirst("x-espectral-bridge-id")) || nonce == null
                || mac == null || !MessageDigest.isEqual(want.getBytes(StandardCharsets.UTF_8),
                        mac.trim().toLowerCase().getBytes(StandardCharsets.UTF_8))
                || !nonces.add(nonce)) {
            log("refused " + target + " (bad id, nonce or mac)");
            reply(ex, nonce, 401, error("BRIDGE_AUTH", "bad bridge id, nonce or mac"));
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            if (path.endsWith("/agent/poll")) {
                reply(ex, nonce, 200, poll());
            } else if (path.endsWith("/agent/result")) {
                log("result " + text);
                results.add(JsonParser.parseString(text).getAsJsonObject());
                reply(ex, nonce, 200, new JsonObject());
            } else if (path.endsWith("/agent/state")) {
                log("state " + text);
                states.add(JsonParser.parseString(text).getAsJsonObject());
                reply(ex, nonce, 200, new JsonObject());
            } else if (path.endsWith("/visible")) {
                log("visible " + text);
                JsonObject none = new JsonObject();
                none.add("players", new JsonArray());
                reply(ex, nonce, 200, none);
            } else if (path.endsWith("/cosmetics")) {
                log("cosmetics " + text);
                cosmetics(ex, nonce, JsonParser.parseString(text).getAsJsonObject());
            } else {
                reply(ex, nonce, 404, error("NOT_FOUND", "no such bridge path " + path));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            reply(ex, nonce, 503, error("BRIDGE_STOPPING", "interrupted"));
        } catch (RuntimeException e) {
            reply(ex, nonce, 400, error("BAD_REQUEST", String.valueOf(e.getMessage())));
        }
    }

    /** Holds the poll until something is queued (or the hold ends), then hands over all of it. */
    private JsonObject poll() throws InterruptedException {
        JsonObject reply = new JsonObject();
        JsonArray commands = new JsonArray();
        JsonObject first = queue.poll(HOLD_MS, TimeUnit.MILLISECONDS);
        for (JsonObject item = first; item != null; item = queue.poll()) {
            if (item.has("policy") && !item.has("tool")) reply.add("policy", item.get("policy"));
            else commands.add(item);
        }
        reply.add("commands", commands);
        if (first != null) log("poll -> " + reply);
        return reply;
    }

    /** The wardrobe of an unpaid account: every catalog item listed, those that need a flag refused. */
    private synchronized void cosmetics(HttpExchange ex, String nonce, JsonObject request) throws IOException {
        Map<String, JsonObject> items = catalogItems();
        JsonElement asked = request.get("patch");
        String bad = asked == null ? null : asked.isJsonObject() ? badPatch(asked.getAsJsonObject()) : "not an object";
        if (bad != null) {
            reply(ex, nonce, 400, error("BAD_PATCH", bad));
            return;
        }
        JsonObject patch = asked == null ? null : asked.getAsJsonObject();
        if (patch != null) {
            if (patch.has("loadout")) {
                Map<String, String> next = new LinkedHashMap<>(loadout);
                java.util.List<String> slotNames = catalogSlots();
                for (Map.Entry<String, JsonElement> e : patch.getAsJsonObject("loadout").entrySet()) {
                    if (!slotNames.contains(e.getKey())) {
                        reply(ex, nonce, 400, error("BAD_LOADOUT", "no slot " + e.getKey()));
                        return;
                    }
                    if (e.getValue().isJsonNull()) {
                        next.remove(e.getKey());
                        continue;
                    }
                    next.put(e.getKey(), e.getValue().getAsString());
                    JsonObject item = items.get(e.getValue().getAsString());
                    if (item == null) {
                        reply(ex, nonce, 400, error("UNKNOWN_COSMETIC", e.getValue().getAsString()));
                        return;
                    }
                    if (!e.getKey().equals(item.get("slot").getAsString())) {
                        reply(ex, nonce, 400, error("WRONG_SLOT", e.getValue().getAsString()));
                        return;
                    }
                    if (item.has("requires")) {
                        reply(ex, nonce, 403, error("FLAG_REQUIRED", item.get("requires").getAsString()));
                        return;
                    }
                }
                String conflict = exclusiveConflict(next);
                if (conflict != null) {
                    reply(ex, nonce, 409, error("EXCLUSIVE_CONFLICT", conflict));
                    return;
                }
                loadout.clear();
                loadout.putAll(next);
            }
            if (patch.has("share")) share = patch.get("share").getAsBoolean();
            if (patch.has("emotes")) emotes = patch.get("emotes").getAsBoolean();
        }
        JsonObject view = new JsonObject();
        JsonArray slots = new JsonArray();
        for (String slot : catalogSlots()) {
            JsonObject s = new JsonObject();
            s.addProperty("slot", slot);
            JsonArray list = new JsonArray();
            for (JsonObject item : items.values()) {
                if (!slot.equals(item.get("slot").getAsString())) continue;
                JsonObject i = new JsonObject();
                i.add("id", item.get("id"));
                if (item.has("requires")) i.add("requires", item.get("requires"));
                if (item.has("name")) i.add("name", item.get("name"));
                list.add(i);
            }
            s.add("items", list);
            slots.add(s);
        }
        view.add("slots", slots);
        JsonObject worn = new JsonObject();
        loadout.forEach(worn::addProperty);
        view.add("loadout", worn);
        view.addProperty("share", share);
        view.addProperty("emotes", emotes);
        view.addProperty("mvp", false);
        view.add("flags", new JsonArray());
        reply(ex, nonce, 200, view);
    }

    /** What is wrong with a patch: a loadout that is not an object, a switch that is not a boolean; null when fine. */
    private static String badPatch(JsonObject patch) {
        if (patch.has("loadout") && !patch.get("loadout").isJsonObject()) return "loadout is not an object";
        for (String key : new String[] {"share", "emotes"}) {
            JsonElement v = patch.get(key);
            if (v != null && !(v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean())) return key + " is not a boolean";
        }
        return null;
    }

    /** The catalog's exclusivity rule the loadout breaks (an item in the rule's slot worn with one it blocks), or null. */
    private static String exclusiveConflict(Map<String, String> worn) {
        JsonObject catalog = catalog();
        if (!catalog.has("exclusive")) return null;
        for (JsonElement rule : catalog.getAsJsonArray("exclusive")) {
            JsonArray pair = rule.getAsJsonArray();
            String holder = worn.get(pair.get(0).getAsString());
            if (holder == null) continue;
            for (JsonElement blocked : pair.get(1).getAsJsonArray()) {
                if (worn.containsValue(blocked.getAsString())) return holder + " blocks " + blocked.getAsString();
            }
        }
        return null;
    }

    /** The mod's cosmetics catalog when it is on the class path, else none. */
    private static JsonObject catalog() {
        try (var in = BridgeStandIn.class.getClassLoader().getResourceAsStream("assets/espectral-menu/cosmetics-catalog.json")) {
            if (in == null) return new JsonObject();
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }

    private static java.util.List<String> catalogSlots() {
        JsonObject catalog = catalog();
        java.util.List<String> slots = new java.util.ArrayList<>();
        if (catalog.has("slots")) catalog.getAsJsonArray("slots").forEach(s -> slots.add(s.getAsString()));
        return slots;
    }

    private static Map<String, JsonObject> catalogItems() {
        JsonObject catalog = catalog();
        Map<String, JsonObject> items = new LinkedHashMap<>();
        if (catalog.has("items")) {
            for (JsonElement e : catalog.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                items.put(item.get("id").getAsString(), item);
            }
        }
        return items;
    }

    private static JsonObject error(String code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", err);
        return body;
    }

    /** Sends the reply with its proof over the request's nonce. */
    private void reply(HttpExchange ex, String nonce, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (nonce != null) ex.getResponseHeaders().set("x-espectral-proof", hmac("res\n" + nonce + "\n" + sha256(bytes)));
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(bytes);
        }
    }

    private void log(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    private String hmac(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return HEX.formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(byte[] data) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        String token = System.getenv("ESPECTRAL_BRIDGE_TOKEN");
        if (token == null || token.isEmpty() || args.length < 1) {
            System.err.println("usage: ESPECTRAL_BRIDGE_TOKEN=<secret> BridgeStandIn <port> [commands-file]");
            System.exit(2);
        }
        BridgeStandIn bridge = start(Integer.parseInt(args[0]), token, System.out);
        System.out.println("bridge stand-in on http://127.0.0.1:" + bridge.port());
        if (args.length > 1) {
            for (String line : Files.readAllLines(Path.of(args[1]))) bridge.queue(line);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                bridge.queue(line);
            } catch (RuntimeException e) {
                System.out.println("bridge: cannot read '" + line + "': " + e.getMessage());
            }
        }
        // The input ended: keep serving until the process is stopped.
        Thread.currentThread().join();
    }
}
