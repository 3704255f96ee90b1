package es.belratix.menu.geoip;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client-side GeoIP lookup that maps a server to a two-letter country code.
 *
 * <p>The table is a local file named by the {@value #PROPERTY} system property; without it GeoIP
 * stays off and every lookup answers {@code null}. The file is memory-mapped and loaded once, on a
 * daemon thread, the first time a table is needed.</p>
 *
 * <h3>Table format (ESPGEO1)</h3>
 * <p>A 24-byte header - the 8-byte magic, then four little-endian {@code uint32}: the IPv4 range
 * count, the IPv6 range count, the country count and a reserved word that must be {@code 0} -
 * followed by two ASCII bytes per country code, then the IPv4 ranges and the IPv6 ranges. Each
 * range is a 34-byte record, sorted by range start:</p>
 * <table>
 *   <caption>Record layout</caption>
 *   <tr><th>offset</th><th>size</th><th>field</th></tr>
 *   <tr><td>0</td><td>16</td><td>range start, big-endian - IPv4 mapped into IPv6 (::ffff:a.b.c.d)</td></tr>
 *   <tr><td>16</td><td>16</td><td>range end, big-endian, in the same form</td></tr>
 *   <tr><td>32</td><td>2</td><td>country index, unsigned little-endian</td></tr>
 * </table>
 *
 * <p>Results are cached per server key; the cache is cleared wholesale once it grows past
 * {@link #CACHE_MAX} entries.</p>
 */
public final class GeoIp {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    /** System property naming the table file to load; GeoIP stays off without it. */
    public static final String PROPERTY = "espectral.geoip";

    /** Header magic of an ESPGEO1 table (offsets 0-7). */
    public static final byte[] MAGIC = {
            'E', 'S', 'P', 'G', 'E', 'O', '1', 0
    };

    /** Bytes before the country codes: magic + four little-endian {@code uint32}. */
    public static final int HEADER_LEN = 24;

    /** Bytes per record: 2 * 16-byte addresses + a 2-byte country index. */
    public static final int ENTRY_LEN = 34;

    /** The one process-wide lookup; its table is loaded lazily, off the calling thread. */
    private static final GeoIp INSTANCE = new GeoIp();

    /** Cached-empty sentinel: the lookup resolved, to no country. */
    private static final String NONE = "";

    /** Size past which the result cache is cleared. */
    private static final int CACHE_MAX = 2048;

    /** server key -> resolved country, or {@link #NONE} when the lookup came up empty. */
    private final ConcurrentHashMap<String, String> byServer = new ConcurrentHashMap<>();

    /** server key -> address captured before the table finished loading; resolved on arrival. */
    private final ConcurrentHashMap<String, InetAddress> pending = new ConcurrentHashMap<>();

    /** Per-thread "which server the next {@link #resolved} call belongs to" - see {@link #resolveStarted}. */
    private final ThreadLocal<String> resolving = new ThreadLocal<String>();

    /** The parsed table once the loader finishes; {@code null} meanwhile or when it failed. */
    private volatile Table table;

    /** Set once the loader decided GeoIP is off for this process (no property, or an unusable table). */
    private volatile boolean off;

    /**
     * Guarded by this object's monitor. It stops a second loader thread from starting while the
     * first is still running and table is still null.
     */
    private boolean started;

    private GeoIp() {
    }

    public static GeoIp getInstance() {
        return INSTANCE;
    }

    /**
     * The country of {@code serverKey}'s address, or {@code null} when GeoIP is off, the table could
     * not be read, no address was recorded for the server, or the address is not in the table.
     *
     * <p>Never blocks on the table: while it is still loading this returns {@code null}; once it is
     * loaded, an address recorded earlier is resolved and cached.</p>
     *
     * @param serverKey the cache identity of the server, any stable string
     */
    public String country(String serverKey) {
        if (serverKey == null) {
            return null;
        }
        String cached = byServer.get(serverKey);
        if (cached == null) {
            Table t = table();
            if (t == null) {
                return null; // off, broken, or still loading
            }
            // remove rather than get, so this thread and the loader never both resolve the same
            // address. Whichever removes it stores the result. This also picks up an address put
            // after the loader finished draining.
            InetAddress address = pending.remove(serverKey);
            if (address != null) {
                store(serverKey, t.country(address));
                // Read back so that a missing country comes through as the NONE sentinel.
                cached = byServer.get(serverKey);
            }
            if (cached == null) {
                return null; // no address was ever recorded for this server
            }
        }
        return NONE.equals(cached) ? null : cached;
    }

    /**
     * Tells this thread which server the next {@link #resolved} call belongs to; {@code null} clears it.
     */
    public void resolveStarted(String serverKey) {
        if (serverKey == null) {
            resolving.remove();
        } else {
            resolving.set(serverKey);
        }
    }

    /**
     * Records {@code address} for the server last announced via {@link #resolveStarted} on this
     * same thread, and clears that announcement.
     */
    public void resolved(InetAddress address) {
        String serverKey = resolving.get();
        // Cleared before recording, so a stale key cannot attach to an address from a later,
        // unannounced resolution. Without an announcement the key is null and record does nothing.
        resolving.remove();
        record(serverKey, address);
    }

    /**
     * Feeds a resolved address for {@code serverKey} into the lookup. A no-op when either argument
     * is {@code null} or GeoIP is off; kept pending until the table has loaded.
     */
    public void record(String serverKey, InetAddress address) {
        // Once off is set, addresses are no longer kept, because no table will ever arrive to
        // resolve them.
        if (serverKey == null || address == null || off) {
            return;
        }
        Table t = table();
        if (t == null) {
            pending.put(serverKey, address); // not loaded yet - resolve it when the table arrives
            return;
        }
        store(serverKey, t.country(address));
    }

    private void store(String serverKey, String country) {
        // Clearing drops every cached result, and their pending addresses were already removed.
        // Those servers answer null until an address is recorded again. A single thread never
        // leaves more than 2049 entries.
        if (byServer.size() > CACHE_MAX) {
            byServer.clear();
        }
        byServer.put(serverKey, country == null ? NONE : country);
    }

    /** The parsed table, or {@code null} while it loads or when GeoIP is permanently off. Starts the load once. */
    public Table table() {
        Table t = table;
        if (t != null) {
            return t;
        }
        if (off) {
            return null;
        }
        synchronized (this) {
            // Rechecked under the lock, because another thread may have started the loader or
            // finished loading since the unsynchronised reads.
            if (table == null && !off && !started) {
                started = true;
                startLoader();
            }
        }
        // Usually still null right after starting the loader. Callers treat that as not loaded yet
        // and never wait.
        return table;
    }

    private void startLoader() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, "Espectral GeoIP");
        thread.setDaemon(true); // must never keep the JVM alive
        thread.start();
    }

    private void load() {
        String path = System.getProperty(PROPERTY);
        // A blank property counts as unset. The path is trimmed before use.
        if (path == null || path.trim().isEmpty()) {
            off = true; // no table configured: no lookup
            return;
        }
        Table parsed;
        try {
            parsed = Table.open(Paths.get(path.trim()));
        } catch (IOException e) {
            LOGGER.warn("[geoip] cannot read {}: {}", path, e.toString());
            off = true;
            return;
        } catch (RuntimeException e) {
            LOGGER.warn("[geoip] unusable table {}: {}", path, e.toString());
            off = true;
            return;
        }
        // Published before draining pending, so a concurrent record() that sees the table stores
        // directly instead of adding to pending.
        table = parsed;
        // Addresses captured while loading become countries now.
        for (String serverKey : pending.keySet()) {
            // remove returns null when a concurrent country() call already took this entry.
            InetAddress address = pending.remove(serverKey);
            if (address != null) {
                store(serverKey, parsed.country(address));
            }
        }
    }

    /** A parsed, memory-mapped table. Immutable after {@link #open}. */
    public static final class Table {

        private final MappedByteBuffer buffer;

        private final String[] countries;

        /** Record counts of the two range blocks. */
        private final int v4Count;

        private final int v6Count;

        /** Absolute offsets of the two range blocks inside {@link #buffer}. */
        private final int v4Offset;

        private final int v6Offset;

        private Table(MappedByteBuffer buffer, String[] countries, int v4Count, int v6Count,
                      int v4Offset, int v6Offset) {
            this.buffer = buffer;
            this.countries = countries;
            this.v4Count = v4Count;
            this.v6Count = v6Count;
            this.v4Offset = v4Offset;
            this.v6Offset = v6Offset;
        }

        /**
         * Opens and validates an ESPGEO1 table.
         *
         * @throws IOException when the file is missing, truncated, or not this format
         */
        public static Table open(Path file) throws IOException {
            FileChannel channel = FileChannel.open(file, StandardOpenOption.READ);
            try {
                long size = channel.size();
                if (size < HEADER_LEN) {
                    throw new IOException("truncated header (" + size + " bytes)");
                }
                // Rejected because a mapped buffer and all offsets here are int-indexed.
                if (size > Integer.MAX_VALUE) {
                    throw new IOException("table too large (" + size + " bytes)");
                }
                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
                // Little-endian applies only to getInt and getShort. Addresses are read byte by
                // byte, so they stay in their big-endian file order.
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                for (int i = 0; i < MAGIC.length; i++) {
                    if (buffer.get(i) != MAGIC[i]) {
                        throw new IOException("bad magic (not an ESPGEO1 table)");
                    }
                }
                long v4 = buffer.getInt(8) & 0xffffffffL;
                long v6 = buffer.getInt(12) & 0xffffffffL;
                long countryCount = buffer.getInt(16) & 0xffffffffL;
                // Reserved word; anything but 0 is refused.
                int version = buffer.getInt(20);
                if (version != 0) {
                    throw new IOException("unsupported table version (reserved word is not 0)");
                }

                // Computed in long because two uint32 counts times 34 overflow int. Equality both
                // rejects truncated files and proves every later offset fits in an int. Example: 3
                // countries, 2 IPv4 and 1 IPv6 range give 24 + 6 + 3 * 34 = 132 bytes.
                long expected = HEADER_LEN + countryCount * 2L + (v4 + v6) * ENTRY_LEN;
                if (expected != size) {
                    // The file must be exactly as long as the header says.
                    throw new IOException("bad length: " + size + " bytes, header says " + expected);
                }
                // The country index is a 2-byte field, so a larger count could never be addressed.
                if (countryCount > 0xffff) {
                    throw new IOException("too many countries (" + countryCount + ")");
                }

                String[] countries = new String[(int) countryCount];
                for (int i = 0; i < countries.length; i++) {
                    // Each country code is two single-byte characters.
                    char hi = (char) (buffer.get(HEADER_LEN + 2 * i) & 0xff);
                    char lo = (char) (buffer.get(HEADER_LEN + 2 * i + 1) & 0xff);
                    countries[i] = new String(new char[]{hi, lo});
                }

                int v4Offset = HEADER_LEN + 2 * countries.length;
                // These casts and products cannot overflow, since the length check tied them to a
                // size of at most Integer.MAX_VALUE. With the 132-byte example, v4Offset is 30 and
                // v6Offset is 30 + 68 = 98.
                int v6Offset = v4Offset + (int) v4 * ENTRY_LEN;
                return new Table(buffer, countries, (int) v4, (int) v6, v4Offset, v6Offset);
            } finally {
                channel.close(); // the mapping outlives the channel
            }
        }

        /** Number of countries the table can name. */
        public int countryCount() {
            return countries.length;
        }

        /** Number of ranges across both blocks. */
        public int rangeCount() {
            return v4Count + v6Count;
        }

        /**
         * The country of {@code address}, or {@code null} when the address is not IPv4/IPv6, falls
         * in no range, or its range names an unknown country index.
         *
         * <p>Binary search over the sorted range block of the address's family.</p>
         */
        public String country(InetAddress address) {
            if (address == null) {
                return null;
            }
            // Copies the raw address: 4 bytes for IPv4, 16 for IPv6.
            byte[] raw = address.getAddress();
            if (raw.length != 4 && raw.length != 16) {
                return null;
            }
            // A 16-byte ::ffff:a.b.c.d address already has the stored form and is used as the key
            // unchanged. Every other 16-byte address searches the IPv6 block.
            boolean mapped = raw.length == 4 || isMapped(raw);
            // IPv4 ranges live in the IPv4 block even when the caller wrapped them in a v6 address.
            byte[] key = mapped && raw.length == 4 ? mapped(raw) : raw;
            int offset = mapped ? v4Offset : v6Offset;
            int count = mapped ? v4Count : v6Count;

            // Greatest range whose start <= the query; only that range can contain it.
            int index = upperBound(offset, count, key) - 1;
            if (index < 0) {
                return null;
            }
            int record = offset + index * ENTRY_LEN;
            // The range end is inclusive: a query equal to the end still matches.
            if (compare(record + 16, key) < 0) {
                return null; // the query lies after this range ends: a gap
            }
            int code = buffer.getShort(record + 32) & 0xffff;
            // An index past the country list yields null rather than an exception.
            return code < countries.length ? countries[code] : null;
        }

        /** IPv4 in its mapped IPv6 form, the way the table stores it ({@code ::ffff:a.b.c.d}). */
        private static byte[] mapped(byte[] v4) {
            byte[] v6 = new byte[16];
            v6[10] = (byte) 0xff;
            v6[11] = (byte) 0xff;
            v6[12] = v4[0];
            v6[13] = v4[1];
            v6[14] = v4[2];
            v6[15] = v4[3];
            return v6;
        }

        private static boolean isMapped(byte[] v6) {
            for (int i = 0; i < 10; i++) {
                if (v6[i] != 0) {
                    return false;
                }
            }
            return v6[10] == (byte) 0xff && v6[11] == (byte) 0xff;
        }

        /** Index of the first entry whose start is > {@code key}; entries below it start <= key. */
        private int upperBound(int offset, int count, byte[] key) {
            int low = 0;
            int high = count;
            while (low < high) {
                // The unsigned shift keeps the midpoint non-negative even if low + high overflows
                // int.
                int middle = (low + high) >>> 1;
                if (compare(offset + middle * ENTRY_LEN, key) <= 0) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return low;
        }

        /** Unsigned, byte-wise comparison of the 16-byte address at {@code offset} against {@code key}. */
        private int compare(int offset, byte[] key) {
            for (int i = 0; i < 16; i++) {
                // Masking to 0..255 makes the comparison unsigned, so 0x80 and above sort after
                // 0x7f, matching numeric address order.
                int a = buffer.get(offset + i) & 0xff;
                int b = key[i] & 0xff;
                if (a != b) {
                    return a < b ? -1 : 1;
                }
            }
            return 0;
        }
    }
}
