package es.belratix.menu.ruta;

import java.util.Locale;

/**
 * The ERT1 wire protocol, as a pure-Java seam.
 *
 * No Minecraft, Netty, or network imports: everything below runs in the plain JVM.
 */
public final class RutaProtocol {

    /** Upper bound for the handshake line. */
    public static final int MAX_LINE_BYTES = 4096;

    private RutaProtocol() {
    }

    /** The relay's host and port. */
    public static final String RELAY_HOST = "relay.menu.example";
    public static final int RELAY_PORT = 25565;
    /** Alternative relay port. */
    public static final int RELAY_FALLBACK_PORT = 443;

    /** The port assumed when an address names none. */
    public static final int DEFAULT_PORT = 25565;

    /** Timeout for connecting to the relay. */
    public static final int CONNECT_TIMEOUT_MS = 3000;

    /**
     * The whole handshake, from installation to {@code OK}.
     */
    public static final int HANDSHAKE_TIMEOUT_MS = 12000;

    /**
     * The longest reply line the handshake accepts before its newline.
     */
    public static final int MAX_REPLY_BYTES = 64;

    /**
     * Normalizes a server address into the internal {@code host[:port]} key.
     *
     * Accepts {@code host}, {@code host:port}, bracketed IPv6 with an optional port
     * and bare IPv6. The default port is left out of the key.
     *
     * @return {@code host} or {@code host:port} in lower case, {@code null} when it
     * cannot be interpreted.
     */
    public static String normalize(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;

        String host;
        String port;
        // In the bracketed form, only nothing or ':port' may follow ']', so "[::1]x" gives null.
        if (s.charAt(0) == '[') {
            int close = s.indexOf(']');
            if (close < 0) return null;
            host = s.substring(1, close);
            String rest = s.substring(close + 1);
            if (rest.isEmpty()) {
                port = null;
            } else if (rest.charAt(0) == ':') {
                port = rest.substring(1);
            } else {
                return null;
            }
        } else {
            int first = s.indexOf(':');
            int last = s.lastIndexOf(':');
            // Exactly one colon means host:port. With no colon, or two or more, the whole text is
            // the host, so "a:b:c" is taken as bare IPv6 on the default port.
            if (first >= 0 && first == last) {
                host = s.substring(0, first);
                port = s.substring(first + 1);
            } else {
                host = s; // bare IPv6 has more than one colon and reaches this branch
                port = null;
            }
        }

        // "Example.COM." becomes "example.com".
        host = trimDots(host.toLowerCase(Locale.ROOT));
        if (host.isEmpty()) return null;

        int portNumber = DEFAULT_PORT;
        // An empty port, as in "host:", means the default port.
        if (port != null && !port.isEmpty()) {
            portNumber = parsePort(port);
            if (portNumber <= 0) return null;
        }

        // A colon left in the host marks IPv6, which the key always brackets.
        boolean v6 = host.indexOf(':') >= 0;
        // The default port is dropped, so "Host" and "host:25565" both give "host".
        // "[2001:DB8::1]:25566" gives "[2001:db8::1]:25566".
        if (portNumber == DEFAULT_PORT) return v6 ? "[" + host + "]" : host;
        return v6 ? "[" + host + "]:" + portNumber : host + ":" + portNumber;
    }

    /**
     * Converts a host and port into that same key.
     *
     * @return {@code null} for a missing host or a port outside 1..65535.
     */
    public static String keyOf(String host, int port) {
        if (host == null || port < 1 || port > 65535) return null;
        // Unlike normalize, a host given as "[::1]" is unwrapped here and bracketed again below.
        String h = trimDots(host.trim().toLowerCase(Locale.ROOT));
        // IPv6 hosts are accepted with or without brackets.
        if (h.length() > 1 && h.charAt(0) == '[' && h.charAt(h.length() - 1) == ']')
            h = h.substring(1, h.length() - 1);
        if (h.isEmpty()) return null;
        boolean v6 = h.indexOf(':') >= 0;
        if (port == DEFAULT_PORT) return v6 ? "[" + h + "]" : h;
        return v6 ? "[" + h + "]:" + port : h + ":" + port;
    }

    /** The host of a normalized key, with the IPv6 brackets stripped. */
    public static String hostOf(String normalized) {
        if (normalized == null) return null;
        if (normalized.charAt(0) == '[') {
            int close = normalized.indexOf(']');
            return close > 0 ? normalized.substring(1, close) : normalized;
        }
        // Without brackets, only a single colon separates a port.
        int colon = normalized.lastIndexOf(':');
        if (colon < 0 || normalized.indexOf(':') != colon) return normalized; // bare v4/host or bare IPv6
        return normalized.substring(0, colon);
    }

