/*
 * Tests the HUD with every overlay switched on once for the class, reading printed frames whose
 * lines start with the drawn [x,y]. Before each test the layout is reset and any screen is closed,
 * so positions and open editors do not carry over between tests.
 */
package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.belratix.menu.ui.HudEditScreen;

import java.nio.file.Path;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudTest {

    @TempDir
    static Path dir;

    static class_310 client;

    @BeforeAll
    static void world() throws Exception {
        client = StandInGame.start(dir);
        client.joinPlainWorld(null);
        for (String id : HudLayout.OVERLAY_IDS) ClientConfig.getInstance().setFeatureEnabled(id, true);
    }

    @BeforeEach
    void defaultPlaces() {
        HudLayout.resetAll();
        client.method_1507(null);
    }

    /** The text a frame shows after a tick or two. */
    private static String frame() throws InterruptedException {
        return StandInGame.run(client, "wait 2\nprint\n");
    }

    @Test
    void eachBlockShowsItsRowsAtItsLayoutPlace() throws Exception {
        class_746 p = client.field_1724;
        // Fields are set directly on the player to shape each row; 12.25 prints as 12.3 with one
        // decimal place.
        p.x = 12.25;
        p.y = 64;
        p.z = -3.5;
        // A yaw of 180 is reported as North.
        p.field_6031 = 180f;
        p.health = 15f;
        class_1799 helmet = new class_1799(class_1802.field_8805);
        // Damage of 63 on a 363-durability item leaves 300, which matches the Head row.
        helmet.method_7974(63);
        p.equipment.put(class_1304.field_6169, helmet);
        // 1250 ticks at 20 per second is 62.5 seconds, shown as 1:02; amplifier 1 shows as level
        // II.
        p.effects.put(class_1294.field_5904, new class_1293(class_1294.field_5904, 1250, 1));

        String shown = frame();

        // The FPS figure varies, so only its digits are matched.
        assertTrue(shown.matches("(?s).*\\[7,8\\] \\d+ FPS \\| 0 ms\n.*"), shown);
        assertTrue(shown.contains("[7,26] XYZ 12.3 / 64.0 / -3.5 North"), shown);
        // The health row leads with a 9-pixel heart: its text starts after it and a 3-pixel gap.
        assertTrue(shown.contains("[19,44] 15.0 / 20.0"), shown);
        assertTrue(shown.contains("Head: 300/363"), shown);
        assertTrue(shown.contains("Speed II 1:02"), shown);
    }

    @Test
    void theHeartFollowsTheWorstStatus() {
        class_746 p = client.field_1724;
        p.absorption = 4f;
        p.effects.put(class_1294.field_5920, new class_1293(class_1294.field_5920, 100, 0));
        assertEquals(HudIcon.Heart.WITHERED, HudEngine.healthRow(p).icon.heart());
        // Absorption appears as a trailing +4.0 on the row's text.
        assertTrue(HudEngine.healthRow(p).text.endsWith("+4.0"));
        // Adding poison on top of wither switches the heart to POISONED, so poison ranks above
        // wither here.
        p.effects.put(class_1294.field_5899, new class_1293(class_1294.field_5899, 100, 0));
        assertEquals(HudIcon.Heart.POISONED, HudEngine.healthRow(p).icon.heart());
        p.effects.clear();
        p.absorption = 0f;
        assertEquals(HudIcon.Heart.NORMAL, HudEngine.healthRow(p).icon.heart());
    }

    @Test
    void theEditorMovesABlockThatStaysMovedAndResetsIt() throws Exception {
        client.method_1507(new HudEditScreen(null));
        // The coordinates block sits at (4, 22) by default.
        String moved = StandInGame.run(client, "down 10 25\nmove 200 150\nup 200 150\nwait 1\nprint\n");
        // Pressing at (10, 25) and releasing at (200, 150) moves the block by (190, 125), from (4,
        // 22) to (194, 147); its text prints 3 pixels in from that corner.
        assertTrue(moved.contains("[197,150] XYZ"), moved);

        // The place is in the config file: a fresh read keeps it, and the HUD draws it there.
        ClientConfig.getInstance().load();
        client.method_1507(null);
        // Outside the editor, the same block's text prints one pixel lower, at 151.
        assertTrue(frame().contains("[197,151] XYZ"));

        // Dragged off the screen, a block stays on it; a right click puts it back.
        client.method_1507(new HudEditScreen(null));
        String clamped = StandInGame.run(client, "down 200 150\nmove 900 -50\nup 900 -50\nwait 1\nprint\n");
        // Dragged above the top, the block is pinned so its text sits at y 3; only y is checked
        // because the clamped x depends on the screen width.
        assertTrue(clamped.matches("(?s).*\\[\\d+,3\\] XYZ.*"), clamped);
        assertTrue(clamped.matches("(?s).*\\[\\d+,18\\] Coordinates.*"), clamped);
        String reset = StandInGame.run(client, "click 500 5 right\nwait 1\nprint\n");
        // After the right click the text is back at its default place and no stored position
        // remains.
        assertTrue(reset.contains("[7,25] XYZ"), reset);
        assertNull(ClientConfig.getInstance().hudPos("coords"));
    }
}
