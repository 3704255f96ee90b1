/* Stand-in for Minecraft's server address: host and port (25565 by default). */
package net.minecraft;

public final class class_639 {

    private final String host;
    private final int port;

    public class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Parses "host", "host:port" or "[v6]:port"; null when it is not an address. */
    public static class_639 method_2950(String address) {
        // Bad input gives null in this stub; Minecraft's parse returns an invalid placeholder
        // address instead.
        if (address == null) return null;
        String s = address.trim();
        if (s.isEmpty()) return null;
        String host = s;
        int port = 25565;
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end < 0) return null;
            host = s.substring(1, end);
            if (end + 1 < s.length()) {
                if (s.charAt(end + 1) != ':') return null;
                try {
                    port = Integer.parseInt(s.substring(end + 2));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        } else if (s.indexOf(':') >= 0 && s.indexOf(':') == s.lastIndexOf(':')) {
            host = s.substring(0, s.indexOf(':'));
            try {
                port = Integer.parseInt(s.substring(s.indexOf(':') + 1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (port < 0 || port > 65535) return null;
        return new class_639(host, port);
    }

    public String method_2952() {
        return host;
    }

    public int method_2954() {
        return port;
    }
}
