/*
 * Checks that the menu background follows the espectral.menu.background system property. A PNG
 * path registers one texture, and a frame pack name registers one texture per frame in its place.
 * Joining a world frees them. The property is cleared after each test so later tests start without
 * it.
 */
package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuBackgroundTest {

    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        System.clearProperty("espectral.menu.background");
    }

    private static void png(Path file, int width) throws Exception {
        Files.createDirectories(file.getParent());
        // Every image is 9 pixels high, so width tells the sources apart: 32 for the PNG and 16
        // for the pack frames.
        ImageIO.write(new BufferedImage(width, 9, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    }

    /** The width of the image registered under the id, or null when none is. */
    private static Integer width(class_1060 textures, String path) {
        class_1043 t = (class_1043) textures.method_4619(new class_2960("espectral-menu", path));
        return t == null ? null : t.method_4525().method_4307();
    }

    @Test
    void theTitleAndTheSkinnedScreensPaintThePngThenThePackAndAWorldReleasesThem() throws Exception {
        png(dir.resolve("art.png"), 32);
        Path pack = dir.resolve("config/espectral-menu-bg/loop");
        png(pack.resolve("frames/0001.png"), 16);
        png(pack.resolve("frames/0002.png"), 16);
        // The pack's metadata declares two frames of 16 by 9, which matches the files written
        // above.
        Files.writeString(pack.resolve("pack.json"), "{\"type\":\"frames\",\"frame_count\":2,\"fps\":20,\"width\":16,\"height\":9}");
        // The property is set before start, so the first screens load the PNG.
        System.setProperty("espectral.menu.background", dir.resolve("art.png").toString());
        class_310 client = StandInGame.start(dir);
        class_1060 textures = client.method_1531();

        StandInGame.run(client, "wait 25\n");
        assertEquals(32, width(textures, "menu_bg"));

        // On the Options screen (the skin's backdrop), the pack takes the PNG's place and plays.
        StandInGame.run(client, "click 100 230\nwait 1\n");
        // Switching the property to a pack name takes effect while the screen is open, within the
        // 10 ticks that follow.
        System.setProperty("espectral.menu.background", "loop");
        StandInGame.run(client, "wait 10\n");
        assertEquals("class_429", client.field_1755.getClass().getSimpleName());
        assertNull(width(textures, "menu_bg"));
        // Frames register as menu_bg_ with a 0-based index, even though the files are numbered
        // from 0001.
        assertEquals(16, width(textures, "menu_bg_0"));
        assertEquals(16, width(textures, "menu_bg_1"));

        // In a world, a second without the art releases it.
        client.joinPlainWorld(null);
        // 30 ticks is longer than the one second after which unused art is released.
        StandInGame.run(client, "wait 30\n");
        assertNull(width(textures, "menu_bg_0"));
        assertNull(width(textures, "menu_bg_1"));
    }
}
