/*
 * Keeps a client-side copy of the player's cosmetics in step with a bridge over HTTP. requestLoad
 * and requestPatch queue operations, and one daemon worker, started on first use, posts each to
 * the bridge's /cosmetics path. It publishes the outcome through volatile static fields: a fresh
 * immutable Wardrobe on success, or an error code and translation key when a request is refused.
 * busy() stays true while queued or running operations remain, and serial() rises after each one
 * finishes, so a screen can poll both to know when to redraw. Nothing is sent unless configured()
 * finds both the URL property and a token.
 */
package es.belratix.menu.cosmetics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.belratix.menu.BridgeAuth;
import es.belratix.menu.BridgeHttp;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class WardrobeBridge {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    private static final int TIMEOUT_MS = 5000;

    /**
     * One selectable cosmetic from the bridge; requires is null unless the response gives it as a
     * string, and es or en is null when that language is missing from the name object.
     */
    public static final class Item {
        private final String id;
        private final String requires;
        private final String es;
        private final String en;

        public Item(String id, String requires, String es, String en) {
            this.id = id;
            this.requires = requires;
            this.es = es;
            this.en = en;
        }

        public String id() { return id; }

        public String requires() { return requires; }

        public String es() { return es; }

        public String en() { return en; }
    }

    public static final class Slot {
        private final String id;
        private final List<Item> items;

        public Slot(String id, List<Item> items) {
            this.id = id;
            this.items = items;
        }

        public String id() { return id; }

        public List<Item> items() { return items; }
    }

    /**
     * Snapshot built by applyView, which wraps every collection as unmodifiable; loadout maps a
     * slot id to the worn item id with empty values already removed, and mvp comes from its own
     * top-level boolean, apart from flags.
     */
    public static final class Wardrobe {
        private final List<Slot> slots;
        private final Map<String, String> loadout;
        private final boolean share;
        private final boolean emotes;
        private final boolean mvp;
        private final Set<String> flags;

        public Wardrobe(List<Slot> slots, Map<String, String> loadout,
                        boolean share, boolean emotes, boolean mvp,
                        Set<String> flags) {
            this.slots = slots;
            this.loadout = loadout;
            this.share = share;
            this.emotes = emotes;
            this.mvp = mvp;
            this.flags = flags;
        }

        public List<Slot> slots() { return slots; }

        public Map<String, String> loadout() { return loadout; }

        public boolean share() { return share; }

        public boolean emotes() { return emotes; }

        public boolean mvp() { return mvp; }

        public Set<String> flags() { return flags; }
    }

    /**
     * A queued request; a null patch means a plain load, sent as an empty JSON body.
     */
    private static final class Op {
        final JsonObject patch;

        Op(JsonObject patch) {
            this.patch = patch;
        }
    }

    private WardrobeBridge() {
    }

    /**
     * Called on every submit, so setting the property or token later enables the bridge for
     * subsequent requests.
     */
    public static boolean configured() {
        String url = System.getProperty("espectral.bridge.url");
        return url != null && !url.isEmpty() && BridgeAuth.tokenFromEnv() != null;
    }

    /**
     * Written by the worker and read from any thread; stays null until the first successful
     * response, then keeps the last good snapshot through later errors.
     */
    private static volatile Wardrobe wardrobe;
    /**
     * Written only by the worker in loop(), once per finished operation.
     */
    private static volatile int serial;
    private static volatile String errorKey;
    private static volatile String errorCode;
    private static final AtomicInteger INFLIGHT = new AtomicInteger();
    private static final LinkedBlockingQueue<Op> QUEUE = new LinkedBlockingQueue<>();
    private static volatile boolean started;

    /**
     * False until a response arrives; cleared again when the bridge is unconfigured, gives no
     * response or answers with an auth or version code.
     */
    private static volatile boolean reachable;

    public static Wardrobe wardrobe() { return wardrobe; }

    public static int serial() { return serial; }

    public static boolean busy() { return INFLIGHT.get() > 0; }

    public static boolean reachable() { return reachable; }

    public static String errorKey() { return errorKey; }

    public static String errorCode() { return errorCode; }

    public static void requestLoad() {
        submit(new Op(null));
    }

    /**
     * Null or empty patches are dropped without touching any state. The patch is deep-copied by
     * serializing and reparsing it, so later changes the caller makes to its own object cannot
     * alter what the worker sends.
     */
    public static void requestPatch(JsonObject patch) {
        if (patch == null || patch.entrySet().isEmpty()) {
            return;
        }
        JsonObject copy = new JsonParser().parse(patch.toString()).getAsJsonObject();
        submit(new Op(copy));
    }

    /**
     * INFLIGHT rises before the offer, so busy() is already true by the time the worker could take
     * the op, and each worker decrement has a matching increment. The default-capacity queue
     * refuses an offer only once it holds Integer.MAX_VALUE ops, and then the count is undone.
     */
    private static void submit(Op op) {
        if (!configured()) {
            markUnreachable();
            return;
        }
        ensureStarted();
        INFLIGHT.incrementAndGet();
        if (!QUEUE.offer(op)) {
            INFLIGHT.decrementAndGet();
            markUnreachable();
        }
    }

    /**
     * Synchronized so concurrent first submits start a single worker; started never resets. The
     * daemon flag keeps this thread from holding the JVM open.
     */
    private static synchronized void ensureStarted() {
        if (started) {
            return;
        }
        started = true;
        Thread worker = new Thread(WardrobeBridge::loop, "espectral-wardrobe");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Reads the URL and token once, so later changes do not reach a running worker. Ops run
     * strictly one at a time, in queue order.
     */
    private static void loop() {
        String base = System.getProperty("espectral.bridge.url");
        String token = BridgeAuth.tokenFromEnv();
        if (base == null || base.isEmpty() || token == null) {
            markUnreachable();
            return;
        }
        BridgeAuth auth = new BridgeAuth(token);
        while (true) {
            Op op;
            try {
                op = QUEUE.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            try {
                exchange(base, auth, op);
            } catch (Exception e) {
                LOGGER.debug("wardrobe bridge exchange failed: {}", e.toString());
                markUnreachable();
            } finally {
                // Runs for every op whatever the outcome, so busy() drops and serial() advances
                // even after a failure.
                INFLIGHT.decrementAndGet();
                serial++;
            }
        }
    }

    /**
     * Sends {} for a load or {"patch": ...} for a patch. Any non-null response sets reachable
     * first; a 200 replaces the wardrobe, while other statuses record the error and leave the
     * previous wardrobe in place. For example, a non-200 body of {"error":{"code":"WRONG_SLOT"}}
     * sets errorCode to WRONG_SLOT and errorKey to espectral.cosmetics.err.invalid.
     */
    private static void exchange(String base, BridgeAuth auth, Op op) throws Exception {
        JsonObject body = new JsonObject();
        if (op.patch != null) {
            body.add("patch", op.patch);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        BridgeHttp.Response resp =
                BridgeHttp.postSigned(base + "/cosmetics", auth, bytes, TIMEOUT_MS, TIMEOUT_MS);
        if (resp == null) {
            markUnreachable();
            return;
        }
        String text = new String(resp.body, StandardCharsets.UTF_8);
        reachable = true;
        if (resp.status == 200) {
            applyView(text);
            return;
        }
        String code = errorCodeOf(text);
        // These two codes are treated as an unreachable bridge rather than a cosmetics error, so
        // no error key is set.
        if ("BRIDGE_AUTH".equals(code) || "BRIDGE_OUTDATED".equals(code)) {
            markUnreachable();
            return;
        }
        errorCode = code;
        errorKey = errorKeyOf(code);
    }

    /**
     * Builds a whole new snapshot and assigns it in one write, so readers see the old wardrobe or
     * the new one, never a mix. Slots without a string slot id and items without a string id are
     * skipped. Any exception, such as a root that is not an object, keeps the old snapshot and
     * marks the bridge unreachable.
     */
    private static void applyView(String text) {
        try {
            JsonObject root = new JsonParser().parse(text).getAsJsonObject();

            List<Slot> slots = new ArrayList<>();
            JsonElement slotsEl = root.get("slots");
            if (slotsEl != null && slotsEl.isJsonArray()) {
                for (JsonElement el : slotsEl.getAsJsonArray()) {
                    if (!el.isJsonObject()) {
                        continue;
                    }
                    JsonObject s = el.getAsJsonObject();
                    String id = str(s, "slot");
                    if (id == null) {
                        continue;
                    }
                    List<Item> items = new ArrayList<>();
                    JsonElement itemsEl = s.get("items");
                    if (itemsEl != null && itemsEl.isJsonArray()) {
                        for (JsonElement ie : itemsEl.getAsJsonArray()) {
                            if (!ie.isJsonObject()) {
                                continue;
                            }
                            JsonObject io = ie.getAsJsonObject();
                            String itemId = str(io, "id");
                            if (itemId == null) {
                                continue;
                            }
                            // Name values may be any primitive read with getAsString, so a numeric
                            // name becomes its text; only the es and en entries are used.
                            Map<String, String> names = new LinkedHashMap<>();
                            JsonElement nameEl = io.get("name");
                            if (nameEl != null && nameEl.isJsonObject()) {
                                for (Map.Entry<String, JsonElement> e
                                        : nameEl.getAsJsonObject().entrySet()) {
                                    if (e.getValue().isJsonPrimitive()) {
                                        names.put(e.getKey(), e.getValue().getAsString());
                                    }
                                }
                            }
                            items.add(new Item(itemId, str(io, "requires"),
                                    names.get("es"), names.get("en")));
                        }
                    }
                    slots.add(new Slot(id, Collections.unmodifiableList(items)));
                }
            }

            Map<String, String> loadout = new LinkedHashMap<>();
            JsonElement loadoutEl = root.get("loadout");
            if (loadoutEl != null && loadoutEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e
                        : loadoutEl.getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    // Empty strings are dropped, so a slot given as "" is absent from the map,
                    // just like a slot with nothing worn.
                    if (v != null && v.isJsonPrimitive()
                            && v.getAsJsonPrimitive().isString()
                            && !v.getAsString().isEmpty()) {
                        loadout.put(e.getKey(), v.getAsString());
                    }
                }
            }

            Set<String> flags = new LinkedHashSet<>();
            JsonElement flagsEl = root.get("flags");
            if (flagsEl != null && flagsEl.isJsonArray()) {
                for (JsonElement f : flagsEl.getAsJsonArray()) {
                    // Unlike GrantVerifier, flags here are kept as given, with no lowercasing or
                    // filtering, and numbers or booleans become their string form.
                    if (f.isJsonPrimitive()) {
                        flags.add(f.getAsString());
                    }
                }
            }

            boolean mvp = bool(root, "mvp");
            wardrobe = new Wardrobe(Collections.unmodifiableList(slots),
                    Collections.unmodifiableMap(loadout), bool(root, "share"),
                    bool(root, "emotes"), mvp, Collections.unmodifiableSet(flags));
            errorKey = null;
            errorCode = null;
            reachable = true;
        } catch (Exception e) {
            LOGGER.debug("wardrobe view parse failed: {}", e.getMessage());
            markUnreachable();
        }
    }

    /**
     * Clears the error fields along with reachability so a stale cosmetics error is not shown; the
     * last wardrobe is kept.
     */
    private static void markUnreachable() {
        reachable = false;
        errorCode = null;
        errorKey = null;
    }

    /**
     * Maps a bridge error code to a translation key; null and unrecognized codes give the generic
     * key, and four validation codes share the invalid key.
     */
    public static String errorKeyOf(String code) {
        if (code == null) {
            return "espectral.cosmetics.err.generic";
        }
        switch (code) {
            case "FLAG_REQUIRED":       return "espectral.cosmetics.err.mvp";
            case "EXCLUSIVE_CONFLICT":  return "espectral.cosmetics.err.exclusive";
            case "UNKNOWN_COSMETIC":
            case "WRONG_SLOT":
            case "BAD_LOADOUT":
            case "BAD_PATCH":           return "espectral.cosmetics.err.invalid";
            case "BRIDGE_NO_ACCOUNT":   return "espectral.cosmetics.err.noaccount";
            default:                    return "espectral.cosmetics.err.generic";
        }
    }

    /**
     * Reads the string at error.code; a body that is not a JSON object or lacks that path gives
     * null, which errorKeyOf turns into the generic key.
     */
    private static String errorCodeOf(String text) {
        try {
            JsonObject root = new JsonParser().parse(text).getAsJsonObject();
            JsonElement err = root.get("error");
            if (err == null || !err.isJsonObject()) {
                return null;
            }
            return str(err.getAsJsonObject(), "code");
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            return null;
        }
        return el.getAsString();
    }

    /**
     * True only for a JSON boolean true; a missing key, the string "true" or the number 1 all read
     * as false.
     */
    private static boolean bool(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean()
                && el.getAsBoolean();
    }
}
