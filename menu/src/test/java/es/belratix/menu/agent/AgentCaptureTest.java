/*
 * Calls the screenshot and capture tools through AgentHarness on one shared game with no world.
 * screenshot writes an image and a preview under the game folder and restores the HUD flag.
 * capture either returns the PNG as base64 or writes it to a relative path. Bad sizes, or a path
 * that leaves the game folder, come back as error codes.
 */
package es.belratix.menu.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** screenshot and capture through the bridge: grabbed at a frame end, written under the game dir. */
class AgentCaptureTest {

    static {
        AgentHarness.agentOn();
    }

    @TempDir
    static Path dir;
    static AgentHarness game;

    @BeforeAll
    static void start() throws Exception {
        // The harness is built once for the class, after the static block has turned the agent on.
        game = new AgentHarness(dir, false);
    }

    @Test
    void screenshotWritesTheFrameAndItsPreview() throws Exception {
        JsonObject shot = game.ok("screenshot {}");
        // The default is 1280 wide; the file read back is 720 high.
        assertEquals(1280, shot.get("width").getAsInt());
        assertTrue(shot.get("image_path").getAsString().startsWith("espectral-captures/shot-"));
        assertEquals(720, ImageIO.read(dir.resolve(shot.get("image_path").getAsString()).toFile()).getHeight());
        assertTrue(Files.isRegularFile(dir.resolve(shot.get("preview_path").getAsString())));

        JsonObject sized = game.ok("screenshot {\"width\":2560,\"height\":1440,\"hud\":false}");
        assertEquals(2560, ImageIO.read(dir.resolve(sized.get("image_path").getAsString()).toFile()).getWidth());
        // The image is written at the full 2560 asked for, while the preview stays at 1280 wide.
        assertEquals(1280, ImageIO.read(dir.resolve(sized.get("preview_path").getAsString()).toFile()).getWidth());
        // The HUD flag is false again after the grab, although this call asked for no HUD.
        assertFalse(game.client.field_1690.field_1842, "the HUD is shown again after the grab");
        assertFalse(game.ok("screenshot {\"preview\":false}").has("preview_path"));

        // A width without a height is refused, and so is a 7680x7680 size even with both values
        // given.
        assertEquals("BAD_ARGS", game.error("screenshot {\"width\":640}"));
        assertEquals("BAD_ARGS", game.error("screenshot {\"width\":7680,\"height\":7680}"));
    }

    @Test
    void captureReturnsThePngOrWritesItInsideTheGameDir() throws Exception {
        JsonObject inline = game.ok("capture {}");
        byte[] png = Base64.getDecoder().decode(inline.get("png_base64").getAsString());
        assertEquals(1280, ImageIO.read(new ByteArrayInputStream(png)).getWidth());

        JsonObject saved = game.ok("capture {\"path\":\"shots/a.png\"}");
        assertTrue(Files.isRegularFile(dir.resolve("shots/a.png")), saved.toString());
        // A path climbing out of the game folder fails as CAPTURE_FAILED, not BAD_ARGS.
        assertEquals("CAPTURE_FAILED", game.error("capture {\"path\":\"../outside.png\"}"));
    }
}
