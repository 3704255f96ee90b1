package es.belratix.menu.ruta;

import java.util.Locale;

/**
 * The Ruta Espectral relay client protocol: address keys, routeability checks, the ERT1
 * handshake line and reply parsing. No Minecraft types here.
 */
public final class RutaProtocol {

    private RutaProtocol() {
    }

    /** The relay host. */
    public static final String RELAY_HOST = "relay.example";
    /** Main relay port. */
    public static final int RELAY_PORT = 25565;
    /** Port probed when the main relay port does not answer. */
    public static final int RELAY_FALLBACK_PORT = 443;
    /** Default Minecraft server port; implicit in normalized keys. */
    public static final int DEFAULT_PORT = 25565;
    public static final int CONNECT_TIMEOUT_MS = 3_000;
    /**
     * This limit runs from when RutaHandshakeHandler is added until the reply line arrives.
     */
    public static final int HANDSHAKE_TIMEOUT_MS = 12_000;
    /** The longest reply line accepted from the relay; anything longer is treated as proto. */
    public static final int MAX_REPLY_BYTES = 64;
    /** Largest ERT1 handshake line. */
    public static final int MAX_LINE_BYTES = 4096;

    /** Error codes the relay may answer with. */
    private static final String[] CODES = {
            "proto", "auth", "expired", "notmvp", "dest", "limit", "connect", "busy",
    };

    /** Result of parsing the relay's single-line answer. */
    public static final class Reply {
        public final boolean ok;
        /** {@code "ok"} on success, otherwise one of {@link RutaProtocol#CODES} (defaults to proto). */
        public final String code;

        private Reply(boolean ok, String code) {
            this.ok = ok;
            this.code = code;
        }

        static Reply ok() {
            return new Reply(true, "ok");
        }

        static Reply err(String code) {
            return new Reply(false, code);
        }
    }

    /**
     * A single success reply is reused; Reply's fields are final.
     */
    private static final Reply OK = Reply.ok();

    /**
     * Normalize a host:port server string to a canonical key: trim, lowercase, drop trailing
     * dots, and make the default 25565 port IMPLICIT so {@code host}, {@code host:25565}, and
     * {@code HOST.} share one routed-state entry. Handles [v6] brackets and bare IPv6. A
     * non-default port is kept. Null/blank/invalid → null.
     */
    public static String normalize(String raw) {
        // For example, "Example.COM.:25565" gives "example.com", "::1" gives "[::1]",
        // "[::1]:25566" stays "[::1]:25566", "host:" gives "host", and "host:0" or "host:abc"
        // gives null.
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        String host;
        String port = null;
        if (s.charAt(0) == '[') {
            // [v6] or [v6]:port
            int end = s.indexOf(']');
            if (end < 0) return null;
            host = s.substring(1, end);
            String after = s.substring(end + 1);
            if (!after.isEmpty()) {
                // For example, "[::1]x" gives null, while "[::1]:" keeps the default port.
                if (after.charAt(0) != ':') return null;
                port = after.substring(1);
            }
        } else {
            // host may be v6 with 2+ colons: treat only a single colon as a port separator.
            int firstColon = s.indexOf(':');
            int lastColon = s.lastIndexOf(':');
            // "::1:25565" has several colons, so it is kept whole as the host and becomes
            // "[::1:25565]"; its suffix is never read as a port.
            if (firstColon >= 0 && firstColon == lastColon) {
                host = s.substring(0, firstColon);
                port = s.substring(firstColon + 1);
            } else {
                host = s;
            }
        }
        host = trimDots(host.toLowerCase(Locale.ROOT));
        if (host.isEmpty()) return null;
        int p = DEFAULT_PORT;
        if (port != null && !port.isEmpty()) {
            p = parsePort(port);
            if (p <= 0) return null;
        }
        // Keep the bare host for a default-port IPv4/hostname; bracket only a v6 address.
        // Non-default port → host:port/[v6]:port.
        boolean v6 = host.indexOf(':') >= 0;
        if (p == DEFAULT_PORT) return v6 ? "[" + host + "]" : host;
        return v6 ? "[" + host + "]:" + p : host + ":" + p;
    }

