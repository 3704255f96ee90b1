/*
 * Exercises WardrobeBridge and SuiteCosmeticsScreen against BridgeStandIn, which answers for an
 * account without MVP. Loads and patches run in the background: each finished exchange moves
 * serial, and busy shows one in flight. patch and await therefore read serial before asking, then
 * wait until it moves and nothing is busy. The first test checks the screen text, the saved badge
 * switch and the parsed wardrobe. The second checks that each refused patch maps to a message key
 * and leaves the wardrobe as it was, and that a bridge with another token reads as offline.
 */
package es.belratix.menu.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.belratix.menu.StandInGame;
import es.belratix.menu.ui.SuiteCosmeticsScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.bridge.BridgeStandIn;

/** The wardrobe screen and its exchanges with the bridge stand-in, which answers for an unpaid account. */
class WardrobeBridgeTest {

    @TempDir
    static Path dir;
    static class_310 client;
    static BridgeStandIn bridge;
    static final ByteArrayOutputStream bridgeLog = new ByteArrayOutputStream();

    @BeforeAll
    static void startWithTheBridge() throws Exception {
        // The bridge field is kept because the second test stops it and starts it again on the
        // same port.
        bridge = BridgeStandIn.start(0, System.getenv("ESPECTRAL_BRIDGE_TOKEN"), new PrintStream(bridgeLog, true, StandardCharsets.UTF_8));
        System.setProperty("espectral.bridge.url", "http://127.0.0.1:" + bridge.port());
        client = StandInGame.start(dir);
    }

    @Test
    void theScreenLoadsTheUnpaidWardrobeAndItsSwitchPatchesIt() throws Exception {
        client.method_1507(new SuiteCosmeticsScreen(null));
        // The script waits 10 frames for the load and prints the screen. It then clicks at 173,80,
        // waits and prints again. Text before the first == end marker is the first print only.
        String shown = StandInGame.run(client, "wait 10\nprint\nclick 173 80\nwait 10\nprint\n");
        List<String> before = shown.substring(0, shown.indexOf("== end")).lines().toList();
        // Printed lines are indented two spaces and start with the [x,y] position, so these exact
        // strings pin both text and layout.
        assertTrue(before.contains("  [118,98] Wearing cosmetics needs MVP"), shown);
        assertTrue(before.contains("  [287,115] Back   None"), shown);
        assertTrue(shown.substring(shown.indexOf("== end")).contains("Badge   ·   On"), "the badge switch was saved: " + shown);
        // The click sends a patch with share true as its only field.
        assertTrue(bridgeLog.toString(StandardCharsets.UTF_8).contains("cosmetics {\"patch\":{\"share\":true}}"));

        WardrobeBridge.Wardrobe view = WardrobeBridge.wardrobe();
        assertFalse(view.mvp());
        assertTrue(view.share());
        assertEquals(List.of("espalda", "cuello", "cabeza", "elitros"), view.slots().stream().map(WardrobeBridge.Slot::id).toList());
        // Index 1 is cuello. Its first item gives id, required flag, and the Spanish and English
        // names in that order.
        WardrobeBridge.Item scarf = view.slots().get(1).items().get(0);
        assertEquals(List.of("bufanda_prueba", "supporter", "Bufanda de prueba", "Test scarf"),
                List.of(scarf.id(), scarf.requires(), scarf.es(), scarf.en()));

        // A null in the loadout clears that slot, so after the patch only espalda remains. A patch
        // that succeeds leaves no error key.
        patch("{\"loadout\":{\"espalda\":\"capa_prueba\",\"elitros\":null}}");
        assertNull(WardrobeBridge.errorKey());
        assertEquals(Map.of("espalda", "capa_prueba"), WardrobeBridge.wardrobe().loadout());
    }