    /** The port of a normalized key, the default port when it names none, or -1 for {@code null}. */
    public static int portOf(String normalized) {
        if (normalized == null) return -1;
        int colon;
        if (normalized.charAt(0) == '[') {
            int close = normalized.indexOf(']');
            // An unclosed bracket yields the default port.
            if (close < 0) return DEFAULT_PORT;
            colon = normalized.indexOf(':', close);
        } else {
            colon = normalized.lastIndexOf(':');
            if (colon >= 0 && normalized.indexOf(':') != colon) return DEFAULT_PORT; // bare IPv6
        }
        if (colon < 0) return DEFAULT_PORT;
        int port = parsePort(normalized.substring(colon + 1));
        // A port that does not parse also yields the default port, never -1.
        return port > 0 ? port : DEFAULT_PORT;
    }

    private static String trimDots(String host) {
        int end = host.length();
        while (end > 0 && host.charAt(end - 1) == '.') end--;
        return host.substring(0, end);
    }

    /** A port from 1 to 65535, or -1. Only up to five ASCII digits are accepted. */
    private static int parsePort(String s) {
        // At most five digits keeps the value under 100000, so the int cannot overflow. Leading
        // zeros pass: "00080" gives 80.
        if (s.length() == 0 || s.length() > 5) return -1;
        int value = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return -1;
            value = value * 10 + (c - '0');
        }
        return value >= 1 && value <= 65535 ? value : -1;
    }

    /**
     * Whether the route toggle may be offered for this server address at all.
     *
     * Rejects addresses that cannot be normalized, local names, and IPv4 or IPv6
     * literals in loopback, private, link-local, reserved, multicast or
     * documentation ranges. IPv4-mapped IPv6 is judged by its embedded IPv4
     * address. Any other hostname passes and is left to the relay.
     */
    public static boolean isEligible(String serverAddress) {
        String key = normalize(serverAddress);
        if (key == null) return false;
        String host = hostOf(key);
        // hostOf returns the text inside the brackets, so an IPv6 host keeps its colons and the
        // port is never part of it.
        if (host == null || host.isEmpty()) return false;

        // Names that never reach the internet.
        if (host.equals("localhost") || host.endsWith(".localhost")
                || host.equals("local") || host.endsWith(".local")
                || host.equals("lan") || host.endsWith(".lan")) return false;

        // Any colon here means IPv6, because the port has already been split off.
        if (host.indexOf(':') >= 0) return eligibleV6(host);
        if (isIpv4(host)) return eligibleV4(host);

        // Any other hostname is left to the relay.
        return true;
    }

    /**
     * Requires digits and exactly three dots, so "1.2.3" is treated as a hostname. Empty octets
     * such as "1..2.3" still count and are settled in eligibleV4.
     */
    private static boolean isIpv4(String host) {
        int dots = 0;
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == '.') dots++;
            else if (c < '0' || c > '9') return false;
        }
        return dots == 3;
    }

    private static boolean eligibleV4(String host) {
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return true; // not a dotted quad; treated like a hostname
        int[] o = new int[4];
        for (int i = 0; i < 4; i++) {
            if (parts[i].isEmpty()) return true; // empty octet; treated like a hostname
            if (parts[i].length() > 9) return false; // too long for an octet (and for parseInt)
            o[i] = Integer.parseInt(parts[i]);
        }
        int a = o[0];
        int b = o[1];

        if (a == 0) return false;                          // 0.0.0.0/8
        if (a == 10) return false;                         // 10.0.0.0/8
        if (a == 127) return false;                        // 127.0.0.0/8 (loopback)
        if (a == 169 && b == 254) return false;            // 169.254.0.0/16 link-local
        if (a == 172 && b >= 16 && b <= 31) return false;  // 172.16.0.0/12
        if (a == 192 && b == 168) return false;            // 192.168.0.0/16 private
        if (a == 100 && b >= 64 && b <= 127) return false; // 100.64.0.0/10 cgnat
        if (a == 198 && (b == 18 || b == 19)) return false; // 198.18.0.0/15 reserved
        if (a == 192 && b == 0 && (o[2] == 0 || o[2] == 2)) return false; // 192.0.0/24, 192.0.2/24 docs
        if (a == 198 && b == 51 && o[2] == 100) return false; // 198.51.100.0/24 docs
        if (a == 203 && b == 0 && o[2] == 113) return false;  // 203.0.113.0/24 docs
        if (a >= 224) return false;                          // multicast / reserved / broadcast

        return true;
    }

    private static boolean eligibleV6(String host) {
        String h = host;
        // A zone suffix is dropped first, so "fe80::1%eth0" is judged as "fe80::1".
        int zone = h.indexOf('%');
        if (zone >= 0) h = h.substring(0, zone);

        if (h.equals("::") || h.equals("::1")) return false;                     // unspecified / loopback
        // These are text prefix tests and rely on normalize having lower-cased the host.
        if (h.startsWith("fe8") || h.startsWith("fe9")
                || h.startsWith("fea") || h.startsWith("feb")) return false;     // fe80::/10 link-local
        if (h.startsWith("fc") || h.startsWith("fd")) return false;              // fc00::/7 unique-local
        if (h.startsWith("ff")) return false;                                    // ff00::/8 multicast
        if (h.startsWith("2001:db8")) return false;                              // 2001:db8::/32 documentation

        // IPv4-mapped `::ffff:a.b.c.d`: judged by the embedded IPv4 address.
        if (h.startsWith("::ffff:") || h.startsWith("::FFFF:")) {
            String tail = h.substring(7);
            return !isIpv4(tail) || eligibleV4(tail);
        }

        return true;
    }

    // -- building / reading ----------------------------------------------------

    /**
     * Builds the single line that precedes the Minecraft session:
     * {@code ERT1 <grant> <ip> <port>\n}.
     *
     * @return the line including {@code \n}.
     * @throws IllegalArgumentException for a grant or destination that cannot be encoded,
     *                                  or a line longer than {@link #MAX_LINE_BYTES}.
     */
    public static String handshakeLine(String grant, String destIp, int destPort) {
        // A 3400-character grant plus "ERT1 ", two spaces, the ip, up to five port digits and the
        // newline must still fit MAX_LINE_BYTES, which is checked after building.
        if (grant == null || grant.isEmpty() || grant.length() > 3400)
            throw new IllegalArgumentException("bad grant for ERT1");
        for (int i = 0; i < grant.length(); i++) {
            char c = grant.charAt(i);
            // c <= ' ' rejects the space and every control character, so the line splits into
            // exactly four space-separated fields.
            if (c <= ' ' || c == '\n' || c == '\r')
                throw new IllegalArgumentException("bad grant for ERT1");
        }
        if (destIp == null || destIp.isEmpty() || destPort < 1 || destPort > 65535)
            throw new IllegalArgumentException("bad destination for ERT1");
        for (int i = 0; i < destIp.length(); i++) {
            char c = destIp.charAt(i);
            // IPv6 goes on the line bare, without brackets.
            if (c <= ' ' || c == '[' || c == ']' || c == '\n' || c == '\r')
                throw new IllegalArgumentException("bad destination ip for ERT1");
        }
        String line = "ERT1 " + grant + " " + destIp + " " + destPort + "\n";
        // The length is counted in chars, and the handler encodes the line as US-ASCII.
        if (line.length() > MAX_LINE_BYTES)
            throw new IllegalArgumentException("ERT1 line too long");
        return line;
    }

    /** The answer to the handshake, reduced to two outcomes and a code. */
    public static final class Reply {
        public final boolean ok;
        /** {@code "ok"} or the error code. Always filled in. */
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
     * Every OK reply shares this instance.
     */
    private static final Reply OK = Reply.ok();

    /**
     * Reads the relay's single line.
     *
     * The answers are {@code OK} and {@code ERR <code>}. An unknown code, and
     * anything else, becomes {@code proto}.
     *
     * @param line the reply line
     */
    public static Reply parseReply(String line) {
        if (line == null) return Reply.err("proto");
        // Only trailing whitespace is stripped, and the match is case sensitive, so " OK" and "ok"
        // both give proto.
        String s = line;
        // Strips trailing line breaks, spaces and tabs only.
        int end = s.length();
        while (end > 0) {
            char c = s.charAt(end - 1);
            if (c == '\n' || c == '\r' || c == ' ' || c == '\t') end--;
            else break;
        }
        s = s.substring(0, end);

        if (s.equals("OK")) return OK;
        // "ERR" alone, without the space, also gives proto.
        if (!s.startsWith("ERR ")) return Reply.err("proto");

        // "ERR  auth " gives auth. "ERR timeout" gives proto, since CODES holds only the relay's
        // codes.
        String code = s.substring(4).trim();
        return Reply.err(isKnownCode(code) ? code : "proto");
    }

    /**
     * The client's own codes, such as timeout and unreachable, are absent, so the relay cannot
     * produce them through parseReply.
     */
    private static final String[] CODES = {
            "proto",
            "auth",
            "expired",
            "notmvp",
            "dest",
            "limit",
            "connect",
            "busy",
    };

    /** Whether the code is one the relay sends. */
    public static boolean isKnownCode(String code) {
        if (code == null) return false;
        for (String k : CODES) if (k.equals(code)) return true;
        return false;
    }
}
