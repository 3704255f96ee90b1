package es.belratix.menu.geoip;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Offline IP-to-country lookup against a range table file named by the {@value #PROPERTY} system
 * property. The file is memory-mapped once on a background thread; lookups are a binary search over
 * the mapped ranges and never block the caller while the file is still loading.
 *
 * <p>File layout (little-endian): a 24-byte header (8-byte signature, IPv4 range count, IPv6 range
 * count, country count, reserved zero), then two ASCII bytes per country code, then the IPv4 ranges,
 * then the IPv6 ranges. Each range is 34 bytes: 16-byte start, 16-byte end (IPv4 as IPv4-mapped IPv6)
 * and a 2-byte country index.
 */
public final class GeoIp {

    /** System property that names the country database file to open. */
    public static final String PROPERTY = "espectral.geoip";

    /** File signature at offset 0. */
    private static final byte[] MAGIC = {69, 83, 80, 71, 69, 79, 49, 0};

    private static final int HEADER_LEN = 24;

    /** Start (16) + end (16) + country index (2). */
    private static final int ENTRY_LEN = 34;

    /** Country codes follow the header directly. */
    private static final int COUNTRIES_OFF = HEADER_LEN;

    /** Open-once progress. IDLE -> LOADING -> READY|OFF, forward-only. */
    private enum State {
        IDLE,
        LOADING,
        READY,
        OFF
    }

    /**
     * Written only by ensureLoading and the loader thread, and only forward, so a reader that has
     * seen READY or OFF keeps seeing it.
     */
    private static volatile State state = State.IDLE;
    /**
     * Assigned before state becomes READY. Both fields are volatile, so a thread that reads READY
     * also sees this table.
     */
    private static volatile Table table;

    private GeoIp() {}

    /**
     * Two-letter country code of {@code address}, or {@code null} when there is no usable address,
     * the table is not loaded yet, or no range covers the address.
     */
    public static String country(InetAddress address) {
        if (address == null || !usable(address)) {
            return null;
        }
        // Null while the file is loading. The first call here also starts the load.
        Table t = table();
        if (t == null) {
            return null;
        }
        byte[] raw = address.getAddress();
        if (raw.length == 4) {
            return t.lookup(v4Mapped(raw), true);
        }
        if (raw.length != 16) {
            return null;
        }
        // A 16-byte IPv4-mapped address searches the IPv4 section, so both forms of one address
        // give the same answer.
        return t.lookup(raw, isV4Mapped(raw));
    }

    /** True once the table has loaded. Does not start loading. */
    public static boolean ready() {
        return state == State.READY;
    }

    /** True once loading has definitively failed or no file was configured. */
    public static boolean disabled() {
        return state == State.OFF;
    }

    /**
     * Kicks off the single load on a daemon background thread without blocking the caller; until
     * {@link #ready()} is {@code true}, {@link #country(InetAddress)} returns {@code null}.
     */
    public static void start() {
        table();
    }

    /**
     * Returns the loaded table, or {@code null} until the background load completes (or forever when
     * it fails). The first caller on {@code IDLE} starts the loader thread.
     */
    private static Table table() {
        // Read once so the READY check and the IDLE check see the same value.
        State current = state;
        if (current == State.READY) {
            return table;
        }
        if (current != State.IDLE) {
            return null;
        }
        ensureLoading();
        return null;
    }

    /** Advances {@code IDLE} -> {@code LOADING} exactly once under the monitor, then spawns the loader. */
    private static synchronized void ensureLoading() {
        // Checked again under the monitor: two callers can both see IDLE in table(), and only the
        // first may start a loader.
        if (state != State.IDLE) {
            return;
        }
        state = State.LOADING;
        Thread loader = new Thread(GeoIp::load, "espectral-geoip");
        // Daemon, so a load that is still running never keeps the JVM alive.
        loader.setDaemon(true);
        loader.setPriority(Thread.MIN_PRIORITY);
        loader.start();
    }

    /** Open-once: an unset, unreadable or malformed file settles OFF for the whole session. */
    private static void load() {
        String configured = System.getProperty(PROPERTY);
        if (configured == null || configured.trim().isEmpty()) {
            state = State.OFF;
            return;
        }
        Path path;
        try {
            path = Paths.get(configured.trim());
        } catch (RuntimeException e) {
            state = State.OFF;
            return;
        }
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
            long size = channel.size();
            // FileChannel.map rejects more than Integer.MAX_VALUE bytes, and every buffer offset
            // here is an int.
            if (size < HEADER_LEN || size > Integer.MAX_VALUE) {
                state = State.OFF;
                return;
            }
            // The mapping stays valid after the channel closes at the end of this block.
            ByteBuffer mapped = channel.map(FileChannel.MapMode.READ_ONLY, 0L, size)
                    .order(ByteOrder.LITTLE_ENDIAN);
            Table parsed = Table.parse(mapped);
            if (parsed == null) {
                state = State.OFF;
                return;
            }
            table = parsed;
            state = State.READY;
        } catch (IOException | RuntimeException e) {
            state = State.OFF;
        }
    }

    /**
     * Skips addresses that cannot carry a public country: wildcard, loopback, link-local, site-local,
     * multicast, 0.x.x.x / 255.x.x.x and IPv6 unique-local.
     */
    private static boolean usable(InetAddress address) {
        if (address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isLinkLocalAddress()
                || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return false;
        }
        byte[] raw = address.getAddress();
        if (raw.length == 4) {
            int first = raw[0] & 0xFF;
            return first != 0 && first != 0xFF;
        }
        return (raw[0] & 0xFE) != (0xFC); // fc00::/7 unique-local; fc00/fd00 -> 0xFC after the mask
    }

    /** Whether a 16-byte address is of the form {@code ::ffff:a.b.c.d}. */
    private static boolean isV4Mapped(byte[] raw) {
        for (int i = 0; i < 10; i++) {
            if (raw[i] != 0) {
                return false;
            }
        }
        return (raw[10] & 0xFF) == 0xFF && (raw[11] & 0xFF) == 0xFF;
    }

    /** Widens an IPv4 address to its IPv4-mapped IPv6 form. */
    private static byte[] v4Mapped(byte[] raw) {
        byte[] mapped = new byte[16];
        mapped[10] = -1;
        mapped[11] = -1;
        System.arraycopy(raw, 0, mapped, 12, 4);
        return mapped;
    }

    /** Read-only view of the mapped range table. */
    private static final class Table {
        private final ByteBuffer buffer;
        private final int v4Count;
        private final int v6Count;
        private final int countryCount;
        private final int v4Base;
        private final int v6Base;

        private Table(ByteBuffer buffer, int v4Count, int v6Count, int countryCount) {
            this.buffer = buffer;
            this.v4Count = v4Count;
            this.v6Count = v6Count;
            this.countryCount = countryCount;
            // Cannot overflow: parse only builds a Table whose exact size equals the mapped
            // capacity, which is at most Integer.MAX_VALUE.
            v4Base = COUNTRIES_OFF + countryCount * 2;
            v6Base = v4Base + v4Count * ENTRY_LEN;
        }

        /** Validates the header and the exact file size; {@code null} when malformed. */
        static Table parse(ByteBuffer buffer) {
            if (buffer.capacity() < HEADER_LEN) {
                return null;
            }
            for (int i = 0; i < MAGIC.length; i++) {
                if (buffer.get(i) != MAGIC[i]) {
                    return null;
                }
            }
            // Read unsigned, so a count with the top bit set is rejected by the caps below instead
            // of turning negative.
            long v4 = Integer.toUnsignedLong(buffer.getInt(8));
            long v6 = Integer.toUnsignedLong(buffer.getInt(12));
            long countries = Integer.toUnsignedLong(buffer.getInt(16));
            long reserved = Integer.toUnsignedLong(buffer.getInt(20));
            if (reserved != 0L || countries > 65535L || v4 > 16777215L || v6 > 16777215L) {
                return null;
            }
            // Computed in long: the largest allowed counts give 1,140,981,714 bytes. An exact
            // match means every code and range lies inside the buffer.
            long expected = HEADER_LEN + countries * 2L + (v4 + v6) * ENTRY_LEN;
            if (expected != buffer.capacity()) {
                return null;
            }
            return new Table(buffer, (int) v4, (int) v6, (int) countries);
        }

        /**
         * Finds the last range whose start is not above {@code key}, then checks that its end covers
         * {@code key}. Returns the range's country code when it is two uppercase letters.
         */
        String lookup(byte[] key, boolean useV4) {
            int base = useV4 ? v4Base : v6Base;
            int count = useV4 ? v4Count : v6Count;
            int lo = 0;
            // Upper-bound search. It assumes each section is sorted by start and ends with lo
            // equal to the number of starts not above key; e.g. starts 10, 20, 30 and key 25 give
            // lo = 2, entry 1.
            int hi = count;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (compare(base + mid * ENTRY_LEN, key) <= 0) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            int index = lo - 1;
            if (index < 0) {
                return null;
            }
            int entry = base + index * ENTRY_LEN;
            // The key falls in the gap after the nearest lower range.
            if (compare(entry + 16, key) < 0) {
                return null;
            }
            int country = buffer.getShort(entry + 32) & 0xFFFF;
            // A country index past the code table is treated as no match instead of being read.
            if (country >= countryCount) {
                return null;
            }
            int at = COUNTRIES_OFF + country * 2;
            char hiChar = (char) (buffer.get(at) & 0xFF);
            char loChar = (char) (buffer.get(at + 1) & 0xFF);
            if (hiChar >= 'A' && hiChar <= 'Z' && loChar >= 'A' && loChar <= 'Z') {
                return new String(new char[] {hiChar, loChar});
            }
            return null;
        }

        /** Unsigned big-endian comparison of the 16 bytes at {@code at} against {@code key}. */
        private int compare(int at, byte[] key) {
            // Masking to 0..255 makes bytes 0x80 and above sort after 0x7F, which matches address
            // order.
            for (int i = 0; i < 16; i++) {
                int a = buffer.get(at + i) & 0xFF;
                int b = key[i] & 0xFF;
                if (a != b) {
                    return a < b ? -1 : 1;
                }
            }
            return 0;
        }
    }
}
