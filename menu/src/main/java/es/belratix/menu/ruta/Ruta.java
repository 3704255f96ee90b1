package es.belratix.menu.ruta;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.cosmetics.CosmeticsService;
import es.belratix.menu.cosmetics.GrantVerifier;

import io.netty.util.AttributeKey;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_310;

/**
 * Per-server "Route through Ruta Espectral" toggle and connection gating.
 *
 * <p>The connect target is first noted with {@link #noteAddress} and later consumed once with
 * {@link #takePending}. The pending decision is a ThreadLocal single slot with a short TTL, so a
 * stale note cannot be picked up by an unrelated connect; the precise host/port is re-derived
 * from the socket address in {@link #target}.
 */
public final class Ruta {
    private Ruta() {}

    /** Netty channel attribute carrying the routed target. */
    public static final AttributeKey<RutaTarget> TARGET =
            AttributeKey.valueOf("espectral_ruta_target");

    /**
     * NONE means the address is not routed: no valid key, an ineligible host or the toggle is off.
     * ROUTE means the toggle is on and the local grant checks pass. BLOCKED means the toggle is on
     * but the checks fail, and code holds the reason.
     */
    public enum State {
        NONE,
        ROUTE,
        BLOCKED
    }

    public static final class Decision {
        public final State state;
        /** Normalized routed-address key. */
        public final String key;
        /** For BLOCKED: the reason code, else null. */
        public final String code;

        Decision(State state, String key, String code) {
            this.state = state;
            this.key = key;
            this.code = code;
        }
    }

    /**
     * One shared instance serves every unrouted answer; all its fields are final.
     */
    private static final Decision NONE = new Decision(State.NONE, null, null);

    /**
     * takePending drops a note older than 5 s, so a note left by an abandoned connect is not
     * applied to a later connect on the same thread.
     */
    private static final long PENDING_TTL_MS = 5_000L;
    /** How long a recorded relay failure is reported by {@link #recentFailure}. */
    private static final long FAILURE_TTL_MS = 20_000L;
    /**
     * Only a found port is reused for 60 s. A result of 0 never passes the p > 0 checks, so every
     * call re-probes until a port answers.
     */
    private static final long PORT_CACHE_MS = 60_000L;

    private static final class Pending {
        final Decision decision;
        final long at;

        Pending(Decision decision, long at) {
            this.decision = decision;
            this.at = at;
        }
    }

    /**
     * There is one slot per thread: a note is only taken on the thread that made it, and a newer
     * note replaces an older one.
     */
    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();
    /**
     * Both maps are keyed by the normalized server key and updated one after the other, so readers
     * fall back to proto when the code entry is absent.
     */
    private static final Map<String, Long> FAILURES = new ConcurrentHashMap<>();
    private static final Map<String, String> FAILURE_CODES = new ConcurrentHashMap<>();
    /**
     * These are volatile so the unlocked fast path in relayPort sees values written under the
     * lock.
     */
    private static volatile int relayPort;
    private static volatile long relayPortCheckedAt;

    // ---- gating ----------------------------------------------------------------------------

    /** True when a cached, unexpired MVP grant exists for the current player. This is local
     *  state only, not a relay authorization. */
    public static boolean isAvailable() {
        CosmeticsService.ensureStarted();
        CosmeticsService.Own own = CosmeticsService.own();
        if (own == null || own.uuid() == null) return false;
        // The grant is bound to one player UUID; a grant of another account does not count.
        class_310 minecraft = class_310.method_1551();
        // If the client instance or its session profile cannot be read, the account check is
        // skipped and only the grant decides.
        if (minecraft != null && minecraft.method_1548() != null && minecraft.method_1548().method_1677() != null) {
            UUID selfId = minecraft.method_1548().method_1677().getId();
            if (selfId != null && !own.uuid().equals(selfId)) {
                return false;
            }
        }
        GrantVerifier.Grant g = own.grant();
        // expiresAt is treated as seconds and scaled to milliseconds; for example, 1,700,000,000 s
        // becomes 1,700,000,000,000 ms.
        return g != null && g.hasFlag("mvp") && g.expiresAt() * 1000L > System.currentTimeMillis();
    }

