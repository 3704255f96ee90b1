/*
 * Builds little-endian GeoIP table files in memory and runs them through GeoIp$Table's parse and
 * lookup, reached by reflection with setAccessible. table() writes the header, the code letters
 * and both range sections, and v6Form() turns every address into 16 bytes so IPv4 and IPv6 ranges
 * share one record layout. The last test checks RowExtras' ping colour thresholds and flag sprite
 * ids.
 */
package es.belratix.menu.geoip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GeoIpTest {

    /** An ESPGEO1 table: the header, the codes, then ranges of {start, end, country index}. */
    static byte[] table(String codes, int reserved, Object[][] v4, Object[][] v6) throws Exception {
        // 24 bytes: the 8-byte signature, then four 4-byte ints for the v4 count, the v6 count,
        // the code count and the reserved word.
        ByteBuffer head = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        // Codes are two letters each, so "DEUSd1" gives a count of 3: DE, US and d1.
        head.put("ESPGEO1\0".getBytes("US-ASCII")).putInt(v4.length).putInt(v6.length).putInt(codes.length() / 2).putInt(reserved);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array());
        out.write(codes.getBytes("US-ASCII"));
        for (Object[][] section : new Object[][][] {v4, v6}) {
            for (Object[] r : section) {
                out.write(v6Form((String) r[0]));
                out.write(v6Form((String) r[1]));
                // The index goes out low byte first to match the little-endian header; write(int)
                // keeps only the low 8 bits, so index 7 becomes 07 00.
                out.write((Integer) r[2] & 0xFF);
                out.write((Integer) r[2] >>> 8);
            }
        }
        return out.toByteArray();
    }

    private static byte[] v6Form(String ip) throws Exception {
        byte[] raw = InetAddress.getByName(ip).getAddress();
        if (raw.length == 16) return raw;
        // IPv4 becomes the mapped form ::ffff:a.b.c.d: ten zero bytes, two 0xFF bytes, then the
        // four address bytes at offsets 12 to 15.
        byte[] mapped = new byte[16];
        mapped[10] = mapped[11] = (byte) 0xFF;
        System.arraycopy(raw, 0, mapped, 12, 4);
        return mapped;
    }

    private static Object parse(byte[] file) throws Exception {
        Method parse = Class.forName("es.belratix.menu.geoip.GeoIp$Table").getDeclaredMethod("parse", ByteBuffer.class);
        parse.setAccessible(true);
        return parse.invoke(null, ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN));
    }

    private static String lookup(Object table, String ip) throws Exception {
        Method lookup = table.getClass().getDeclaredMethod("lookup", byte[].class, boolean.class);
        lookup.setAccessible(true);
        byte[] raw = InetAddress.getByName(ip).getAddress();
        // The table gets the 16-byte form plus a flag that is true only when getByName gave 4
        // bytes.
        return (String) lookup.invoke(table, v6Form(ip), raw.length == 4);
    }

    /**
     * With codes DE, US and d1, indexes 0 and 1 name DE and US, 7 points past the three codes, and
     * 2 names d1, which is not two capital letters.
     */
    private static final Object[][] V4 = {{"5.9.0.0", "5.9.255.255", 0}, {"31.13.64.0", "31.13.127.255", 1},
            {"40.0.0.0", "40.0.0.255", 7}, {"41.0.0.0", "41.0.0.255", 2}};
    private static final Object[][] V6 = {{"2a01:4f8::", "2a01:4f8:ffff:ffff:ffff:ffff:ffff:ffff", 0}};

    @Test
    void aTableIsTakenOnlyWithItsSignatureAZeroReservedWordAndTheExactSize() throws Exception {
        byte[] good = table("DEUSd1", 0, V4, V6);
        assertNotNull(parse(good));

        byte[] badMagic = good.clone();
        badMagic[0] = 'X';
        assertNull(parse(badMagic));
        assertNull(parse(table("DEUSd1", 1, V4, V6)), "reserved word must be zero");
        assertNull(parse(Arrays.copyOf(good, good.length + 1)), "one byte too many");
        assertNull(parse(Arrays.copyOf(good, good.length - 1)), "one byte short");
        assertNull(parse(Arrays.copyOf(good, 20)), "shorter than the header");
        byte[] hugeCount = good.clone();
        // Byte 11 is the high byte of the little-endian v4 count at offsets 8 to 11; 0x80 there
        // turns 4 into 0x80000004, negative as a signed int and far past any real count.
        hugeCount[11] = (byte) 0x80;
        assertNull(parse(hugeCount), "a count past the cap");
    }

    @Test
    void lookupsFindTheCoveringRangeAndOnlyTwoLetterCodes() throws Exception {
        Object t = parse(table("DEUSd1", 0, V4, V6));
        assertEquals("DE", lookup(t, "5.9.10.20"));
        assertEquals("DE", lookup(t, "5.9.255.255"), "the end is inclusive");
        assertEquals("US", lookup(t, "31.13.64.1"));
        assertEquals("DE", lookup(t, "2a01:4f8:1::1"));
        assertNull(lookup(t, "31.13.128.0"), "in the gap after a range");
        assertNull(lookup(t, "1.1.1.1"), "before the first range");
        assertNull(lookup(t, "40.0.0.1"), "a country index past the code table");
        assertNull(lookup(t, "41.0.0.1"), "a code that is not two capital letters");
    }

    @Test
    void pingColoursAndFlagSprites() {
        // Traced from the asserts: below 80 gives the first colour, 80 to 149 the second, 150 and
        // up the third, and -1 gets the same colour as 150.
        assertEquals(0xFF55FF55, RowExtras.pingColor(79));
        assertEquals(0xFFFFFF55, RowExtras.pingColor(80));
        assertEquals(0xFFFFFF55, RowExtras.pingColor(149));
        assertEquals(0xFFFF5555, RowExtras.pingColor(150));
        assertEquals(0xFFFF5555, RowExtras.pingColor(-1));

        assertEquals("espectral-menu:flags/de", String.valueOf(RowExtras.flagSprite("DE")));
        assertNull(RowExtras.flagSprite("xk"), "a region without a flag");
        assertNull(RowExtras.flagSprite("D"));
        assertNotNull(RowExtras.class.getResource("/assets/espectral-menu/textures/gui/sprites/flags/de.png"));
    }
}
