package es.belratix.menu.ruta;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The grant cache on disk: {@code espectral-cosmetics.json} in the config
 * dir. The file is re-read whenever its modification time changes, and a
 * missing file clears the cached grant.
 */
public final class RutaGrants {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    static final String FILE = "espectral-cosmetics.json";

    private static volatile File configDir;
    /** Raw compact JWS from the file. */
    private static volatile String cachedJws;
    private static volatile RutaGrant cachedGrant;
    private static volatile long lastStamp = -1;
    private static volatile boolean missing;

    private RutaGrants() {}

    public static void setConfigDir(File dir) {
        configDir = dir;
        // Resetting both fields makes the next refresh re-read, even if the new dir's file has the
        // same modification time.
        synchronized (RutaGrants.class) {
            lastStamp = -1;
            missing = false;
        }
    }

    /** null until a config dir has been set. */
    public static Path file() {
        File dir = configDir;
        return dir == null ? null : new File(dir, FILE).toPath();
    }

    public static RutaGrant cached() {
        return cachedGrant;
    }

    /** Verbatim compact JWS, or null when there is none. */
    public static String cachedJws() {
        return cachedJws;
    }

    /** Re-reads the file when it changed: a no-op otherwise. */
    public static synchronized void refresh() {
        Path path = file();
        if (path == null) return;
        long stamp;
        try {
            // A modification time that cannot be read counts as a missing file and clears the
            // cache.
            stamp = Files.exists(path) ? Files.getLastModifiedTime(path).toMillis() : -1;
        } catch (IOException unreadable) {
            stamp = -1;
        }
        // The first refresh with no file still clears, because missing starts false even though
        // lastStamp already equals -1.
        if (stamp == lastStamp && (stamp >= 0 || missing)) return; // unchanged
        // The stamp is stored before parsing, so an unreadable or malformed file is not retried
        // until it changes. The early returns below keep the previous grant.
        lastStamp = stamp;
        if (stamp < 0) {
            cachedJws = null;
            cachedGrant = null;
            missing = true;
            return;
        }
        missing = false;
        String jws;
        try {
            JsonElement parsed = new JsonParser().parse(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) return;
            JsonObject root = parsed.getAsJsonObject();
            // A file without a "grant" string clears the cache.
            if (!root.has("grant") || !root.get("grant").isJsonPrimitive()) {
                cachedJws = null;
                cachedGrant = null;
                return;
            }
            jws = root.get("grant").getAsString();
        } catch (IOException unreadable) {
            LOGGER.warn("[ruta] cannot read {}: {}", path, unreadable.toString());
            return;
        } catch (RuntimeException malformed) {
            LOGGER.warn("[ruta] malformed {}: {}", path, malformed.toString());
            return;
        }
        RutaGrant grant = RutaGrant.parse(jws);
        // An empty grant string is stored as a null JWS, while the grant keeps whatever parse
        // returned.
        cachedJws = jws == null || jws.isEmpty() ? null : jws;
        cachedGrant = grant;
    }

    /** The session account's uuid as 32 lowercase hex digits, or null. */
    public static String accountUuid32() {
        try {
            Minecraft mc = Minecraft.getMinecraft();
            if (mc == null || mc.getSession() == null) return null;
            UUID id = mc.getSession().getProfile() == null
                ? null : mc.getSession().getProfile().getId();
            if (id == null) {
                String raw = mc.getSession().getPlayerID();
                // This fallback only strips dashes and lowercases. It does not check that 32 hex
                // digits remain.
                return raw == null ? null : raw.replace("-", "").toLowerCase(Locale.ROOT);
            }
            return id.toString().replace("-", "").toLowerCase(Locale.ROOT);
        } catch (RuntimeException unavailable) {
            return null;
        }
    }
}
