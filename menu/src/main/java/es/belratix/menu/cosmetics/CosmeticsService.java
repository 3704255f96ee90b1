package es.belratix.menu.cosmetics;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.belratix.menu.BridgeAuth;
import es.belratix.menu.BridgeHttp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_640;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client-side cosmetics identity + peer-look service.
 *
 * <ol>
 *   <li><b>Own identity.</b> A background worker watches a JSON state file
 *       ({@code espectral-cosmetics.json} under the config dir) holding the uuid, grant JWS, share flag,
 *       look and emote flag; the grant is verified before it counts.</li>
 *   <li><b>Peer looks.</b> When a bridge URL and token are configured, the worker posts the uuids of
 *       the players in the tab list to the bridge and stores each returned player's grant (verified
 *       against the pinned key) and {@link Catalog}-filtered {@link Loadout}.</li>
 * </ol>
 */
public final class CosmeticsService {

  private static final Logger LOGGER = LogManager.getLogger("espectral-client");

  /** Hard cap on peer entries; the oldest (access-order) is evicted first. */
  private static final int MAX_PEERS = 256;

  private static final long TICK_MS = 2000L;

  /** Per-request connect+read timeout for the bridge. */
  private static final int HTTP_TIMEOUT_MS = 2000;

  /** An immutable own identity (uuid + verified grant + look). */
  public static final class Own {
    /** The uuid from the state file, or null when unknown. */
    private final UUID uuid;
    /** The verified grant for {@link #uuid}, or null when missing or rejected. */
    private final GrantVerifier.Grant grant;
    /** The raw grant JWS when it verified, or null when none. */
    private final String grantJws;
    /** True when the user opted in to showing the supporter badge. */
    private final boolean share;
    /** The user-owned look, already {@link Catalog#filter filtered} against {@link #grant}'s flags. */
    private final Loadout loadout;
    /** Animated emotes enabled for this own identity. */
    private final boolean emotes;

    /**
     * This sentinel is compared by identity in pollState. Its null uuid never matches a player.
     */
    static final Own EMPTY = new Own(null, null, null, false, Loadout.EMPTY, false);

    public Own(final UUID uuid, final GrantVerifier.Grant grant, final String grantJws,
        final boolean share, final Loadout loadout, final boolean emotes) {
      this.uuid = uuid; this.grant = grant; this.grantJws = grantJws;
      this.share = share; this.loadout = loadout; this.emotes = emotes;
    }

    public UUID uuid() { return this.uuid; }
    public GrantVerifier.Grant grant() { return this.grant; }
    public String grantJws() { return this.grantJws; }
    public boolean share() { return this.share; }
    public Loadout loadout() { return this.loadout; }
    public boolean emotes() { return this.emotes; }
  }

  /** A cached peer entry from the last bridge answer. */
  private static final class Peer {
    final boolean present;
    final GrantVerifier.Grant grant;
    final Loadout loadout;

    Peer(final boolean present, final GrantVerifier.Grant grant, final Loadout loadout) {
      this.present = present; this.grant = grant; this.loadout = loadout;
    }
  }

  private static volatile Own own = Own.EMPTY;

