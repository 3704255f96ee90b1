/*
 * Holds the client settings as one in-memory JSON tree and mirrors it to a single file in the
 * config directory. Every setter changes the tree and saves at once. Every getter reads the tree
 * and falls back to a default when a value is missing or of the wrong kind. load replaces the tree
 * from disk and save writes it out. maybeReload compares the file's modification time with the
 * last one seen to decide whether to load again. All instance methods synchronise on the single
 * instance, so the tree is never read and changed at the same time.
 */
package es.belratix.menu;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.belratix.menu.media.MediaPlayer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The client's settings, kept as JSON in {@code <configDir>/espectral-menu.json}: the master switch
 * and one bucket per feature (its {@code enabled} flag plus the feature's own values), the HUD theme,
 * the background pack, reduced motion, the cosmetics toggles and slot mask, the Ruta routes and the
 * macros.
 *
 * <p>Screens call {@link #load()} on every rebuild and {@link #save()} only on close, so every
 * mutator writes through. {@link #maybeReload()} picks up edits made to the file by hand.
 */
public final class ClientConfig {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "espectral-menu.json";

    /** Most macros kept; SuiteMacrosScreen shows the same number. */
    public static final int MAX_MACROS = 32;

    /** Cosmetic slots and their bit in the slot mask; all shown is 0b10111 = 23. */
    private static final String[] SLOTS = {"espalda", "cuello", "cabeza", null, "elitros"};
    /**
     * 1 + 2 + 4 + 16 = 23; bit 3 is left out, so masking a stored value with this clears it.
     */
    public static final int ALL_SLOTS = 23;

    private static final ClientConfig INSTANCE = new ClientConfig();

    private JsonObject root = new JsonObject();
    /**
     * Long.MIN_VALUE stands for "no file seen"; maybeReload gives a missing file the same value,
     * so an absent file that was never seen does not trigger a load.
     */
    private long knownModified = Long.MIN_VALUE;
    /**
     * Resolved on first use through file() and then reused.
     */
    private Path file;

    private ClientConfig() {}

    public static ClientConfig getInstance() {
        return INSTANCE;
    }

    private synchronized Path file() {
        if (file == null) file = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        return file;
    }

    // ---- persistence --------------------------------------------------------------------

    /** Reads the file; a missing file is written with the defaults, a broken one keeps the settings in memory. */
    public synchronized void load() {
        Path f = file();
        // A missing file, or a directory at that path, resets the tree to empty and writes it out;
        // the file then holds an empty object, and every default comes from the getters.
        if (!Files.isRegularFile(f)) {
            root = new JsonObject();
            save();
            return;
        }
        try {
            // Recorded before parsing, so a file that fails to parse is not reread every tick; the
            // previous tree stays in memory until the file changes again.
            knownModified = Files.getLastModifiedTime(f).toMillis();
            JsonElement parsed = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
            // Valid JSON that is not an object, such as an array, gives an empty tree.
            root = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (IOException | RuntimeException e) {
            // The RuntimeException branch catches Gson parse errors; the in-memory settings are
            // kept.
            LOGGER.warn("[espectral] config: could not read {}: {}", f, e.toString());
        }
    }

    /** Writes the settings. */
    public synchronized void save() {
        Path f = file();
        try {
            Files.writeString(f, GSON.toJson(root), StandardCharsets.UTF_8);
            // Taking the time after our own write keeps maybeReload from reloading what was just
            // saved.
            knownModified = Files.getLastModifiedTime(f).toMillis();
        } catch (IOException e) {
            LOGGER.warn("[espectral] config: could not write {}: {}", f, e.toString());
        }
    }

    /** Reloads when the file changed since it was last read or written (called every tick). */
    public synchronized void maybeReload() {
        Path f = file();
        try {
            // If the file is deleted after being seen, modified becomes Long.MIN_VALUE and differs
            // from the stored time, so load runs, finds no file and writes an empty tree: deleting
            // the file resets every setting.
            long modified = Files.isRegularFile(f) ? Files.getLastModifiedTime(f).toMillis() : Long.MIN_VALUE;
            if (modified != knownModified) load();
        } catch (IOException e) {
            // the next tick tries again
        }
    }

    // ---- features ------------------------------------------------------------------------

    private JsonObject object(JsonObject parent, String key) {
        JsonElement e = parent.get(key);
        // A missing key or a non-object value is replaced by a new empty object attached to the
        // parent, so setters can chain calls such as object(object(root, "features"), id) and
        // build any missing level.
        if (e == null || !e.isJsonObject()) {
            JsonObject o = new JsonObject();
            parent.add(key, o);
            return o;
        }
        return e.getAsJsonObject();
    }

    private static boolean bool(JsonObject o, String key, boolean dflt) {
        JsonElement e = o == null ? null : o.get(key);
        // A null object, a missing key or a non-primitive value (object, array, JSON null) gives
        // the default.
        if (e == null || !e.isJsonPrimitive()) return dflt;
        try {
            return e.getAsBoolean();
        } catch (RuntimeException ex) {
            return dflt;
        }
    }

    private static String string(JsonObject o, String key, String dflt) {
        JsonElement e = o == null ? null : o.get(key);
        // Any primitive comes back in its string form, so a stored number or boolean is returned
        // as text; anything else gives the default.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : dflt;
    }

    /** The master switch of the suite. */
    public synchronized boolean isSuiteEnabled() {
        // Defaults to on, so an empty file leaves the suite enabled.
        return bool(root, "suiteEnabled", true);
    }

    public synchronized void setSuiteEnabled(boolean enabled) {
        root.addProperty("suiteEnabled", enabled);
        save();
    }

    /** The feature's own switch, whatever the master switch says. */
    public synchronized boolean isFeatureEnabledRaw(String id) {
        JsonElement e = root.has("features") ? root.getAsJsonObject("features").get(id) : null;
        // A missing bucket, a non-object bucket or a missing flag all read as off, so every
        // feature starts disabled until it is set.
        return e != null && e.isJsonObject() && bool(e.getAsJsonObject(), "enabled", false);
    }

    /** Whether the feature acts: the master switch and its own switch are both on. */
    public synchronized boolean isFeatureEnabled(String id) {
        // Turning the master switch off stops every feature without touching their stored flags.
        return isSuiteEnabled() && isFeatureEnabledRaw(id);
    }

    public synchronized void setFeatureEnabled(String id, boolean enabled) {
        // Creates "features" and the feature's bucket when missing, then saves at once.
        object(object(root, "features"), id).addProperty("enabled", enabled);
        save();
    }

    /** The feature's bucket as stored (a copy), or null when it has none. */
    public synchronized JsonObject featureRaw(String featureId) {
        JsonElement e = root.has("features") ? root.getAsJsonObject("features").get(featureId) : null;
        // deepCopy, so a caller changing the returned object does not change the stored tree;
        // changes go through the setters.
        return e != null && e.isJsonObject() ? e.getAsJsonObject().deepCopy() : null;
    }

    public synchronized void setFeatureFlag(String featureId, String key, boolean value) {
        // The three overloads store a boolean, a number or a string under the key; a later call
        // with the same key replaces the value, whatever its earlier type.
        object(object(root, "features"), featureId).addProperty(key, value);
        save();
    }

    public synchronized void setFeatureFlag(String featureId, String key, double value) {
        object(object(root, "features"), featureId).addProperty(key, value);
        save();
    }

    public synchronized void setFeatureFlag(String featureId, String key, String value) {
        object(object(root, "features"), featureId).addProperty(key, value);
        save();
    }

    // ---- look ----------------------------------------------------------------------------

    /** The HUD palette id (lower-case {@link HudTheme} name). */
    public synchronized String hudTheme() {
        // Not checked against HudTheme here; an unknown id passes through unchanged.
        return string(root, "hudTheme", "cristal");
    }

    /** The menu background: a PNG path, a pack directory or a pack id; empty for none. */
    public synchronized String backgroundPack() {
        return string(root, "backgroundPack", "");
    }

    public synchronized boolean reducedMotion() {
        // Off unless stored as true.
        return bool(root, "reducedMotion", false);
    }

    // ---- cosmetics -----------------------------------------------------------------------

    /** The local cosmetics toggles: own look, others' looks, emotes, physics and the shown slots. */
    public static final class CosmeticsState {
        public final boolean own;
        public final boolean others;
        public final boolean emotes;
        public final boolean physics;
        /**
         * Already masked by cosmeticsState, so only bits 0, 1, 2 and 4 can be set.
         */
        public final int slotMask;

        CosmeticsState(boolean own, boolean others, boolean emotes, boolean physics, int slotMask) {
            this.own = own;
            this.others = others;
            this.emotes = emotes;
            this.physics = physics;
            this.slotMask = slotMask;
        }

        /** Whether the slot's bit is set; an unknown slot is never shown. */
        public boolean slotVisible(String slot) {
            int bit = slotBit(slot);
            // "elitros" is bit 4, and 16 & 23 is non-zero, so it shows by default; an unknown name
            // gives -1 and returns false before any shift.
            return bit >= 0 && (slotMask & (1 << bit)) != 0;
        }
    }

    private static int slotBit(String slot) {
        for (int i = 0; i < SLOTS.length; i++) {
            // The null at index 3 is skipped, so no name, not even null, matches bit 3.
            if (SLOTS[i] != null && SLOTS[i].equals(slot)) return i;
        }
        return -1;
    }

    /** The toggle key of a slot's visibility. */
    public static String cosmeticsSlotKey(String slot) {
        // Builds the "slot." prefix that getCosmeticsState and setCosmeticsState strip with
        // substring(5).
        return "slot." + slot;
    }

    public synchronized CosmeticsState cosmeticsState() {
        // A missing or non-object "cosmetics" leaves c null; bool then gives every toggle its
        // default of true.
        JsonObject c = root.has("cosmetics") && root.get("cosmetics").isJsonObject() ? root.getAsJsonObject("cosmetics") : null;
        int mask = ALL_SLOTS;
        if (c != null && c.has("slotMask")) {
            try {
                // Stray bits are dropped by the AND: a stored 31 reads as 23, and a stored 8 reads
                // as 0, which hides every slot.
                mask = c.get("slotMask").getAsInt() & ALL_SLOTS;
            } catch (RuntimeException ignored) {
                // a broken mask shows every slot
            }
        }
        return new CosmeticsState(bool(c, "own", true), bool(c, "others", true), bool(c, "emotes", true),
                bool(c, "physics", true), mask);
    }

    /** A toggle by key: "own", "others", "emotes", "physics" or a slot key; unknown keys are off. */
    public synchronized boolean getCosmeticsState(String key) {
        CosmeticsState s = cosmeticsState();
        switch (key) {
            case "own": return s.own;
            case "others": return s.others;
            case "emotes": return s.emotes;
            case "physics": return s.physics;
            default:
                // "slot.cabeza" becomes "cabeza" and then bit 2; any other key, including an
                // unknown slot name, reads as false.
                return key.startsWith("slot.") && s.slotVisible(key.substring(5));
        }
    }

    public synchronized void setCosmeticsState(String key, boolean value) {
        JsonObject c = object(root, "cosmetics");
        switch (key) {
            // The four plain toggles are stored as booleans by their own key.
            case "own", "others", "emotes", "physics" -> c.addProperty(key, value);
            default -> {
                int bit = key.startsWith("slot.") ? slotBit(key.substring(5)) : -1;
                // An unknown key or slot name returns before save, so nothing is written.
                if (bit < 0) return;
                // Starts from the current, already masked value: hiding "cuello" from 23 stores 23
                // & ~2 = 21, and showing it again stores 21 | 2 = 23.
                int mask = cosmeticsState().slotMask;
                c.addProperty("slotMask", value ? mask | (1 << bit) : mask & ~(1 << bit));
            }
        }
        save();
    }

    // ---- Ruta ----------------------------------------------------------------------------

    private JsonArray routes() {
        // A missing or non-array value is replaced by a new empty array attached to the tree, so
        // even the read path leaves "rutaRoutes" as an array.
        JsonElement e = root.get("rutaRoutes");
        if (e == null || !e.isJsonArray()) {
            JsonArray a = new JsonArray();
            root.add("rutaRoutes", a);
            return a;
        }
        return e.getAsJsonArray();
    }

    /** Whether the server (by its normalised key) is routed through Ruta. */
    public synchronized boolean isRutaRouted(String serverKey) {
        for (JsonElement e : routes()) {
            // Exact string match on primitive entries only; the caller must pass the same
            // normalised key that was stored.
            if (e.isJsonPrimitive() && e.getAsString().equals(serverKey)) return true;
        }
        return false;
    }

    public synchronized void setRutaRouted(String serverKey, boolean routed) {
        // The set drops duplicates and non-primitive entries while keeping the stored order; a
        // newly routed key goes last.
        Set<String> keys = new LinkedHashSet<>();
        for (JsonElement e : routes()) {
            if (e.isJsonPrimitive()) keys.add(e.getAsString());
        }
        if (routed) keys.add(serverKey);
        else keys.remove(serverKey);
        JsonArray a = new JsonArray();
        keys.forEach(a::add);
        // The whole array is rebuilt and replaced, so any malformed entries are gone after any
        // change.
        root.add("rutaRoutes", a);
        save();
    }

    // ---- macros --------------------------------------------------------------------------

    /** One action of a macro: a chat line or a command. */
    public static final class MacroAction {
        public String type;
        public String text;

        public MacroAction(String type, String text) {
            this.type = type;
            this.text = text;
        }
    }

    /** A macro: a name, the key that fires it and its actions. */
    public static final class MacroConfig {
        public String id;
        public String name;
        public String keybind;
        /**
         * Starts empty; getMacros also replaces a null list decoded from JSON.
         */
        public List<MacroAction> actions = new ArrayList<>();
    }

    /** The macros, in their stored order (copies: edit them through {@link #putMacro}). */
    public synchronized List<MacroConfig> getMacros() {
        List<MacroConfig> out = new ArrayList<>();
        JsonElement e = root.get("macros");
        if (e == null || !e.isJsonArray()) return out;
        for (JsonElement m : e.getAsJsonArray()) {
            if (!m.isJsonObject()) continue;
            // Each entry is decoded fresh by Gson, so the returned objects are independent of the
            // tree and editing them changes nothing stored.
            MacroConfig c = GSON.fromJson(m, MacroConfig.class);
            // Entries without an id are skipped here, so the next putMacros, which writes this
            // filtered list back, drops them from the file.
            if (c.id == null) continue;
            if (c.actions == null) c.actions = new ArrayList<>();
            out.add(c);
        }
        return out;
    }

    private void putMacros(List<MacroConfig> macros) {
        // Serialises the whole list back over the "macros" array, then saves.
        root.add("macros", GSON.toJsonTree(macros));
        save();
    }

    /** A fresh id from the name: its lower-case letters and digits, then a number when taken. */
    public synchronized String newMacroId(String name) {
        Set<String> taken = new LinkedHashSet<>();
        // Ids are taken from getMacros, so an id on an entry that getMacros skips does not count
        // as taken.
        for (MacroConfig m : getMacros()) taken.add(m.id);
        return uniqueId(name, "macro", taken);
    }

    private static String uniqueId(String name, String fallback, Set<String> taken) {
        // "My Macro!" becomes "my macro!", then "my-macro-", then "my-macro"; non-ASCII letters
        // count as separators, since only a-z and 0-9 survive.
        String base = name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        // A name with no letters or digits, or a null name, falls back to the given word.
        if (base.isEmpty()) base = fallback;
        String id = base;
        // Tries base, then base-2, base-3 and so on until one is free: with "macro" and "macro-2"
        // taken, the result is "macro-3".
        for (int n = 2; taken.contains(id); n++) id = base + "-" + n;
        return id;
    }

    /**
     * Adds or replaces the macro with this id, with one action of the type ("command" or "chat").
     * A new macro is refused (false) when {@link #MAX_MACROS} exist.
     */
    public synchronized boolean putMacro(String id, String name, String keybind, String type, String text) {
        List<MacroConfig> macros = getMacros();
        MacroConfig m = null;
        for (MacroConfig c : macros) {
            // The loop does not stop early, so if ids repeat, the last match is the one updated.
            if (c.id.equals(id)) m = c;
        }
        if (m == null) {
            // The limit applies only to a new id; replacing an existing macro always succeeds.
            if (macros.size() >= MAX_MACROS) return false;
            m = new MacroConfig();
            m.id = id;
            macros.add(m);
        }
        m.name = name;
        m.keybind = keybind;
        // Any earlier actions are replaced by this single one.
        m.actions = new ArrayList<>(Collections.singletonList(new MacroAction(type, text)));
        putMacros(macros);
        return true;
    }

    public synchronized void removeMacro(String id) {
        List<MacroConfig> macros = getMacros();
        // Saves only when at least one macro was removed.
        if (macros.removeIf(m -> m.id.equals(id))) putMacros(macros);
    }

    // ---- HUD layout ----------------------------------------------------------------------

    /** A HUD overlay's stored place {x, y}, as fractions of the room around it; null when it has none. */
    public synchronized double[] hudPos(String id) {
        JsonElement layout = root.get("hudLayout");
        JsonElement e = layout != null && layout.isJsonObject() ? layout.getAsJsonObject().get(id) : null;
        // Only a two-element array counts as a stored place; anything else gives null.
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != 2) return null;
        try {
            double x = e.getAsJsonArray().get(0).getAsDouble();
            double y = e.getAsJsonArray().get(1).getAsDouble();
            // NaN and infinities count as no place, and an element Gson cannot read as a number
            // throws and gives null too.
            return Double.isFinite(x) && Double.isFinite(y) ? new double[] {x, y} : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    public synchronized void setHudPos(String id, double x, double y) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        // Replaces any earlier place for the overlay, creating "hudLayout" when missing.
        object(root, "hudLayout").add(id, a);
        save();
    }

    public synchronized void removeHudPos(String id) {
        // Creates an empty "hudLayout" when missing and saves even if the overlay had no stored
        // place.
        object(root, "hudLayout").remove(id);
        save();
    }

    public synchronized void clearHudPos() {
        // Removing the whole key returns every overlay to having no stored place.
        root.remove("hudLayout");
        save();
    }

    // ---- media playlists -------------------------------------------------------------------

    /** The feature's playlists, in order. */
    public synchronized List<MediaPlayer.Playlist> getPlaylists(String featureId) {
        List<MediaPlayer.Playlist> out = new ArrayList<>();
        // Reads from a deep copy of the bucket, so nothing here changes the tree.
        JsonObject bucket = featureRaw(featureId);
        JsonElement e = bucket == null ? null : bucket.get("playlists");
        if (e == null || !e.isJsonArray()) return out;
        for (JsonElement p : e.getAsJsonArray()) {
            if (!p.isJsonObject()) continue;
            JsonObject o = p.getAsJsonObject();
            String id = string(o, "id", null);
            // Entries without an id are skipped; a missing name falls back to the id.
            if (id == null) continue;
            List<String> tracks = new ArrayList<>();
            if (o.has("tracks") && o.get("tracks").isJsonArray()) {
                for (JsonElement t : o.getAsJsonArray("tracks")) {
                    // Non-primitive tracks are skipped; the result list is made unmodifiable
                    // below.
                    if (t.isJsonPrimitive()) tracks.add(t.getAsString());
                }
            }
            out.add(new MediaPlayer.Playlist(id, string(o, "name", id), Collections.unmodifiableList(tracks)));
        }
        return out;
    }

    /** Stores the playlists. */
    public synchronized void setPlaylists(String featureId, List<MediaPlayer.Playlist> playlists) {
        // The stored list is rebuilt from the given playlists in their order.
        JsonArray a = new JsonArray();
        for (MediaPlayer.Playlist p : playlists) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id());
            o.addProperty("name", p.name());
            JsonArray tracks = new JsonArray();
            p.tracks().forEach(tracks::add);
            o.add("tracks", tracks);
            a.add(o);
        }
        // Replaces only the feature's "playlists" array; the rest of the bucket is kept.
        object(object(root, "features"), featureId).add("playlists", a);
        save();
    }

    /** A fresh playlist id from the name. */
    public synchronized String newPlaylistId(String name) {
        Set<String> taken = new LinkedHashSet<>();
        // Gathers ids from every feature's playlists, so the new id is unique across all features,
        // not just one.
        JsonObject features = object(root, "features");
        for (String featureId : features.keySet()) {
            for (MediaPlayer.Playlist p : getPlaylists(featureId)) taken.add(p.id());
        }
        return uniqueId(name, "playlist", taken);
    }
}
