package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
    }

    /** The text the next frame shows, after a HUD tick. */
    private static String frame() throws InterruptedException {
        HudEngine.getInstance().onTick(client);
        client.method_1523(false);
        return StandInGame.run(client, "print\n");
    }

    @Test
    void eachBlockShowsItsRowsAtItsLayoutPlace() throws Exception {
        class_746 p = client.field_1724;
        p.x = 12.25;
        p.y = 64;
        p.z = -3.5;
        p.field_6031 = 180f;
        p.health = 15f;
        class_1799 helmet = new class_1799(class_1802.field_8805);
        helmet.method_7974(63);
        p.equipment.put(class_1304.field_6169, helmet);
        p.effects.put(class_1294.field_5904, new class_1293(class_1294.field_5904, 1250, 1));

        String shown = frame();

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
        assertTrue(HudEngine.healthRow(p).text.endsWith("+4.0"));
        p.effects.put(class_1294.field_5899, new class_1293(class_1294.field_5899, 100, 0));
        assertEquals(HudIcon.Heart.POISONED, HudEngine.healthRow(p).icon.heart());
        p.effects.clear();
        p.absorption = 0f;
        assertEquals(HudIcon.Heart.NORMAL, HudEngine.healthRow(p).icon.heart());
    }

    @Test
    void theEditorMovesABlockThatStaysMovedAndResetsIt() throws Exception {
        HudEditLogic logic = new HudEditLogic();
        logic.rebuild(client, client.field_1772, 640, 360);
        HudEditLogic.EditBlock coords = logic.blocks().stream().filter(b -> b.id.equals("coords")).findFirst().orElseThrow();
        int[] home = {coords.x, coords.y};

        assertTrue(logic.mouseDown(coords.x + 2, coords.y + 2));
        logic.mouseMove(302, 202);
        logic.mouseUp(640, 360);
        assertArrayEquals(new int[] {300, 200}, new int[] {coords.x, coords.y});

        // The place is in the config file: a fresh read keeps it, and a frame draws it there.
        ClientConfig.getInstance().load();
        assertArrayEquals(new int[] {300, 200}, HudLayout.pos("coords", 640, 360, coords.w, coords.h));
        assertTrue(frame().contains("[303,204] XYZ"));

        // Dragged off the screen, a block stays on it.
        logic.mouseDown(302, 202);
        logic.mouseMove(900, -50);
        logic.mouseUp(640, 360);
        assertArrayEquals(new int[] {640 - coords.w, 0}, new int[] {coords.x, coords.y});

        assertTrue(logic.resetAt(640 - coords.w + 1, 1, client, client.field_1772, 640, 360));
        HudEditLogic.EditBlock back = logic.blocks().stream().filter(b -> b.id.equals("coords")).findFirst().orElseThrow();
        assertArrayEquals(home, new int[] {back.x, back.y});
        assertFalse(logic.resetAt(320, 180, client, client.field_1772, 640, 360));
    }
}
