/*
 * Tests the single shared ClientConfig against a temporary game directory that is set once for the
 * class. The instance and the directory are shared, so state from one test carries into the next,
 * and tests reset what they depend on. Mutators must reach the file without an explicit save, so
 * that a later load restores them.
 */
package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigTest {

    @TempDir
    static Path dir;

    private final ClientConfig config = ClientConfig.getInstance();

    @BeforeAll
    static void gameDir() {
        // The directory is set before the first load, so the config file is read from and written
        // under the temp dir.
        FabricLoaderImpl.INSTANCE.setGameDir(dir);
        ClientConfig.getInstance().load();
    }

    @Test
    void everyMutatorWritesThroughSoALoadKeepsIt() {
        config.putMacro("home", "Home", "key.keyboard.h", "command", "/home");
        config.setCosmeticsState("physics", false);
        config.setRutaRouted("play.example:25565", true);
        config.setFeatureEnabled("fullbright", true);

        // Reloading from disk replaces the values in memory, so anything not written through would
        // be lost here.
        config.load();

        assertEquals("/home", config.getMacros().stream().filter(m -> m.id.equals("home")).findFirst().orElseThrow().actions.get(0).text);
        assertFalse(config.cosmeticsState().physics);
        assertTrue(config.isRutaRouted("play.example:25565"));
        assertTrue(config.isFeatureEnabled("fullbright"));
    }

    @Test
    void macrosStopAtTheCapButAnExistingOneCanStillChange() {
        // Earlier tests may have left macros behind, so the list is emptied to start from zero.
        config.getMacros().forEach(m -> config.removeMacro(m.id));
        for (int i = 0; i < ClientConfig.MAX_MACROS; i++) {
            // Key names cycle through f1..f12, since i % 12 + 1 runs from 1 to 12; the ids come
            // from newMacroId.
            assertTrue(config.putMacro(config.newMacroId("m"), "m", "key.keyboard.f" + (i % 12 + 1), "chat", "hi"));
        }
        assertFalse(config.putMacro(config.newMacroId("one more"), "one more", "key.keyboard.x", "chat", "no"));
        // Replacing an existing id takes no new slot, so this succeeds at the cap.
        assertTrue(config.putMacro("m", "m", "key.keyboard.y", "chat", "changed"));
        assertEquals(ClientConfig.MAX_MACROS, config.getMacros().size());
    }

    @Test
    void slotsAreBitsOfTheMaskAndAllShownIs23() {
        // 23 is binary 10111, so four slot bits are set.
        assertEquals(23, config.cosmeticsState().slotMask);
        config.setCosmeticsState(ClientConfig.cosmeticsSlotKey("cuello"), false);
        ClientConfig.CosmeticsState state = config.cosmeticsState();
        // Hiding cuello clears the bit worth 2, which leaves 21 (10101).
        assertEquals(21, state.slotMask);
        assertFalse(state.slotVisible("cuello"));
        assertTrue(state.slotVisible("elitros"));
        // An unknown slot name leaves the mask unchanged.
        config.setCosmeticsState(ClientConfig.cosmeticsSlotKey("nope"), false);
        assertEquals(21, config.cosmeticsState().slotMask);
        config.setCosmeticsState(ClientConfig.cosmeticsSlotKey("cuello"), true);
        assertTrue(config.getCosmeticsState(ClientConfig.cosmeticsSlotKey("cuello")));
    }

    @Test
    void anEditOfTheFileIsReloaded() throws Exception {
        Path file = dir.resolve("config/espectral-menu.json");
        Files.writeString(file, "{\"hudTheme\":\"oro\",\"reducedMotion\":true}");
        // The timestamp is set 5 seconds ahead so that maybeReload sees the file as newer than its
        // last read.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));

        config.maybeReload();

        assertEquals("oro", config.hudTheme());
        assertTrue(config.reducedMotion());
    }
}
