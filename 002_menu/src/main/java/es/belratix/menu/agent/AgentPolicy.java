/*
 * Works out what kind of session the client is in and holds the host lists used to decide it.
 * apply installs allowed servers and blocked hosts from a JSON policy and starts a daemon thread
 * that resolves the blocked hosts to IP addresses every five minutes and logs a self-check.
 * classify maps the current connection to a Context value. The lists are replaced whole through
 * volatile fields as unmodifiable collections, so the resolver thread and readers see either the
 * old list or the new one.
 */
package es.belratix.menu.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.NetworkManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AgentPolicy {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    /**
     * Used until a policy supplies a non-empty blocked_hosts list.
     */
    private static final List<String> DEFAULT_BLOCKED_HOSTS = Collections.unmodifiableList(Arrays.asList(
            "play-network.example",
            "home-network.example"
    ));

    private static final long RESOLVE_INTERVAL_MS = 5L * 60L * 1000L;

    public enum Context {
        MENU,
        SINGLEPLAYER,
        REPLAY,
        LOCALHOST,
        ALLOWLISTED,
        ESPECTRAL,
        SERVER;

        public String wireName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private static volatile List<String> allowedServers = Collections.emptyList();
    private static volatile List<String> blockedHosts = DEFAULT_BLOCKED_HOSTS;
    private static volatile Set<String> blockedIps = Collections.emptySet();
    private static volatile boolean resolverStarted;
    private static volatile String lastServer;
    /**
     * Null until replayActive first looks for the replay class, then cached for the rest of the
     * session.
     */
    private static volatile Boolean replayModPresent;

    private AgentPolicy() {}

    /**
     * A missing or non-array allowed_servers keeps the current allowlist, while an empty array
     * clears it; blocked_hosts is replaced only by a non-empty list, so a policy cannot empty the
     * blocklist.
     */
    public static void apply(JsonObject policy) {
        if (policy == null) {
            return;
        }
        List<String> allowed = stringList(policy.get("allowed_servers"));
        List<String> blocked = stringList(policy.get("blocked_hosts"));
        if (allowed != null) {
            allowedServers = allowed;
        }
        if (blocked != null && !blocked.isEmpty()) {
            blockedHosts = blocked;
        }
        startResolver();
    }

    /**
     * Returns null for anything but an array, so callers can tell absent from empty; non-string
     * and blank items are dropped and the rest trimmed and lower-cased, e.g. [" Foo.Net ", 3, ""]
     * gives ["foo.net"].
     */
    private static List<String> stringList(JsonElement el) {
        if (el == null || !el.isJsonArray()) {
            return null;
        }
        JsonArray array = el.getAsJsonArray();
        List<String> out = new ArrayList<>(array.size());
        for (JsonElement item : array) {
            if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                String v = item.getAsString().trim().toLowerCase(Locale.ROOT);
                if (!v.isEmpty()) {
                    out.add(v);
                }
            }
        }
        return Collections.unmodifiableList(out);
    }

    public static List<String> allowedServers() {
        return allowedServers;
    }

    public static List<String> blockedHosts() {
        return blockedHosts;
    }

    public static Set<String> blockedIps() {
        return blockedIps;
    }

    public static String lastServer() {
        return lastServer;
    }

    /**
     * Null or empty input keeps the previous value, so lastServer changes only to a non-empty
     * address.
     */
    static void noteServer(String address) {
        if (address != null && !address.isEmpty()) {
            lastServer = address;
        }
    }

    /**
     * Splits the launch command line on single spaces, so an argument that contains spaces is
     * broken into pieces.
     */
    static void noteServerFromArguments() {
        String commandLine = System.getProperty("sun.java.command");
        if (commandLine == null) {
            return;
        }
        latchFrom(commandLine.split(" "));
    }

    /**
     * Scans adjacent pairs, so a flag in the last position has no value and is skipped, and a
     * later flag overrides an earlier one. E.g. --server host --port 25565 records "host:25565",
     * while --port without --server records nothing and returns false.
     */
    static boolean latchFrom(String[] args) {
        if (args == null) {
            return false;
        }
        String host = null;
        String port = null;
        for (int i = 0; i < args.length - 1; i++) {
            if ("--server".equals(args[i]) && !args[i + 1].trim().isEmpty()) {
                host = args[i + 1];
            }
            if ("--port".equals(args[i]) && !args[i + 1].trim().isEmpty()) {
                port = args[i + 1];
            }
        }
        if (host == null) {
            return false;
        }
        String target = port != null ? host + ":" + port : host;
        noteServer(target);
        LOGGER.info("agent: launch target latched ({})", target);
        return true;
    }

    static void clearLastServer() {
        lastServer = null;
    }

    /**
     * Synchronized around resolverStarted, so repeated apply calls start only one thread; as a
     * daemon thread it does not keep the JVM running.
     */
    public static synchronized void startResolver() {
        if (resolverStarted) {
            return;
        }
        resolverStarted = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                resolveLoop();
            }
        }, "espectral-agent-dns");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The first refresh runs at once, before any sleep; on interrupt the flag is restored and the
     * loop ends.
     */
    private static void resolveLoop() {
        while (true) {
            refreshBlockedIps();
            logSelfCheck();
            try {
                Thread.sleep(RESOLVE_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Builds a new set and publishes it in one assignment; a host that fails to resolve is logged
     * at debug and adds nothing, so its earlier IPs drop out.
     */
    private static void refreshBlockedIps() {
        Set<String> next = new LinkedHashSet<>();
        for (String host : blockedHosts) {
            String bare = bareHost(host);
            if (bare == null) {
                continue;
            }
            try {
                for (InetAddress address : InetAddress.getAllByName(bare)) {
                    next.add(address.getHostAddress().toLowerCase(Locale.ROOT));
                }
            } catch (Exception e) {
                LOGGER.debug("agent: could not resolve blocked host {}: {}", bare, e.toString());
            }
        }
        blockedIps = Collections.unmodifiableSet(next);
    }

    /**
     * Replay is checked before singleplayer. The server's configured address is preferred over the
     * live socket address for host matching, while the live IP is passed separately. Returns MENU
     * when neither is available; otherwise records the address in lastServer.
     */
    public static Context classify(Minecraft minecraft) {
        if (minecraft == null) {
            return Context.MENU;
        }
        if (replayActive()) {
            return Context.REPLAY;
        }
        if (minecraft.func_71356_B()) {
            return Context.SINGLEPLAYER;
        }
        ServerData server = safeCurrentServer(minecraft);
        String remoteIp = remoteIp(minecraft);
        String address = (server != null && server.field_78845_b != null && !server.field_78845_b.isEmpty())
                ? server.field_78845_b : remoteAddress(minecraft);
        if (address == null && remoteIp == null) {
            return Context.MENU;
        }
        noteServer(address != null ? address : remoteIp);
        return classify(address, remoteIp);
    }

    public static Context classify(String address, String remoteIp) {
        String host = bareHost(address);
        String portPart = portOf(address);
        String ip = normalizeIp(remoteIp);
        if (ip == null) {
            ip = normalizeIp(host);
        }

        // Blocked domains and their resolved IPs take precedence over loopback and allowlist.
        if (host != null && isBlockedDomain(host)) {
            return Context.ESPECTRAL;
        }
        Set<String> ips = blockedIps;
        if (ip != null && ips.contains(ip)) {
            return Context.ESPECTRAL;
        }
        // Also checked when a live IP was given, since the host text may itself be a blocked
        // address.
        if (host != null && ips.contains(normalizeIp(host))) {
            return Context.ESPECTRAL;
        }

        // Loopback is judged from the live IP when there is one, otherwise from the host, so a
        // host named localhost reached through a non-loopback IP is not LOCALHOST.
        String liveIp = normalizeIp(remoteIp);
        if (liveIp != null ? isLoopback(liveIp) : isLoopback(host)) {
            return Context.LOCALHOST;
        }
        if (host != null && isAllowlisted(host, portPart)) {
            return Context.ALLOWLISTED;
        }
        return Context.SERVER;
    }

    /**
     * Matches the domain or any subdomain, e.g. blocked "example.net" matches "a.example.net" but
     * not "badexample.net", because the suffix test includes the leading dot.
     */
    public static boolean isBlockedDomain(String host) {
        if (host == null) {
            return false;
        }
        String bare = bareHost(host);
        if (bare == null) {
            return false;
        }
        for (String blocked : blockedHosts) {
            String domain = bareHost(blocked);
            if (domain == null || domain.isEmpty()) {
                continue;
            }
            if (bare.equals(domain) || bare.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hosts must match exactly after lower-casing; an entry without a port allows every port,
     * while "host:25565" needs the port text "25565".
     */
    public static boolean isAllowlisted(String host, String port) {
        if (host == null) {
            return false;
        }
        String lowered = host.toLowerCase(Locale.ROOT);
        for (String entry : allowedServers()) {
            String entryHost = bareHost(entry);
            String entryPort = portOf(entry);
            if (entryHost == null || !entryHost.equals(lowered)) {
                continue;
            }
            if (entryPort == null || entryPort.isEmpty() || entryPort.equals(port)) {
                return true;
            }
        }
        return false;
    }

    public static String bareHost(String address) {
        if (address == null) {
            return null;
        }
        String v = address.trim().toLowerCase(Locale.ROOT);
        if (v.isEmpty()) {
            return null;
        }

        int scheme = v.indexOf("://");
        if (scheme >= 0) {
            v = v.substring(scheme + 3);
        }
        int slash = v.indexOf('/');
        if (slash >= 0) {
            v = v.substring(0, slash);
        }
        if (v.startsWith("[")) {
            int close = v.indexOf(']');
            return close > 0 ? v.substring(1, close) : v.substring(1);
        }
        // Only strip a port when there is exactly one colon (not a bare IPv6 address).
        int colon = v.lastIndexOf(':');
        if (colon > 0 && v.indexOf(':') == colon) {
            return v.substring(0, colon);
        }
        return v;
    }

    /**
     * Keeps case and strips no scheme; e.g. "host:25565" and "[::1]:25565" both give "25565",
     * while "::1" and "host" give null.
     */
    public static String portOf(String address) {
        if (address == null) {
            return null;
        }
        String v = address.trim();
        int slash = v.indexOf('/');
        if (slash >= 0) {
            v = v.substring(0, slash);
        }
        if (v.startsWith("[")) {
            int close = v.indexOf(']');
            if (close > 0 && close + 1 < v.length() && v.charAt(close + 1) == ':') {
                return v.substring(close + 2);
            }
            return null;
        }
        int colon = v.lastIndexOf(':');
        if (colon > 0 && v.indexOf(':') == colon) {
            return v.substring(colon + 1);
        }
        return null;
    }

    private static String normalizeIp(String raw) {
        if (raw == null) {
            return null;
        }
        String v = raw.trim().toLowerCase(Locale.ROOT);
        if (v.isEmpty()) {
            return null;
        }
        if (v.startsWith("::ffff:")) {
            v = v.substring(7);
        }
        return v;
    }

    static boolean isLoopback(String host) {
        if (host == null) {
            return false;
        }
        String h = normalizeIp(host);
        if (h == null) {
            return false;
        }
        if (h.equals("localhost") || h.equals("::1") || h.equals("0:0:0:0:0:0:0:1")) {
            return true;
        }
        String[] parts = h.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (part.charAt(i) < '0' || part.charAt(i) > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return Integer.parseInt(parts[0]) == 127;
    }

    /**
     * Any exception while reading the current server data counts as no server.
     */
    private static ServerData safeCurrentServer(Minecraft minecraft) {
        try {
            return minecraft.func_147104_D();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The host part of the live socket address, or null when there is none or it contains a space.
     */
    private static String remoteIp(Minecraft minecraft) {
        String address = remoteAddress(minecraft);
        String host = bareHost(address);
        return (host != null && normalizeIp(host) != null && host.indexOf(' ') < 0) ? host : null;
    }

    private static String remoteAddress(Minecraft minecraft) {
        try {
            NetHandlerPlayClient listener = minecraft.func_147114_u();
            if (listener == null) {
                return null;
            }
            NetworkManager connection = listener.func_147298_b();
            if (connection == null) {
                return null;
            }
            SocketAddress remote = connection.func_74430_c();
            if (remote instanceof InetSocketAddress) {
                InetSocketAddress inet = (InetSocketAddress) remote;
                InetAddress addr = inet.getAddress();
                // Prefers the numeric address. getHostString covers unresolved addresses without a
                // reverse lookup. An IPv6 host is bracketed, so bareHost and portOf can split it.
                String host = addr != null ? addr.getHostAddress() : inet.getHostString();
                return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + inet.getPort();
            }
            return remote != null ? remote.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first call loads the class without initialising it and caches whether it exists. After
     * that, each call reads the static instance field and its replayHandler by reflection, so a
     * replay counts as active only while both are non-null. Any reflection failure counts as
     * inactive.
     */
    public static boolean replayActive() {
        if (replayModPresent == null) {
            try {
                Class.forName("com.replaymod.replay.ReplayModReplay", false,
                        AgentPolicy.class.getClassLoader());
                replayModPresent = Boolean.TRUE;
            } catch (Throwable t) {
                replayModPresent = Boolean.FALSE;
            }
        }
        if (!replayModPresent) {
            return false;
        }
        try {
            Class<?> type = Class.forName("com.replaymod.replay.ReplayModReplay");
            Object instance = type.getField("instance").get(null);
            if (instance == null) {
                return false;
            }
            Object handler = instance.getClass().getField("replayHandler").get(instance);
            return handler != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Runs only while AgentRuntime is enabled. Logs one line with the lists and the Context that
     * classify gives for each blocked host, each resolved blocked IP, two loopback forms, the
     * first allowlisted entry and example.org.
     */
    public static void logSelfCheck() {
        if (!AgentRuntime.enabled()) {
            return;
        }
        StringBuilder line = new StringBuilder("agent policy: blocked=").append(blockedHosts)
                .append(" ips=").append(blockedIps)
                .append(" allowed=").append(allowedServers);
        for (String host : blockedHosts) {
            String bare = bareHost(host);
            if (bare != null) {
                line.append(" | ").append(bare).append(" -> ")
                        .append(classify(bare, null).wireName());
            }
        }
        for (String ip : blockedIps) {
            line.append(" | ip ").append(ip).append(" -> ")
                    .append(classify(ip, ip).wireName());
        }
        line.append(" | localhost -> ").append(classify("localhost", "127.0.0.1").wireName());
        line.append(" | 127.0.0.1:25565 -> ").append(classify("127.0.0.1:25565", null).wireName());
        String allow = allowedServers.isEmpty() ? null : allowedServers.get(0);
        if (allow != null) {
            line.append(" | allowlisted ").append(allow).append(" -> ")
                    .append(classify(allow, null).wireName());
        }
        line.append(" | example.org -> ").append(classify("example.org", null).wireName());
        LOGGER.info(line.toString());
    }
}
