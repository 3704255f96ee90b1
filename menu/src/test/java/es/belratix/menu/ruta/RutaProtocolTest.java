/*
 * Checks RutaProtocol's static helpers on fixed strings: normalize() and keyOf() give one
 * lower-case key per server, isEligible() accepts only public names and addresses, and
 * handshakeLine() refuses parts that would break its space-separated line.
 */
package es.belratix.menu.ruta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RutaProtocolTest {

    @Test
    void keysShareOneEntryPerServer() {
        // Traced: spaces are trimmed, letters are lower-cased, the trailing dot is dropped and
        // port 25565 is left out; other ports stay, and an empty port is dropped.
        assertEquals("example.com", RutaProtocol.normalize(" Example.COM.:25565 "));
        assertEquals("example.com:25566", RutaProtocol.normalize("example.com:25566"));
        assertEquals("host", RutaProtocol.normalize("host:"));
        assertEquals("[::1]", RutaProtocol.normalize("::1"));
        assertEquals("[::1]:25566", RutaProtocol.normalize("[::1]:25566"));
        assertEquals("[::1:25565]", RutaProtocol.normalize("::1:25565"), "a bare v6 is never split at a colon");
        // Port 0, a non-numeric port, text after the bracket and a blank input all give null.
        assertNull(RutaProtocol.normalize("host:0"));
        assertNull(RutaProtocol.normalize("host:abc"));
        assertNull(RutaProtocol.normalize("[::1]x"));
        assertNull(RutaProtocol.normalize("  "));

        assertEquals("[2001:db8::1]", RutaProtocol.keyOf("[2001:DB8::1]", 25565));
        assertEquals("play.example:25570", RutaProtocol.keyOf("Play.Example.", 25570));
        assertNull(RutaProtocol.keyOf("host", 0));
    }

    @Test
    void onlyPublicAddressesAndNamesAreEligible() {
        for (String yes : new String[] {"play.example.net", "mc.test:25566", "5.9.10.20", "172.32.0.1", "100.128.0.1",
                "[2a01:4f8::1]", "::ffff:5.9.10.20"}) {
            assertTrue(RutaProtocol.isEligible(yes), yes);
        }
        for (String no : new String[] {"localhost", "a.localhost", "nas.local", "box.lan", "10.1.2.3", "127.0.0.1",
                "0.1.2.3", "169.254.1.1", "172.16.0.1", "172.31.255.255", "192.168.1.5", "100.64.0.1", "198.18.0.1",
                "192.0.2.1", "198.51.100.1", "203.0.113.1", "224.0.0.1", "[::1]", "::", "[fe80::1%eth0]", "fd00::1",
                "ff02::1", "2001:db8::1", "::ffff:10.0.0.1", "::FFFF:192.168.0.1", "host:0", "8.8.8.99999999999"}) {
            assertFalse(RutaProtocol.isEligible(no), no);
        }
    }

    @Test
    void theHandshakeLineRefusesWhatWouldBreakIt() {
        // A bare IPv6 host is accepted, while a bracketed one is refused below.
        assertEquals("ERT1 tok ::1 25565\n", RutaProtocol.handshakeLine("tok", "::1", 25565));
        assertThrows(IllegalArgumentException.class, () -> RutaProtocol.handshakeLine("to k", "1.2.3.4", 1));
        assertThrows(IllegalArgumentException.class, () -> RutaProtocol.handshakeLine("", "1.2.3.4", 1));
        // 3401 token characters are too many; below, 3400 still fails beside a 700-character host.
        assertThrows(IllegalArgumentException.class, () -> RutaProtocol.handshakeLine("x".repeat(3401), "1.2.3.4", 1));
        assertThrows(IllegalArgumentException.class, () -> RutaProtocol.handshakeLine("tok", "[::1]", 1));
        assertThrows(IllegalArgumentException.class, () -> RutaProtocol.handshakeLine("tok", "1.2.3.4", 65536));
        assertThrows(IllegalArgumentException.class, () -> RutaProtocol.handshakeLine("x".repeat(3400), "h".repeat(700), 1));
    }
}