    /** The per-server key used for the routed-servers set. */
    public static String key(String serverAddress) {
        return RutaProtocol.normalize(serverAddress);
    }

    /** The key for an already-split host and port. Delegates to the shared {@link RutaProtocol}. */
    public static String keyOf(String host, int port) {
        return RutaProtocol.keyOf(host, port);
    }

    /** True when the server is eligible and its toggle is on. */
    public static boolean isRouted(String serverAddress) {
        String k = RutaProtocol.normalize(serverAddress);
        return k != null && RutaProtocol.isEligible(k) && ClientConfig.getInstance().isRutaRouted(k);
    }

    /**
     * Stores the routing toggle for a server. Enabling is ignored for ineligible hosts;
     * disabling always applies.
     */
    public static void setRouted(String serverAddress, boolean routed) {
        String k = RutaProtocol.normalize(serverAddress);
        if (k == null) return;
        // Loopback/private hosts cannot be routed, so an enable for them is dropped.
        if (routed && !RutaProtocol.isEligible(k)) return;
        ClientConfig.getInstance().setRutaRouted(k, routed);
    }

    /**
     * True when the target may be routed through the relay: public addresses and DNS names are
     * accepted, private/loopback/link-local/documentation ranges are rejected.
     */
    public static boolean isEligible(String serverAddress) {
        return RutaProtocol.isEligible(serverAddress);
    }

    // ---- decision ----------------------------------------------------------------------------

    public static boolean isRoutedThroughRelay(String serverAddress) {
        Decision d = decide(serverAddress);
        return d.state == State.ROUTE;
    }

    /**
     * Unrouted or ineligible addresses return NONE without touching the grant. A routed address
     * returns ROUTE or BLOCKED, both carrying the normalized key.
     */
    public static Decision decide(String serverAddress) {
        String k = RutaProtocol.normalize(serverAddress);
        if (k == null || !RutaProtocol.isEligible(k)) return NONE;
        ClientConfig c = ClientConfig.getInstance();
        if (!c.isRutaRouted(k)) return NONE;
        // ROUTE only when the local grant checks pass; otherwise BLOCKED with a reason.
        CosmeticsService.ensureStarted();
        boolean ready = isAvailable();
        if (!ready) return new Decision(State.BLOCKED, k, blockCode());
        return new Decision(State.ROUTE, k, null);
    }

    /** Why routing is blocked now: no grant, a grant without MVP, or otherwise an expired grant. */
    private static String blockCode() {
        // A missing own record gives nogrant. An MVP grant held by another account, rejected by
        // isAvailable's UUID check, is reported here as expired.
        CosmeticsService.Own own = CosmeticsService.own();
        GrantVerifier.Grant g = own == null ? null : own.grant();
        if (g == null) return "nogrant";
        if (!g.hasFlag("mvp")) return "notmvp_local";
        return "expired";
    }

    // ---- address correlation ---------------------------------------------------------------

    /** Records the routing decision for this thread's next connect, or clears it when the
     *  address is not routed. */
    public static void noteAddress(String host, int port) {
        // keyOf takes host and port separately, so a bare IPv6 host is never split at one of its
        // own colons.
        String k = keyOf(host, port);
        if (k == null) {
            // Clearing here keeps an earlier note from being taken by this connect.
            PENDING.remove();
            return;
        }
        Decision d = decide(k);
        if (d.state == State.NONE) {
            PENDING.remove();
            return;
        }
        // BLOCKED is stored as well as ROUTE, so the taker still receives the block code.
        PENDING.set(new Pending(d, System.currentTimeMillis()));
    }

    /** Drops a note that was not consumed. */
    public static void clearNote() {
        PENDING.remove();
    }

    /** Consumes the pending decision exactly once. A pending older than the TTL is dropped. */
    public static Decision takePending() {
        Pending p = PENDING.get();
        if (p == null) return null;
        // The note is removed before the age check, so an expired note is discarded and not left
        // for a later call.
        PENDING.remove();
        if (System.currentTimeMillis() - p.at > PENDING_TTL_MS) return null;
        return p.decision;
    }