    /**
     * Canonical key from an already-split host/port. Unlike the {@code host:port} string form,
     * this is unambiguous for a v6 host ({@code ::1:25565} cannot be split reliably).
     */
    public static String keyOf(String host, int port) {
        if (host == null) return null;
        String h = host.trim();
        if (h.isEmpty() || port < 1 || port > 65535) return null;
        // Dots are trimmed before the brackets are removed; "[::1]" becomes "::1" and is bracketed
        // again below.
        h = trimDots(h.toLowerCase(Locale.ROOT));
        // caller may already pass a [v6] bracketed host; strip to decide bare vs bracketize.
        if (h.length() > 1 && h.charAt(0) == '[' && h.charAt(h.length() - 1) == ']') {
            h = h.substring(1, h.length() - 1);
        }
        if (h.isEmpty()) return null;
        boolean v6 = h.indexOf(':') >= 0;
        if (port == DEFAULT_PORT) return v6 ? "[" + h + "]" : h;
        return v6 ? "[" + h + "]:" + port : h + ":" + port;
    }

    /**
     * The host portion of a normalized key: strips the {@code :port} suffix and the
     * {@code [..]} brackets off a v6 key.
     */
    public static String hostOf(String key) {
        if (key == null) return null;
        // Assumes a non-empty key, as produced by normalize and keyOf.
        if (key.charAt(0) == '[') {
            int end = key.indexOf(']');
            return end > 0 ? key.substring(1, end) : key;
        }
        int lastColon = key.lastIndexOf(':');
        if (lastColon >= 0 && key.indexOf(':') == lastColon) {
            // single colon → host:port (IPv4/hostname); a multi-colon bare v6 has no port here.
            return key.substring(0, lastColon);
        }
        return key;
    }

    /** The port of a normalized key, defaulting to the Minecraft port when there is no valid
     *  explicit port. -1 for a null key. */
    public static int portOf(String key) {
        if (key == null) return -1;
        int colon;
        if (key.charAt(0) == '[') {
            int end = key.indexOf(']');
            if (end < 0) return DEFAULT_PORT;
            // The search starts at the closing bracket, skipping the colons inside it, so
            // "[::1]:8080" gives 8080.
            colon = key.indexOf(':', end);
        } else {
            colon = key.lastIndexOf(':');
            if (colon >= 0 && key.indexOf(':') != colon) {
                // multi-colon bare v6 → default port, ambiguous suffix is not a port.
                return DEFAULT_PORT;
            }
        }
        if (colon < 0) return DEFAULT_PORT;
        int parsed = parsePort(key.substring(colon + 1));
        return parsed > 0 ? parsed : DEFAULT_PORT;
    }

