package es.belratix.menu.geoip;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_639;

/**
 * The {@code host:port -> InetAddress} map of resolved server addresses, filled by callers as they
 * resolve servers and read back when a server list row looks up its country.
 */
public final class ServerAddresses {

    private static final ConcurrentHashMap<String, InetAddress> BY_KEY = new ConcurrentHashMap<>();

    /** Size above which the map is cleared before the next insert. */
    private static final int MAX_ENTRIES = 1024;

    private ServerAddresses() {}

    /** {@code host:port} with the host lowercased: the map's only key shape. */
    public static String key(String host, int port) {
        // record and forServerIp both build keys here, so hosts that differ only in case share an
        // entry; e.g. ("Play.Host", 25565) gives "play.host:25565".
        return host.toLowerCase(Locale.ROOT) + ':' + port;
    }

    /** Records the resolved address behind a host/port tuple; ignores a {@code null} resolution. */
    public static void record(String host, int port, InetSocketAddress resolved) {
        if (resolved == null) {
            return;
        }
        // An unresolved InetSocketAddress returns a null address, which the overload below
        // ignores.
        record(host, port, resolved.getAddress());
    }

    /** Records the address behind a host/port tuple; ignores a missing host or address. */
    public static void record(String host, int port, InetAddress address) {
        if (host == null || host.isEmpty() || address == null) {
            return;
        }
        // Clearing drops every recorded address. Rows then show no flag until their server is
        // recorded again.
        if (BY_KEY.size() > MAX_ENTRIES) {
            BY_KEY.clear();
        }
        BY_KEY.put(key(host, port), address);
    }

    /** The recorded address behind a server entry's address string, or {@code null} if none was recorded. */
    public static InetAddress forServerIp(String serverIp) {
        if (serverIp == null || serverIp.isEmpty()) {
            return null;
        }
        class_639 address;
        try {
            address = class_639.method_2950(serverIp);
        } catch (RuntimeException malformed) {
            return null;
        }
        // record never stores an empty host, so a key built from one could not match anything.
        if (address == null || address.method_2952() == null || address.method_2952().isEmpty()) {
            return null;
        }
        return BY_KEY.get(key(address.method_2952(), address.method_2954()));
    }
}