    // ---- relay port (cached, TTL) -----------------------------------------------------------

    /** Reachable relay port, re-probed after {@link #PORT_CACHE_MS}; 0 when neither the main
     *  nor the fallback port answers. */
    public static int relayPort() {
        long now = System.currentTimeMillis();
        int p = relayPort;
        if (p > 0 && now - relayPortCheckedAt < PORT_CACHE_MS) return p;
        // Only one thread probes at a time; threads waiting on the lock reuse the port it cached.
        synchronized (Ruta.class) {
            // Double-check under the lock: another thread may have just probed and cached a port.
            now = System.currentTimeMillis();
            if (relayPort > 0 && now - relayPortCheckedAt < PORT_CACHE_MS) return relayPort;
            // The main port is tried first and the fallback only when the connect fails. Each
            // probe can block up to CONNECT_TIMEOUT_MS (3 s), so a call can take about 6 s.
            int found = probe(RutaProtocol.RELAY_PORT);
            if (found == 0) found = probe(RutaProtocol.RELAY_FALLBACK_PORT);
            relayPort = found;
            // The time is read before probing, so the 60 s window counts from the start of the
            // probe.
            relayPortCheckedAt = now;
            return found;
        }
    }

    /**
     * Returns the port when a TCP connect to the relay host succeeds within the timeout, otherwise
     * 0. Any exception, including a failed name lookup, counts as no answer, and the socket is
     * always closed.
     */
    private static int probe(int port) {
        Socket s = new Socket();
        try {
            s.connect(
                    new InetSocketAddress(
                            InetAddress.getByName(RutaProtocol.RELAY_HOST), port),
                    RutaProtocol.CONNECT_TIMEOUT_MS);
            return port;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    // ---- socket seam -----------------------------------------------------------------------

    /** Build the routed target: reads the current grant JWS and takes the destination host
     *  from the live socket address. */
    public static RutaTarget target(Decision d, InetSocketAddress dest) {
        CosmeticsService.Own own = CosmeticsService.own();
        String grant = own != null ? own.grantJws() : null;
        // dest.getHostString() keeps the literal without reverse resolution.
        String ip = dest.getAddress() != null
                ? dest.getAddress().getHostAddress().toLowerCase(java.util.Locale.ROOT)
                : dest.getHostString();
        // The key stays the normalized server key, while host and port come from the address
        // actually being connected.
        return new RutaTarget(d.key, ip, dest.getPort(), grant);
    }

    /** Resolves the relay host. */
    public static InetAddress relayAddress() throws IOException {
        return InetAddress.getByName(RutaProtocol.RELAY_HOST);
    }

    // ---- failure feedback ------------------------------------------------------------------

    public static void recordFailure(String key, String code) {
        // recordFailure stores the key as given, while recentFailure and clearFailure normalize
        // theirs, so callers pass an already normalized key such as Decision.key. A new failure
        // replaces the old one and restarts its 20 s window.
        if (key == null) return;
        FAILURES.put(key, System.currentTimeMillis());
        FAILURE_CODES.put(key, code == null ? "proto" : code);
    }

    /** The recent failure code for a server, or null once the short TTL expires. */
    public static String recentFailure(String serverAddress) {
        String k = RutaProtocol.normalize(serverAddress);
        if (k == null) return null;
        Long at = FAILURES.get(k);
        if (at == null) return null;
        // Expired entries are only removed when read; an entry never read again stays in both
        // maps.
        if (System.currentTimeMillis() - at > FAILURE_TTL_MS) {
            FAILURES.remove(k);
            FAILURE_CODES.remove(k);
            return null;
        }
        String code = FAILURE_CODES.get(k);
        return code == null ? "proto" : code;
    }

    /** Forgets any recorded failure for this server. */
    public static void clearFailure(String serverAddress) {
        String k = RutaProtocol.normalize(serverAddress);
        if (k == null) return;
        FAILURES.remove(k);
        FAILURE_CODES.remove(k);
    }
}
