/*
 * Checks that SkinModelCache turns the opaque texels of a skin's overlay layers into one-unit
 * cuboids, caches each result by skin and flag, rebuilds it after a reload, and returns null for
 * skins it cannot model. Each test starts the game on a fresh temp folder through StandInGame. It
 * writes a skin image under a skins id with download, then reads the VoxelSet back through
 * getOrBuild and Compat.voxelForHand.
 */
package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_1046;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_630;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkinModelCacheTest {

    @TempDir
    Path dir;

    /** A skin downloaded through the game's skin texture, with these texels opaque. */
    private static class_2960 download(String name, int w, int h, int... texels) {
        class_2960 id = new class_2960("minecraft", "skins/" + name);
        try (class_1011 image = new class_1011(w, h, false)) {
            // Texels come as x,y pairs, so an odd number of arguments reads past the array and
            // throws. Every listed texel gets the same value.
            for (int i = 0; i < texels.length; i += 2) image.method_4305(texels[i], texels[i + 1], 0xFF336699);
            // The image is registered under the id, and the tests later find the skin by that id
            // alone. The try block closes the class_1011 once it is handed over.
            new class_1046(id).method_4531(image);
        }
        return id;
    }

    @Test
    void opaqueOverlayTexelsBecomeCubesOnTheShell() throws Exception {
        class_310 client = StandInGame.start(dir);
        // The first texel of the hat's front face and of the jacket's front face.
        class_2960 skin = download("a", 64, 64, 40, 8, 20, 36);

        SkinModelCache.VoxelSet set = SkinModelCache.getOrBuild(client, skin, false);

        // Worked case: texel 40,8 gives a cuboid at -4,-8,-5 with texture offset 39,7, one less
        // than the texel on each axis. Jacket texel 20,36 likewise gives offset 19,35.
        assertEquals(List.of(new class_630.Cuboid(-4f, -8f, -5f, 1f, 1f, 1f, 0f, false, 39, 7)), set.hat.cuboids);
        assertEquals(List.of(new class_630.Cuboid(-4f, 0f, -2.75f, 1f, 1f, 1f, 0f, false, 19, 35)), set.jacket.cuboids);
        // The sleeve and pants parts exist but hold no cuboids, because none of their texels were
        // set.
        assertTrue(set.leftSleeve.cuboids.isEmpty() && set.rightPants.cuboids.isEmpty());
        assertSame(set, SkinModelCache.getOrBuild(client, skin, false));
        // The same flag returns the cached instance, while the other flag builds a separate set,
        // so the cache keys on the flag as well as the skin.
        assertNotSame(set, SkinModelCache.getOrBuild(client, skin, true));

        // The renderers get the model only with the feature on; a reload builds it again.
        assertNull(Compat.voxelForHand(skin, false));
        ClientConfig.getInstance().setFeatureEnabled("skin3d", true);
        assertSame(set.hat, Compat.voxelForHand(skin, false).field_3394);
        // A reload with all arguments null is enough to drop the cached set; the next getOrBuild
        // builds a new one.
        client.method_1531().method_25931(null, null, null, null, null, null);
        assertNotSame(set, SkinModelCache.getOrBuild(client, skin, false));
    }

    @Test
    void legacyOversizedAndUnknownSkinsKeepTheFlatLayer() throws Exception {
        class_310 client = StandInGame.start(dir);
        // A 64x32 skin still gets its hat, but it has no jacket part.
        SkinModelCache.VoxelSet legacy = SkinModelCache.getOrBuild(client, download("legacy", 64, 32, 40, 8), false);
        assertNotNull(legacy.hat);
        assertNull(legacy.jacket);
        // A 128x128 skin and an id that was never registered both give null, not an empty set.
        assertNull(SkinModelCache.getOrBuild(client, download("hd", 128, 128, 80, 16), false));
        assertNull(SkinModelCache.getOrBuild(client, new class_2960("minecraft", "skins/never"), false));
    }
}