    private static String trimDots(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '.') end--;
        return s.substring(0, end);
    }

    /** 1-65535 only; anything else → -1. */
    private static int parsePort(String s) {
        // At most five digits keeps n below 100000 with no int overflow. Signs and spaces are
        // rejected, and "00080" gives 80.
        if (s.length() == 0 || s.length() > 5) return -1;
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return -1;
            n = n * 10 + (c - '0');
        }
        return (n >= 1 && n <= 65535) ? n : -1;
    }

    // -- routeability ------------------------------------------------------------------------
    // Local names and private/loopback/link-local/reserved address ranges are rejected.

    /** True when the target may be routed through the relay. */
    public static boolean isEligible(String serverKey) {
        String key = normalize(serverKey);
        if (key == null) return false;
        String h = hostOf(key);
        if (h == null || h.isEmpty()) return false;
        // The name checks rely on normalize having lowercased the host and trimmed trailing dots.
        if (h.equals("localhost") || h.endsWith(".localhost")) return false;
        if (h.equals("local") || h.endsWith(".local")) return false;
        if (h.equals("lan") || h.endsWith(".lan")) return false;
        if (h.indexOf(':') >= 0) return eligibleV6(h);
        if (isIpv4(h)) return eligibleV4(h);
        // A DNS name is treated as public.
        return true;
    }

    private static boolean isIpv4(String h) {
        // strict dotted-quad shape: digits and exactly 3 dots. A 2-part "172.20" or non-numeric
        // host falls through to the DNS branch.
        int dots = 0;
        for (int i = 0; i < h.length(); i++) {
            char c = h.charAt(i);
            if (c == '.') dots++;
            else if (c < '0' || c > '9') return false;
        }
        return dots == 3;
    }

    private static boolean eligibleV4(String h) {
        String[] p = h.split("\\.", -1);
        if (p.length != 4) return true;
        int[] o = new int[4];
        for (int i = 0; i < 4; i++) {
            // An empty part, as in "1..2.3", leaves the address treated like a DNS name, which is
            // eligible.
            if (p[i].isEmpty()) return true;
            // An octet of ten or more digits is no address, and too long for parseInt.
            if (p[i].length() > 9) return false;
            o[i] = Integer.parseInt(p[i]);
        }
        int a = o[0], b = o[1];
        // Rejected ranges: 0/8, 10/8, 127/8, 169.254/16, 172.16/12, 192.168/16, 100.64/10,
        // 198.18/15, 192.0.0/24, 192.0.2/24, 198.51.100/24 and 203.0.113/24.
        if (a == 0 || a == 10 || a == 127) return false;
        if (a == 169 && b == 254) return false;
        if (a == 172 && b >= 16 && b <= 31) return false;
        if (a == 192 && b == 168) return false;
        if (a == 100 && b >= 64 && b <= 127) return false;
        if (a == 198 && (b == 18 || b == 19)) return false;
        if (a == 192 && b == 0 && (o[2] == 0 || o[2] == 2)) return false;
        if (a == 198 && b == 51 && o[2] == 100) return false;
        if (a == 203 && b == 0 && o[2] == 113) return false;
        if (a >= 224) return false;
        return true;
    }

    private static boolean eligibleV6(String h) {
        String part = h;
        int zone = part.indexOf('%');
        // A zone suffix is ignored, so "fe80::1%eth0" is checked as "fe80::1".
        if (zone >= 0) part = part.substring(0, zone);
        if (part.equals("::") || part.equals("::1")) return false;
        if (part.startsWith("fe8") || part.startsWith("fe9") || part.startsWith("fea") || part.startsWith("feb")) {
            return false; // fe80::/10
        }
        if (part.startsWith("fc") || part.startsWith("fd")) return false; // fc00::/7 ULA
        if (part.startsWith("ff")) return false; // ff00::/8
        if (part.startsWith("2001:db8")) return false; // 2001:db8::/32 documentation
        if (part.startsWith("::ffff:") || part.startsWith("::FFFF:")) {
            String mapped = part.substring(7);
            // A mapped dotted-quad is checked as IPv4; any other tail counts as eligible.
            return !isIpv4(mapped) || eligibleV4(mapped);
        }
        return true;
    }

    /**
     * Build the ERT1 handshake line. Throws IllegalArgumentException on an invalid grant or
     * destination. Host may be v4/v6, without brackets.
     */
    public static String handshakeLine(String destinationToken, String host, int port) {
        // The token must be 1 to 3400 chars with no space or control char at or below 0x20, since
        // the line is space-separated and newline-terminated.
        if (destinationToken == null || destinationToken.isEmpty() || destinationToken.length() > 3_400) throw new IllegalArgumentException("bad grant for ERT1");
        for (int i = 0; i < destinationToken.length(); i++) {
            char c = destinationToken.charAt(i);
            if (c <= 0x20 || c == '\n' || c == '\r') throw new IllegalArgumentException("bad grant for ERT1");
        }
        if (host == null || host.isEmpty() || port < 1 || port > 65535) throw new IllegalArgumentException("bad destination for ERT1");
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            // Brackets are refused so an IPv6 host is sent bare, as in "ERT1 tok ::1 25565\n".
            if (c <= 0x20 || c == '[' || c == ']' || c == '\n' || c == '\r')
                throw new IllegalArgumentException("bad destination ip for ERT1");
        }
        String out = "ERT1 " + destinationToken + " " + host + " " + port + "\n";
        // With a 3400-char token, 5 + 3400 + 1 + host + 1 + 5 + 1 must stay within 4096, which
        // leaves at most 683 chars for the host.
        if (out.length() > MAX_LINE_BYTES) throw new IllegalArgumentException("ERT1 line too long");
        return out;
    }

    /**
     * Parse the relay's reply line. Strips trailing CR/LF/space/tab.
     * {@code OK} → ok; {@code ERR <code>} → err (unknown code → proto); anything else → proto.
     */
    public static Reply parseReply(String line) {
        if (line == null) return Reply.err("proto");
        String s = line;
        // strip trailing \r, \n, spaces and tabs.
        int end = s.length();
        while (end > 0) {
            char c = s.charAt(end - 1);
            // Only trailing whitespace is stripped, so " OK" and "ok" are proto, while "ERR  busy
            // " parses as busy.
            if (c == '\n' || c == '\r' || c == ' ' || c == '\t') end--;
            else break;
        }
        s = s.substring(0, end);
        if (s.equals("OK")) return OK;
        if (s.startsWith("ERR ")) {
            String code = s.substring(4).trim();
            // "ERR timeout" from the relay becomes proto because timeout is not in CODES.
            return Reply.err(isKnownCode(code) ? code : "proto");
        }
        return Reply.err("proto");
    }

    public static boolean isKnownCode(String code) {
        if (code == null) return false;
        for (String c : CODES) if (c.equals(code)) return true;
        return false;
    }
}
