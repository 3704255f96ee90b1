package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path dir;

    @Test
    void launcherRunsTheEntrypointAndInputReachesTheScreen() throws Exception {
        class_310 client = StandInGame.start(dir);

        assertTrue(Files.isRegularFile(dir.resolve("config/espectral-menu.json")));
        EspectralClient.ensureClientKeyRegistered();
        List<String> keys = Arrays.stream(client.field_1690.field_1839).map(class_304::method_1431).toList();
        assertTrue(keys.containsAll(List.of("key.espectral.client", "key.espectral.zoom", "key.espectral.emote")));
        assertFalse(keys.contains("key.espectral.agent.pause"), "no agent key without the agent");

        String shown = StandInGame.run(client, "wait 1\nclick 320 146\nwait 1\nprint\n");
        assertTrue(shown.contains("Play Selected World"), shown);
    }
}
