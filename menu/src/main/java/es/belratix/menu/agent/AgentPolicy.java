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

import net.minecraft.class_2535;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_642;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Security policy engine. Owns:
 *
 * <ul>
 *   <li>The server allowlist and the blocklist (with a static default).</li>
 *   <li>The blocked-IP set, re-resolved every 5 minutes by a background
 *       daemon.</li>
 *   <li>Classification of the destination, using the address actually in use
 *       when known.</li>
 * </ul>
 *
 * <p>Context values: menu, singleplayer, replay, localhost, allowlisted,
 * espectral, server.
 */
public final class AgentPolicy {

	private static final Logger LOGGER = LogManager.getLogger("espectral-client");

	/** Blocklist used until a non-empty one is applied. */
	private static final List<String> DEFAULT_BLOCKED_HOSTS = Collections.unmodifiableList(
		Arrays.asList("host-a.example", "host-b.example"));

	/**
	 * 5 min = 300000 ms.
	 */
	private static final long RESOLVE_INTERVAL_MS = 5L * 60L * 1000L;

	/** Possible values of an observation's "context" field. */
	public enum Context {
		MENU, SINGLEPLAYER, REPLAY, LOCALHOST, ALLOWLISTED, ESPECTRAL, SERVER;

		public String wireName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * These fields are always replaced whole and never mutated. Readers on other threads therefore
	 * see one complete list or set through the volatile read.
	 */
	private static volatile List<String> allowedServers = Collections.emptyList();
	private static volatile List<String> blockedHosts = DEFAULT_BLOCKED_HOSTS;
	private static volatile Set<String> blockedIps = Collections.emptySet();
	private static volatile boolean resolverStarted = false;
	/** Last server address seen or latched at launch. */
	private static volatile String lastServer = null;

	private AgentPolicy() {
	}

	/**
	 * Applies a policy payload. {@code allowed_servers} replaces the
	 * allowlist; {@code blocked_hosts} replaces the blocklist (an empty
	 * blocklist keeps the current one).
	 */
	public static void apply(JsonObject policy) {
		if (policy == null) {
			return;
		}
		List<String> allowed = stringList(policy.get("allowed_servers"));
		List<String> blocked = stringList(policy.get("blocked_hosts"));
		// An empty allowed_servers array clears the allowlist. A missing or non-array value keeps
		// the current one.
		if (allowed != null) {
			allowedServers = allowed;
		}
		// An empty or missing blocklist is ignored, so blockedHosts can never become empty.
		if (blocked != null && !blocked.isEmpty()) {
			blockedHosts = blocked;
		}
		// Start the resolver if it is not running yet.
		startResolver();
	}