    @Test
    void eachRefusalShowsItsMessageAndKeepsTheWardrobe() throws Exception {
        // Reloading first makes the wardrobe compared below the bridge's current one, not what the
        // previous test left.
        int loaded = WardrobeBridge.serial();
        WardrobeBridge.requestLoad();
        await(loaded);
        // An unknown item, an item in another slot, an unknown slot and a non-boolean share give
        // invalid. The scarf gives mvp for this account, and the cape worn with the ash elytra
        // gives exclusive.
        Map<String, String> refused = Map.of(
                "{\"loadout\":{\"espalda\":\"capa_inventada\"}}", "espectral.cosmetics.err.invalid",
                "{\"loadout\":{\"cabeza\":\"capa_prueba\"}}", "espectral.cosmetics.err.invalid",
                "{\"loadout\":{\"sombrero\":\"capa_prueba\"}}", "espectral.cosmetics.err.invalid",
                "{\"share\":\"yes\"}", "espectral.cosmetics.err.invalid",
                "{\"loadout\":{\"cuello\":\"bufanda_prueba\"}}", "espectral.cosmetics.err.mvp",
                "{\"loadout\":{\"espalda\":\"capa_prueba\",\"elitros\":\"elitros_ceniza\"}}", "espectral.cosmetics.err.exclusive");
        for (Map.Entry<String, String> r : refused.entrySet()) {
            WardrobeBridge.Wardrobe before = WardrobeBridge.wardrobe();
            patch(r.getKey());
            // errorCode goes into the message to show what the bridge answered. reachable stays
            // true because a refusal is still an answer.
            assertEquals(r.getValue(), WardrobeBridge.errorKey(), r.getKey() + " -> " + WardrobeBridge.errorCode());
            assertTrue(WardrobeBridge.reachable());
            assertEquals(before, WardrobeBridge.wardrobe());
        }
        // A known code maps to its own key, and an unrecognised code falls back to generic.
        assertEquals("espectral.cosmetics.err.noaccount", WardrobeBridge.errorKeyOf("BRIDGE_NO_ACCOUNT"));
        assertEquals("espectral.cosmetics.err.generic", WardrobeBridge.errorKeyOf("SOMETHING_NEW"));

        client.method_1507(new SuiteCosmeticsScreen(null));
        // With the screen open, the refusal message shows at the spot where the MVP notice stood.
        patch("{\"loadout\":{\"cuello\":\"bufanda_prueba\"}}");
        assertTrue(StandInGame.run(client, "wait 2\nprint\n").contains("  [118,98] That item needs MVP"));

        // A reply the bridge cannot prove (another key) counts as no bridge at all.
        int port = bridge.port();
        bridge.stop();
        BridgeStandIn other = BridgeStandIn.start(port, "another-token", new PrintStream(new ByteArrayOutputStream()));
        try {
            WardrobeBridge.requestLoad();
            await(WardrobeBridge.serial());
            assertFalse(WardrobeBridge.reachable());
            assertNull(WardrobeBridge.errorKey());
            assertTrue(StandInGame.run(client, "wait 2\nprint\n").contains("The wardrobe is offline"));
        } finally {
            // The original bridge is started again on the same port, token and log, so the shared
            // static state keeps working for anything after this test.
            other.stop();
            bridge = BridgeStandIn.start(port, System.getenv("ESPECTRAL_BRIDGE_TOKEN"), new PrintStream(bridgeLog, true, StandardCharsets.UTF_8));
        }
    }

    private static void patch(String json) throws InterruptedException {
        // The serial is read before the request, so await cannot miss an exchange that finishes at
        // once.
        int serial = WardrobeBridge.serial();
        JsonObject patch = JsonParser.parseString(json).getAsJsonObject();
        WardrobeBridge.requestPatch(patch);
        await(serial);
    }

    /** Waits until the exchanges after the given serial are done. */
    private static void await(int serial) throws InterruptedException {
        // Waits in 10 ms steps, for up to 10 seconds, while serial still equals the given value or
        // a request is busy, then asserts nothing is busy.
        long end = System.currentTimeMillis() + 10_000;
        while ((WardrobeBridge.serial() == serial || WardrobeBridge.busy()) && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse(WardrobeBridge.busy());
    }
}
