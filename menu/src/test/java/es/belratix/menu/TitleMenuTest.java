/*
 * Drives EspectralTitleScreen with launcher input lines. It checks that every label is drawn, that
 * each click or key path opens the screen it names and escape comes back, and that the agent sees
 * the entries as AgentWidget records while the logo undocks MenuBall. Both tests share one folder,
 * and the config file is written before any game starts, so reducedMotion is already set when the
 * settings are read.
 */
package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.belratix.menu.agent.AgentScreenExtras;
import es.belratix.menu.agent.AgentWidget;
import es.belratix.menu.ui.MenuBall;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TitleMenuTest {

    /** One game folder for the class: the settings are the process's one ClientConfig. */
    @TempDir
    static Path dir;

    /** Reduced motion, so that the entries show at once. */
    @BeforeAll
    static void reducedMotion() throws Exception {
        // BeforeAll runs before either test calls StandInGame.start, so this file is already there
        // when the game first reads its config.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/espectral-menu.json"), "{\"reducedMotion\":true}");
    }

    private static String screen(class_310 client) {
        // Vanilla screens show up under their class_ names, which the click table below expects.
        return client.field_1755 == null ? "none" : client.field_1755.getClass().getSimpleName();
    }

    @Test
    void eachEntryOpensWhatItNamesByClickOrByKeys() throws Exception {
        class_310 client = StandInGame.start(dir);
        String shown = StandInGame.run(client, "wait 1\nprint\n");
        for (String entry : List.of("Singleplayer", "Multiplayer", "Options", "Espectral Suite", "\u2715", "\u2691",
                "\u25a3", "\u2665", "ESPECTRAL")) {
            assertTrue(shown.contains(entry), shown);
        }

        // Each pair is a click point and the screen it must open. The four main entries sit at x
        // 100, from y 174 in 28-pixel steps; the other two points are in the top bar.
        String[][] clicks = {{"100 174", "class_526"}, {"100 202", "class_500"}, {"100 230", "class_429"},
            {"100 258", "SuiteScreen"}, {"36 16", "class_426"}, {"620 16", "SuiteConfirmScreen"}};
        for (String[] c : clicks) {
            StandInGame.run(client, "click " + c[0] + "\nwait 1\n");
            assertEquals(c[1], screen(client), c[0]);
            // Escape after each click, so the next click starts from the title screen again.
            StandInGame.run(client, "key escape\nwait 1\n");
            assertEquals("EspectralTitleScreen", screen(client));
        }

        // Down twice from no focus lands on the second entry; the focus stays, and Up twice wraps
        // to the last.
        StandInGame.run(client, "key down\nkey down\nkey enter\nwait 1\n");
        // The second entry is Multiplayer, the same class_500 that the click at 100,202 opened.
        assertEquals("class_500", screen(client));
        StandInGame.run(client, "key escape\nwait 1\nkey up\nkey up\nkey space\nwait 1\n");
        // From Multiplayer, Up goes to Singleplayer and a second Up wraps to Espectral Suite, so
        // the key cycle covers only the four main entries.
        assertEquals("SuiteScreen", screen(client));
        StandInGame.run(client, "key escape\nwait 1\n");

        // The click at 58,16 creates the screenshots folder and leaves the title screen in place.
        StandInGame.run(client, "click 58 16\nwait 1\n");
        assertTrue(Files.isDirectory(dir.resolve("screenshots")));
        assertEquals("EspectralTitleScreen", screen(client));

        // No wait follows, since this click stops the client.
        StandInGame.run(client, "click 14 16\n");
        assertFalse(client.isRunning());
    }

    @Test
    void theEntriesGoToTheAgentAndTheLogoIsTheBallsDock() throws Exception {
        class_310 client = StandInGame.start(dir);
        StandInGame.run(client, "wait 1\n");

        // The title screen is read through AgentScreenExtras to get what the agent is told about.
        List<AgentWidget> widgets = ((AgentScreenExtras) client.field_1755).agentWidgets();
        assertEquals(List.of("title.singleplayer", "title.multiplayer", "title.options", "title.suite", "title.quit",
                "title.language", "title.screenshots", "title.support"), widgets.stream().map(AgentWidget::id).toList());
        // The bounds span x 53 to 181 and y 163 to 185, so the click at 100,174 in the other test
        // lands inside this entry.
        assertEquals(new AgentWidget("title.singleplayer", "button", "Singleplayer", 53, 163, 128, 22), widgets.get(0));

        assertTrue(MenuBall.get().docked());
        // The point 519,135 is on the logo, where the ball starts docked.
        StandInGame.run(client, "click 519 135\nwait 1\n");
        assertFalse(MenuBall.get().docked(), "a click on the logo takes the ball out of its dock");
        assertEquals("EspectralTitleScreen", screen(client));
    }
}
