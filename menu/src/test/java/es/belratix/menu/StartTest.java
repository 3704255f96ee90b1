/*
 * Checks that starting the game runs the mod's entrypoint. The config file appears, the title
 * screen becomes EspectralTitleScreen with its text drawn from the mod's pack, and the mod's key
 * mappings are registered. The agent's key stays absent, because this test never sets
 * espectral.agent.
 */
package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import es.belratix.menu.ui.EspectralTitleScreen;

import net.minecraft.class_304;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path dir;

    @Test
    void launcherRunsTheEntrypointAndTheHooksSwapTheTitleAndRegisterTheKeys() throws Exception {
        class_310 client = StandInGame.start(dir);

        assertTrue(Files.isRegularFile(dir.resolve("config/espectral-menu.json")));
        // The message carries the screen actually shown, so a failure names it.
        assertTrue(client.field_1755 instanceof EspectralTitleScreen, String.valueOf(client.field_1755));
        assertEquals("Espectral", client.field_1755.method_25440().getString(), "the title's text comes through the mod's pack");
        // The key list is read only after two waited frames, not straight after start.
        StandInGame.run(client, "wait 2\n");
        List<String> keys = Arrays.stream(client.field_1690.field_1839).map(class_304::method_1431).toList();
        assertTrue(keys.containsAll(List.of("key.espectral.client", "key.espectral.zoom", "key.espectral.emote")));
        assertFalse(keys.contains("key.espectral.agent.pause"), "no agent key without the agent");
    }
}
