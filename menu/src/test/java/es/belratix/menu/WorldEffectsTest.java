/*
 * Joins one plain world for the whole class and runs single frames to watch each render hook
 * change the lightmap, the fog values, the overlay flags or the field of view as its feature is
 * switched through ClientConfig. All tests share the client and the process's one config. Each
 * test that turns a feature on turns it back off, and plain resets submersion and fire after every
 * test.
 */
package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_4603;
import net.minecraft.class_5636;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The render hooks, each seen in the stand-in's in-world frame with its feature on and off. */
class WorldEffectsTest {

    @TempDir
    static Path dir;

    static class_310 client;

    @BeforeAll
    static void world() throws Exception {
        client = StandInGame.start(dir);
        client.joinPlainWorld(null);
    }

    @AfterEach
    void plain() {
        // field_27888 is the submersion value the tests start from; nofog treats it as being in
        // the open.
        client.field_1724.submersion = class_5636.field_27888;
        client.field_1724.onFire = false;
    }

    private static void frame() {
        // One frame; the false argument differs from the true that StandInGame passes.
        client.method_1523(false);
    }

    private static void feature(String id, boolean on) {
        ClientConfig.getInstance().setFeatureEnabled(id, on);
    }

    @Test
    void fullbrightWhitensTheLightmapAndGivesItBack() {
        feature("fullbright", true);
        frame();
        // Pixel 0,0 of the lightmap has every bit set while fullbright is on, and it holds a
        // different value once the feature is off again.
        assertEquals(0xFFFFFFFF, client.field_1773.method_22974().image().method_61940(0, 0));
        feature("fullbright", false);
        frame();
        assertNotEquals(0xFFFFFFFF, client.field_1773.method_22974().image().method_61940(0, 0));
    }

    @Test
    void noFogPushesTheFogOutInTheOpenOnly() {
        feature("nofog", true);
        frame();
        // With nofog on, the fog end in the open is 1024. Under field_27885 it is 1, so the hook
        // leaves that case alone; with nofog off, the open fog end is 256.
        assertEquals(1024f, RenderSystem.getShaderFogEnd());
        client.field_1724.submersion = class_5636.field_27885;
        frame();
        assertEquals(1f, RenderSystem.getShaderFogEnd());
        feature("nofog", false);
        client.field_1724.submersion = class_5636.field_27888;
        frame();
        assertEquals(256f, RenderSystem.getShaderFogEnd());
    }

    @Test
    void clearWaterClearsTheWaterFogAndOverlay() {
        client.field_1724.submersion = class_5636.field_27886;
        frame();
        // Without clearwater, the water fog ends at 96 and the overlay is drawn. The feature
        // replaces both fog values with ClearWaterEngine's constants and skips the overlay.
        assertEquals(96f, RenderSystem.getShaderFogEnd());
        assertTrue(class_4603.underwaterDrawn);
        feature("clearwater", true);
        frame();
        assertEquals(ClearWaterEngine.WATER_FOG_START, RenderSystem.getShaderFogStart());
        assertEquals(ClearWaterEngine.WATER_FOG_END, RenderSystem.getShaderFogEnd());
        assertFalse(class_4603.underwaterDrawn);
        feature("clearwater", false);
    }

    @Test
    void lowFireLowersTheFireOverlay() {
        client.field_1724.onFire = true;
        frame();
        // The baseline comes from a frame with lowfire off, so the check measures only the offset;
        // the 1e-4 margin absorbs float rounding.
        float vanilla = class_4603.lastFireY;
        feature("lowfire", true);
        frame();
        assertEquals(vanilla + LowFireEngine.FIRE_Y_OFFSET, class_4603.lastFireY, 1e-4);
        feature("lowfire", false);
    }

    @Test
    void zoomScalesTheFieldOfViewWhileItsKeyIsHeld() throws Exception {
        feature("zoom", true);
        StandInGame.run(client, "press z\nwait 10\n");
        frame();
        // 17.5 is a quarter of the 70 seen once the key is released; the ten waited frames give
        // the zoom time to settle before it is read.
        assertEquals(17.5, client.field_1773.lastFov, 1e-3);
        StandInGame.run(client, "release z\nwait 10\n");
        frame();
        assertEquals(70.0, client.field_1773.lastFov, 1e-3);
    }
}
