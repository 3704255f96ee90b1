/*
 * Writes a small geo table, a server list and a config that already marks one address as routed,
 * then starts the client on them. It reads printed frames while hovering rows and checks the route
 * decision for an address without a grant. It then tries a routed join and turns the route off
 * again.
 */
package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.belratix.menu.ruta.Ruta;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_500;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The multiplayer screen as a player meets it: ping labels, flags, the route column and a routed join. */
class ServerListTest {

    @TempDir
    Path dir;

    /** An ESPGEO1 table with one IPv4 range, 5.9.0.0-5.9.255.255 in DE. */
    private static byte[] table() {
        // The buffer is little-endian and 60 bytes long; the stretches skipped by position stay
        // zero because allocate zero-fills the buffer.
        ByteBuffer b = ByteBuffer.allocate(24 + 2 + 34).order(ByteOrder.LITTLE_ENDIAN);
        b.put("ESPGEO1\0".getBytes()).putInt(1).putInt(0).putInt(1).putInt(0).put("DE".getBytes());
        // As a byte, -1 is 0xFF wherever it is written.
        b.position(b.position() + 10).put((byte) -1).put((byte) -1).put(new byte[] {5, 9, 0, 0});
        b.position(b.position() + 10).put((byte) -1).put((byte) -1).put(new byte[] {5, 9, -1, -1});
        return b.putShort((short) 0).array();
    }

    @Test
    void rowsShowPingFlagAndRouteStateAndARoutedJoinIsRefusedWithoutAGrant() throws Exception {
        Files.write(dir.resolve("geo.bin"), table());
        // The path is given with spaces around it, as a launcher line may pass it.
        System.setProperty("espectral.geoip", " " + dir.resolve("geo.bin") + " ");
        // Two public addresses fall inside the table's range, and the third is a private one.
        Files.writeString(dir.resolve("servers.txt"), "Alpha 5.9.10.20\nRouted 5.9.20.30\nHome 192.168.1.5\n");
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/espectral-menu.json"), "{\"rutaRoutes\":[\"5.9.20.30\"]}");
        class_310 client = StandInGame.start(dir);

        // Rows start at y 36, 36 apart; the route column is at x 450-470, the flag left of the ping label.
        client.method_1507(new class_500(client.field_1755));
        String list = StandInGame.run(client, "wait 10\nmove 366 40\nwait 1\nprint\n"
                + "move 460 90\nwait 1\nprint\nmove 460 54\nwait 1\nprint\n");
        // Each print ends with == end, so the split gives one frame per print: hovering the first
        // row, then the second row's route column, then the first row's route column.
        String[] frames = list.split("== end");
        // The rows at y 36 and 108 print their ping one pixel lower, at 37 and 109.
        assertTrue(frames[0].matches("(?s).*\\[\\d+,37\\] \\d+ ms.*\\[\\d+,109\\] \\d+ ms.*"), frames[0]);
        // The flag's tooltip: one line each for the country, the attribution and its address.
        assertTrue(frames[0].matches("(?s).*\\] Germany\n.*\\] IP geolocation by DB-IP\n.*\\] https://db-ip.com\n.*"), frames[0]);
        assertTrue(frames[0].contains("[247,84] Ruta: no grant"), frames[0]);
        assertTrue(frames[1].contains("Routed, but Ruta Espectral is not available"), frames[1]);
        assertFalse(frames[2].contains("Ruta Espectral"), "no route button on an unrouted row without a grant");

        Ruta.Decision d = Ruta.decide("5.9.20.30");
        assertEquals(Ruta.State.BLOCKED, d.state);
        assertEquals("nogrant", d.code);
        // Selects the routed row and joins it; the refusal text is printed, and a further click
        // dismisses it.
        String join = StandInGame.run(client, "click 300 80\nclick 240 318\nwait 10\nprint\nclick 320 230\nwait 2\n");
        assertTrue(join.contains("Ruta Espectral needs an MVP grant, and none was found."), join);

        // Clicking the routed row's route column turns the route off, which also rewrites the
        // config file.
        StandInGame.run(client, "click 460 90\nwait 2\n");
        assertNull(Ruta.recentFailure("5.9.20.30"), "turning the route off forgets the old failure");
        assertFalse(Files.readString(dir.resolve("config/espectral-menu.json")).contains("5.9.20.30"));
        Ruta.setRouted("192.168.1.5", true);
        assertEquals(Ruta.State.NONE, Ruta.decide("192.168.1.5").state, "a private address is never routed");
    }
}
