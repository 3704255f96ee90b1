package es.belratix.menu.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.belratix.menu.StandInGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuiteScreenTest {

    /** One game folder for the class: the settings are the process's one ClientConfig. */
    @TempDir
    static Path dir;

    private static String screen(class_310 client) {
        // A null field_1755 maps to "none", so a test can assert that no screen is open the same
        // way it asserts any other screen.
        return client.field_1755 == null ? "none" : client.field_1755.getClass().getSimpleName();
    }

    private static JsonObject config() throws Exception {
        // Read fresh on every call, so it sees what the latest toggle wrote; it throws if the file
        // or the features object is absent.
        return JsonParser.parseString(Files.readString(dir.resolve("config/espectral-menu.json"))).getAsJsonObject();
    }

    @Test
    void categorySearchTogglesAndTheMasterSwitchPersistInTheConfigFile() throws Exception {
        class_310 client = StandInGame.start(dir);
        // The suite entry of the title screen, then the "Tools" category.
        String tools = StandInGame.run(client, "click 100 258\nwait 1\nclick 480 57\nwait 1\nprint\n");
        // The count is features shown out of all 17: Tools shows two, both off, and does not show
        // Fullbright.
        assertTrue(tools.contains("\u00b7 2/17") && tools.contains("Macros Off") && tools.contains("Music player Off"), tools);
        assertFalse(tools.contains("Fullbright"), tools);

        // Back to "All", and a search that ignores case and accents.
        String found = StandInGame.run(client, "click 150 57\nclick 300 39\ntype F\u00d3G\nwait 1\nprint\n");
        // The typed text is upper case and accented, yet it finds the one feature "No fog", so the
        // search folds both case and accents.
        assertTrue(found.contains("\u00b7 1/17") && found.contains("No fog Off"), found);

        // The row's toggle, then the master switch.
        String flipped = StandInGame.run(client, "click 470 77\nclick 470 17\nwait 1\nprint\n");
        // The feature stays on while the master is off, and its row says so with "(suite off)".
        assertTrue(flipped.contains("No fog On (suite off)") && flipped.contains("Suite: Off"), flipped);
        JsonObject saved = config();
        // The file keeps each feature's flag under features and the master flag separately at the
        // top level, and each is checked on its own.
        assertTrue(saved.getAsJsonObject("features").getAsJsonObject("nofog").get("enabled").getAsBoolean());
        assertFalse(saved.get("suiteEnabled").getAsBoolean());

        String none = StandInGame.run(client, "click 300 39\ntype zzz\nwait 1\nprint\n");
        assertTrue(none.contains("No feature matches the search."), none);
    }

    @Test
    void gearsAndTheFooterOpenTheirScreensAndTheCardsConfirmOrCancel() throws Exception {
        class_310 client = StandInGame.start(dir);
        StandInGame.run(client, "click 100 258\nwait 1\nclick 480 57\nwait 1\n");
        // Each pair holds a gear's click position and the screen it must open; escape must bring
        // back SuiteScreen before the next gear is tried.
        String[][] gears = {{"422 77", "SuiteMacrosScreen"}, {"422 99", "SuiteMediaScreen"}};
        for (String[] g : gears) {
            StandInGame.run(client, "click " + g[0] + "\nwait 1\n");
            assertEquals(g[1], screen(client));
            StandInGame.run(client, "key escape\nwait 1\n");
            assertEquals("SuiteScreen", screen(client));
        }
        // "Players": the cosmetics row (third) has a gear, the others none.
        StandInGame.run(client, "click 400 57\nwait 1\nclick 422 77\nwait 1\n");
        // This click opened nothing, so in this category the row at that position has no gear.
        assertEquals("SuiteScreen", screen(client));
        StandInGame.run(client, "click 422 121\nwait 1\n");
        assertEquals("SuiteCosmeticsScreen", screen(client));
        StandInGame.run(client, "key escape\nwait 1\nclick 150 340\nwait 1\n");
        assertEquals("HudEditScreen", screen(client));

        // Reset: its card, then Confirm switches every feature off (3D skin layers was on) and the
        // master on.
        StandInGame.run(client, "key escape\nwait 1\nclick 470 77\nclick 470 17\nclick 254 340\nwait 1\n");
        // Reset first shows a card, and nothing changes until it is confirmed.
        assertEquals("SuiteConfirmScreen", screen(client));
        String afterReset = StandInGame.run(client, "click 250 207\nwait 1\nprint\n");
        assertEquals("SuiteScreen", screen(client));
        // Confirming turns off every feature, including one that was on, and turns the master back
        // on, as the screen shows.
        assertTrue(afterReset.contains("3D skin layers Off") && afterReset.contains("Suite: On"), afterReset);
        // The file agrees with the screen after the reset.
        assertFalse(config().getAsJsonObject("features").getAsJsonObject("skin3d").get("enabled").getAsBoolean());

        // Support: its card, then Cancel goes back.
        String support = StandInGame.run(client, "click 350 340\nwait 1\nprint\n");
        assertTrue(support.contains("Support Espectral"), support);
        StandInGame.run(client, "click 390 207\nwait 1\n");
        // Cancel on the Support card returns to the suite and does nothing else.
        assertEquals("SuiteScreen", screen(client));

        StandInGame.run(client, "click 461 340\nwait 1\n");
        // Done on a suite opened from the title goes back to the title screen.
        assertEquals("EspectralTitleScreen", screen(client));
    }

    @Test
    void theSuiteKeyAndThePauseMenuOpenTheSuiteAndDoneGoesBack() throws Exception {
        class_310 client = StandInGame.start(dir);
        // Joining a world leaves no screen open, which the suite key needs in order to open the
        // suite in game.
        client.joinPlainWorld(null);
        StandInGame.run(client, "key right.shift\nwait 2\n");
        assertEquals("SuiteScreen", screen(client));
        StandInGame.run(client, "click 461 340\nwait 1\n");
        // Done on a suite opened in game closes to no screen at all.
        assertEquals("none", screen(client));

        String pause = StandInGame.run(client, "key escape\nwait 1\nprint\n");
        assertTrue(pause.contains("Espectral Suite") && pause.contains("Support"), pause);
        StandInGame.run(client, "click 260 16\nwait 1\n");
        assertEquals("SuiteScreen", screen(client));
        StandInGame.run(client, "click 461 340\nwait 1\n");
        // A suite opened from the pause menu returns to that menu, class_433, on Done.
        assertEquals("class_433", screen(client));
        StandInGame.run(client, "click 380 16\nwait 1\n");
        assertEquals("SuiteConfirmScreen", screen(client));
    }
}