	private static List<String> stringList(JsonElement el) {
		if (el == null || !el.isJsonArray()) {
			return null;
		}
		JsonArray array = el.getAsJsonArray();
		List<String> out = new ArrayList<>(array.size());
		for (JsonElement item : array) {
			if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
				// Entries are trimmed and lowercased; non-strings and blanks are dropped. [" A.com
				// ", 5, ""] gives ["a.com"].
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

	static void noteServer(String address) {
		if (address != null && !address.isEmpty()) {
			lastServer = address;
		}
	}

	/** Reads the launch target (--quickPlayMultiplayer / --server) from the JVM command line. */
	static void noteServerFromArguments() {
		String commandLine = System.getProperty("sun.java.command");
		if (commandLine == null) {
			return;
		}
		// Split on single spaces; the value is the token right after the flag.
		latchFrom(commandLine.split(" "));
	}

	private static boolean latchFrom(String[] args) {
		if (args == null) {
			return false;
		}
		// Stops one short of the end, so a trailing flag with no value is ignored. The first
		// non-blank match wins.
		for (int i = 0; i < args.length - 1; i++) {
			if ("--quickPlayMultiplayer".equals(args[i]) || "--server".equals(args[i])) {
				if (!args[i + 1].trim().isEmpty()) {
					noteServer(args[i + 1]);
					LOGGER.info("agent: launch target latched ({})", args[i + 1]);
					return true;
				}
			}
		}
		return false;
	}

	/** Clears the remembered server. */
	static void clearLastServer() {
		lastServer = null;
	}

	/** Starts the background blocked-IP resolver (idempotent). */
	public static synchronized void startResolver() {
		if (resolverStarted) {
			return;
		}
		// Set under the class lock before the thread starts, so concurrent callers start only one
		// resolver.
		resolverStarted = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				resolveLoop();
			}
		}, "espectral-agent-dns");
		// A daemon thread, so it never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	private static void resolveLoop() {
		while (true) {
			// Resolves immediately, then once per interval. An interrupt ends the loop.
			refreshBlockedIps();
			try {
				Thread.sleep(RESOLVE_INTERVAL_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static void refreshBlockedIps() {
		Set<String> next = new LinkedHashSet<>();
		// Reads the current blocklist snapshot. A host that fails to resolve is skipped, while the
		// others are still collected.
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
		// Replaced whole, so a host that fails this round loses its old IPs until it resolves
		// again.
		blockedIps = Collections.unmodifiableSet(next);
	}

	// -------------------------------------------------------------------
	// Classification
	// -------------------------------------------------------------------

	/** Classifies the client's CURRENT destination context. */
	public static Context classify(class_310 minecraft) {
		if (minecraft == null) {
			return Context.MENU;
		}
		// A running integrated server = singleplayer.
		if (minecraft.method_1496() || minecraft.method_1576() != null) {
			return Context.SINGLEPLAYER;
		}
		class_642 server = safeCurrentServer(minecraft);
		String remoteIp = remoteIp(minecraft);
		// The saved server address is preferred; otherwise the socket's "ip:port" is used.
		String address = (server != null && server.field_3761 != null && !server.field_3761.isEmpty())
			? server.field_3761 : remoteAddress(minecraft);
		if (address == null && remoteIp == null) {
			return Context.MENU;
		}
		noteServer(address != null ? address : remoteIp);
		return classify(address, remoteIp);
	}

	/**
	 * Classifies an explicit address. {@code remoteIp} is the real destination
	 * when known; the host part of {@code address} is used as its fallback.
	 */
	public static Context classify(String address, String remoteIp) {
		String host = bareHost(address);
		String portPart = portOf(address);
		String ip = normalizeIp(remoteIp);
		// Without a live IP, the host is used as-is, and it may be a name rather than an IP.
		if (ip == null) {
			ip = normalizeIp(host);
		}
		// Blocked domain — checked by hostname.
		if (host != null && isBlockedDomain(host)) {
			return Context.ESPECTRAL;
		}
		// Blocked address in use.
		Set<String> ips = blockedIps;
		if (ip != null && ips.contains(ip)) {
			return Context.ESPECTRAL;
		}
		// Catches an address typed as a literal blocked IP.
		if (host != null && ips.contains(normalizeIp(host))) {
			return Context.ESPECTRAL;
		}
		// Loopback / localhost.
		String liveIp = normalizeIp(remoteIp);
		// When a live IP is known, only it decides loopback, so a "localhost" name is ignored in
		// that case.
		if (liveIp != null ? isLoopback(liveIp) : isLoopback(host)) {
			return Context.LOCALHOST;
		}
		// Allowlisted server (host, or host:port for explicit-port entries).
		if (host != null && isAllowlisted(host, portPart)) {
			return Context.ALLOWLISTED;
		}
		return Context.SERVER;
	}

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
			// A dot-bounded suffix match: with "example.com" blocked, "mc.example.com" matches but
			// "badexample.com" does not.
			if (bare.equals(domain) || bare.endsWith("." + domain)) {
				return true;
			}
		}
		return false;
	}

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
			// An entry without a port allows any port. "h:25566" matches only port 25566, so an
			// address with no port does not match it.
			if (entryPort == null || entryPort.isEmpty() || entryPort.equals(port)) {
				return true;
			}
		}
		return false;
	}

	// -------------------------------------------------------------------
	// Parsing helpers
	// -------------------------------------------------------------------

	/** Extracts the bare host (no scheme/port/path), lowercased. */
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
		int colon = v.lastIndexOf(':');
		// The port is stripped only when there is exactly one colon, so unbracketed IPv6 such as
		// "::1" stays whole. "Play.Example.com:25565" gives "play.example.com".
		if (colon > 0 && v.indexOf(':') == colon) {
			return v.substring(0, colon);
		}
		return v;
	}

	/** Extracts the port part, or null if absent. */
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
			// "[::1]:25565" gives "25565"; "[::1]" gives null.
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
		// Strict IPv4 127.0.0.0/8 check (0-255 octets) — rejects 1270.0.0.1.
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
			// Parts have at most 3 digits, so parseInt cannot overflow.
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return Integer.parseInt(parts[0]) == 127;
	}

	private static class_642 safeCurrentServer(class_310 minecraft) {
		try {
			return minecraft.method_1558();
		} catch (Exception e) {
			return null;
		}
	}

	private static String remoteIp(class_310 minecraft) {
		String address = remoteAddress(minecraft);
		String host = bareHost(address);
		// A host containing a space is never treated as an IP.
		return (host != null && normalizeIp(host) != null && host.indexOf(' ') < 0) ? host : null;
	}

	private static String remoteAddress(class_310 minecraft) {
		try {
			class_634 listener = minecraft.method_1562();
			if (listener == null) {
				return null;
			}
			class_2535 connection = listener.method_2872();
			if (connection == null) {
				return null;
			}
			SocketAddress remote = connection.method_10755();
			if (remote instanceof InetSocketAddress) {
				InetSocketAddress inet = (InetSocketAddress) remote;
				InetAddress addr = inet.getAddress();
				// Uses the numeric address when present, else the unresolved host string. The port
				// is always appended, after an IPv6 host in brackets so bareHost and portOf split it.
				String host = addr != null ? addr.getHostAddress() : inet.getHostString();
				return (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + inet.getPort();
			}
			return remote != null ? remote.toString() : null;
		} catch (Exception e) {
			// Any failure while reading the connection counts as having no connection.
			return null;
		}
	}
}