  /** subject -> peer entry, access-ordered and size-capped. */
  private static final Map<String, Peer> PEERS = Collections.synchronizedMap(
      new LinkedHashMap<String, Peer>(64, 0.75f, true) {
        // With access order on, get() also reorders entries, so reads mutate the map; every access
        // goes through the synchronized wrapper. Returning true once size passes MAX_PEERS evicts
        // the least recently used entry, so the 257th distinct subject pushes one out.
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Peer> eldest) {
          return size() > MAX_PEERS;
        }
      });

  /** Player uuids from the tab list, to be sent on the next bridge poll. */
  private static volatile Set<UUID> pending = Collections.emptySet();

  private static Thread worker;
  private static volatile boolean workerStarted;

  private CosmeticsService() {}

  /** Idempotent — boots the worker exactly once. */
  public static void ensureStarted() {
    ensureWorker();
  }

  // ---- Readers ------------------------------------------------------------------------------

  /** Own identity, or {@link Own#EMPTY} until the state file is read. */
  public static Own own() {
    return own;
  }

  /** A peer's verified grant, or null. Null-safe. */
  public static GrantVerifier.Grant peerGrant(final UUID uuid) {
    if (uuid == null) return null;
    Peer p = PEERS.get(GrantVerifier.subject(uuid));
    return p != null ? p.grant : null;
  }

  /** A peer's catalog-filtered loadout, or null. Null-safe. */
  public static Loadout peerLoadout(final UUID uuid) {
    if (uuid == null) return null;
    Peer p = PEERS.get(GrantVerifier.subject(uuid));
    return p != null ? p.loadout : null;
  }

  /** True when the peer was returned by the bridge in its last answer. */
  public static boolean peerPresent(final UUID uuid) {
    if (uuid == null) return false;
    Peer p = PEERS.get(GrantVerifier.subject(uuid));
    return p != null && p.present;
  }

  // ---- Tick hook (client thread) ------------------------------------------------------------

  /**
   * Called every client tick. Refreshes the set of uuids for the next bridge poll. Clears both the
   * pending set and the peer cache when not connected to a remote server.
   */
  public static void onClientTick(final class_310 client) {
    ensureWorker();
    boolean connected = client != null && client.method_1562() != null
        && client.field_1724 != null && !client.method_1496();
    if (!connected) {
      // Clearing on disconnect keeps peers from one session from showing in the next.
      if (!pending.isEmpty()) pending = Collections.emptySet();
      if (!PEERS.isEmpty()) PEERS.clear();
      return;
    }
    try {
      Collection<class_640> list = client.method_1562().method_2880();
      if (list == null || list.isEmpty()) {
        pending = Collections.emptySet();
      } else {
        Set<UUID> ids = new HashSet<>(list.size());
        for (class_640 info : list) {
          if (info != null && info.method_2966() != null && info.method_2966().getId() != null) {
            ids.add(info.method_2966().getId());
          }
        }
        // The set is replaced whole with an unmodifiable one, so the worker always reads a
        // complete snapshot.
        pending = Collections.unmodifiableSet(ids);
      }
    } catch (Exception ignore) {
      // Never break the tick for a tab-list read.
    }
  }

  // ---- Worker -------------------------------------------------------------------------------

  /** Idempotently spawn the daemon worker (double-checked so the tick hook stays cheap). */
  private static void ensureWorker() {
    if (workerStarted) return;
    synchronized (CosmeticsService.class) {
      if (workerStarted) return;
      // The flag is set under the class lock before the thread starts, so concurrent callers
      // create at most one worker.
      workerStarted = true;
      worker = new Thread(CosmeticsService::loop, "espectral-cosmetics");
      // As a daemon thread, the worker never keeps the JVM alive at exit.
      worker.setDaemon(true);
      worker.start();
    }
  }

  private static void loop() {
    // The URL and token are read once when the worker starts, so changing them needs a restart.
    // Without both, auth stays null and only the state file is polled.
    String bridgeUrl = System.getProperty("espectral.bridge.url");
    String bridgeToken = BridgeAuth.tokenFromEnv();
    BridgeAuth auth =
        bridgeUrl != null && !bridgeUrl.isEmpty() && bridgeToken != null
            ? new BridgeAuth(bridgeToken) : null;
    Path statePath = FabricLoader.getInstance()
        .getConfigDir().resolve("espectral-cosmetics.json");
    // Starting at -1 forces a read on the first poll.
    long knownMtime = -1L;
    while (true) {
      // Any Throwable from a poll is logged, and the loop carries on at the next 2-second tick.
      try {
        knownMtime = pollState(statePath, knownMtime);
        if (auth != null) {
          pollBridge(bridgeUrl, auth);
        }
      } catch (Throwable t) {
        // Never let one bad tick kill the worker.
        LOGGER.debug("cosmetics service tick failed: {}", t.toString());
      }
      try {
        Thread.sleep(TICK_MS);
      } catch (InterruptedException ie) {
        // Interruption is the only way this loop ends.
        return;
      }
    }
  }

  /**
   * mtime poll of the state file; re-parses it only when the modification time changes. The grant is
   * verified in {@link #parseOwn} before it can entitle anything.
   */
  private static long pollState(final Path path, final long knownMtime) {
    try {
      if (!Files.exists(path)) {
        // No state file: forget the own identity.
        if (own != Own.EMPTY) own = Own.EMPTY;
        // Returning -1 means a file created again later is read even if it carries the old mtime.
        return -1L;
      }
      long mtime = Files.getLastModifiedTime(path).toMillis();
      // An edit that leaves the mtime unchanged is not picked up.
      if (mtime == knownMtime) return knownMtime;
      String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
      // parseOwn returns EMPTY on bad content rather than throwing. A malformed file therefore
      // clears the identity and is not parsed again until its mtime changes.
      own = parseOwn(content);
      return mtime;
    } catch (Exception e) {
      LOGGER.debug("cosmetics state read failed: {}", e.getMessage());
      // On an I/O failure the old mtime is kept, so the next tick tries the read again.
      return knownMtime;
    }
  }

  private static Own parseOwn(final String content) {
    try {
      JsonObject root = new JsonParser().parse(content).getAsJsonObject();
      UUID uuid = null;
      if (root.has("uuid") && root.get("uuid").isJsonPrimitive()) {
        uuid = uuidFromHex(root.get("uuid").getAsString());
      }
      GrantVerifier.Grant grant = null;
      String grantJws = null;
      // The grant is considered only when a uuid parsed, and that uuid is passed to the verifier
      // with it.
      if (uuid != null && root.has("grant") && root.get("grant").isJsonPrimitive()) {
        String raw = root.get("grant").getAsString();
        grant = GrantVerifier.verify(raw, uuid);
        // The raw token is kept only when it verified.
        if (grant != null) grantJws = raw;
      }
      boolean share = root.has("share") && root.get("share").isJsonPrimitive()
          && root.get("share").getAsBoolean();
      Map<String, String> bySlot = new LinkedHashMap<>(5);
      if (root.has("loadout") && root.get("loadout").isJsonObject()) {
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("loadout").entrySet()) {
          if (e.getValue().isJsonPrimitive()) bySlot.put(e.getKey(), e.getValue().getAsString());
        }
      }
      // Without a grant the flag set is empty, so only items with no requirement survive the
      // filter.
      Set<String> flags = grant != null ? grant.flags() : Collections.emptySet();
      // fromMap first drops unknown or misplaced ids. filter then applies the grant flags and the
      // exclusivity rules.
      Loadout loadout = Catalog.get().filter(Catalog.get().fromMap(bySlot), flags);
      // Emotes default ON when the field is absent.
      boolean emotes = !root.has("emotes") || (root.get("emotes").isJsonPrimitive()
          && root.get("emotes").getAsBoolean());
      return new Own(uuid, grant, grantJws, share, loadout, emotes);
    } catch (Exception e) {
      LOGGER.debug("cosmetics state parse failed: {}", e.getMessage());
      // Any parse error gives EMPTY, which drops the badge, grant and look together.
      return Own.EMPTY;
    }
  }

  // ---- Bridge -------------------------------------------------------------------------------

  private static void pollBridge(final String bridgeUrl, final BridgeAuth auth) {
    // The volatile set is read once, so the tick thread cannot swap it in the middle of this poll.
    Set<UUID> ids = pending;
    if (ids.isEmpty()) return;  // nothing to ask about
    // The capacity is only a sizing hint; the builder grows if it needs to.
    StringBuilder body = new StringBuilder(ids.size() * 40 + 16);
    body.append("{\"uuids\":[");
    boolean first = true;
    Set<String> subjects = new LinkedHashSet<>(ids.size());
    for (UUID id : ids) {
      if (id == null) continue;
      String s = GrantVerifier.subject(id);
      // A duplicate subject is sent only once. subjects also records exactly what this round asked
      // for.
      if (!subjects.add(s)) continue;
      if (!first) body.append(',');
      body.append('"').append(s).append('"');
      first = false;
    }
    body.append("]}");
    try {
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      BridgeHttp.Response resp = BridgeHttp.postSigned(
          bridgeUrl + "/visible", auth, bytes, HTTP_TIMEOUT_MS, HTTP_TIMEOUT_MS);
      if (resp == null || resp.status != 200) return;  // keep the last answer
      // Only subjects from this request can be dropped, so entries asked about in an earlier round
      // are left alone.
      applyBridgeResponse(subjects,
          new String(resp.body, StandardCharsets.UTF_8));
    } catch (Exception e) {
      LOGGER.debug("bridge poll failed: {}", e.getMessage());
    }
  }

  /**
   * Reconcile the response: every player in {@code players[]} is stored with its grant (verified
   * against the pinned key, or null) and its catalog-filtered loadout; every requested subject that
   * is missing from {@code players[]} is removed.
   */
  private static void applyBridgeResponse(
      final Set<String> requested, final String body) {
    JsonObject root;
    try {
      root = new JsonParser().parse(body).getAsJsonObject();
    } catch (Exception e) {
      return;  // discard an unparseable response entirely
    }
    Set<String> answered = new HashSet<>();
    JsonElement playersEl = root.get("players");
    if (playersEl != null && playersEl.isJsonArray()) {
      for (JsonElement el : playersEl.getAsJsonArray()) {
        if (!el.isJsonObject()) continue;
        JsonObject p = el.getAsJsonObject();
        UUID uuid = uuidFromHex(strOrNull(p, "uuid"));
        // An entry with a missing or malformed uuid is skipped and not counted as answered. A
        // requested subject sent only in that form is therefore removed below.
        if (uuid == null) continue;
        String subject = GrantVerifier.subject(uuid);
        answered.add(subject);
        GrantVerifier.Grant grant = null;
        JsonElement grantEl = p.get("grant");
        if (grantEl != null && grantEl.isJsonPrimitive()) {
          // Verified against the pinned key and bound to this entry's subject.
          grant = GrantVerifier.verify(grantEl.getAsString(), subject,
              GrantVerifier.pinnedKey(), System.currentTimeMillis() / 1000L);
        }
        // A missing or failing grant leaves the flags empty, so that peer keeps only open items.
        Set<String> flags = grant != null ? grant.flags() : Collections.emptySet();
        Map<String, String> bySlot = new LinkedHashMap<>(5);
        if (p.has("loadout") && p.get("loadout").isJsonObject()) {
          for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("loadout").entrySet()) {
            if (e.getValue().isJsonPrimitive()) bySlot.put(e.getKey(), e.getValue().getAsString());
          }
        }
        Loadout loadout = Catalog.get().filter(Catalog.get().fromMap(bySlot), flags);
        // Every player in the answer is stored, even one not requested this round, and stored
        // entries are always marked present.
        PEERS.put(subject, new Peer(true, grant, loadout));
      }
    }
    for (String subject : requested) {
      // A requested subject that got no answer is dropped, which clears its badge and look.
      if (!answered.contains(subject)) PEERS.remove(subject);
    }
  }

  private static String strOrNull(final JsonObject obj, final String key) {
    JsonElement el = obj.get(key);
    // Only a JSON string counts, so a numeric uuid is treated as absent.
    return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()
        ? el.getAsString() : null;
  }

  /** Parse a 32-hex (or canonical 36-char) uuid to {@link UUID}; null on bad input. */
  private static UUID uuidFromHex(final String s) {
    if (s == null) return null;
    try {
      if (s.length() == 36) return UUID.fromString(s);
      // Only 32 or 36 characters are accepted. For example, "0123456789abcdef0123456789abcdef"
      // becomes "01234567-89ab-cdef-0123-456789abcdef".
      if (s.length() != 32) return null;
      return UUID.fromString(s.substring(0, 8) + "-" + s.substring(8, 12)
          + "-" + s.substring(12, 16) + "-" + s.substring(16, 20) + "-" + s.substring(20));
    } catch (IllegalArgumentException e) {
      // Non-hex digits throw NumberFormatException, a subclass of IllegalArgumentException, and
      // also end up as null.
      return null;
    }
  }

}
