/*
 * Drives the agent tools through AgentHarness the way a relay would. Tool lines sent through
 * game.ok return a JSON reply, lines sent through game.error return an error code, and game.input
 * feeds scripted clicks and keys. The harness is built once for the class with false. No world is
 * loaded, which is why chat answers NOT_IN_WORLD. Each test starts from a fresh class_442, so
 * every screen assertion begins where the state reports phase title. The tests cover
 * frame-deferred tasks, state posts, clicks and keys by id or coordinates, the HUD switch and the
 * refusal codes.
 */
package es.belratix.menu.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import es.belratix.menu.ui.EspectralTitleScreen;

import java.nio.file.Path;

import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_526;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The menu tools through the bridge, as the relay runs them. */
class AgentToolsTest {

    static {
        // The static block runs before the @TempDir field is filled and before @BeforeAll, so the
        // agent is switched on before the harness builds the game.
        AgentHarness.agentOn();
    }

    @TempDir
    static Path dir;
    static AgentHarness game;

    @BeforeAll
    static void start() throws Exception {
        // One harness serves every test, so any screen or option a test changes carries over
        // unless it is reset.
        game = new AgentHarness(dir, false);
    }

    @BeforeEach
    void title() {
        // Resetting the screen keeps the tests independent of their order.
        // clickKeyAndHoldReachTheScreen leaves a class_500 open, and the state test expects the
        // title phase.
        game.client.method_1507(new class_442());
    }

    /**
     * Returns the first widget whose text equals the label exactly, with case counting. A missing
     * label fails the test and prints the whole tree. Every entry must carry a text string, or
     * getAsString throws.
     */
    private static JsonObject widget(JsonObject tree, String text) {
        for (JsonElement e : tree.getAsJsonArray("widgets")) {
            if (e.getAsJsonObject().get("text").getAsString().equals(text)) return e.getAsJsonObject();
        }
        throw new AssertionError("no widget '" + text + "' in " + tree);
    }

    @Test
    void frameTasksCountEachFrameOnce() {
        // A one-element array lets the lambda change a counter it cannot reassign.
        int[] ran = {0};
        AgentFrames.after(2, () -> ran[0]++);
        // AgentFrames.after(2, ...) counts one frame per method_1523 call. After the first frame
        // the task has not run (0), and after the second it runs once (1).
        game.client.method_1523(true);
        assertEquals(0, ran[0]);
        game.client.method_1523(true);
        assertEquals(1, ran[0]);
    }

    @Test
    void stateTreeAndStatePostsFollowTheScreen() throws Exception {
        JsonObject state = game.ok("state {}");
        assertEquals("title", state.get("phase").getAsString());
        assertEquals("menu", state.get("context").getAsString());
        assertFalse(state.get("paused").getAsBoolean());
        JsonObject tree = game.ok("screen_tree {}");
        assertEquals(EspectralTitleScreen.class.getName(), tree.get("class").getAsString());
        JsonObject singleplayer = widget(tree, "Singleplayer");
        assertEquals("title.singleplayer", singleplayer.get("id").getAsString());

        // The raw click lands 5 pixels inside the widget's top-left corner, so it hits the widget
        // without needing its width or height.
        game.input("click " + (singleplayer.get("x").getAsInt() + 5) + " " + (singleplayer.get("y").getAsInt() + 5) + "\n");
        // State posts arrive in the background. The loop renders frames and polls nextState(0) for
        // up to 10 seconds until a post names class_526. A null means nothing is pending yet, and
        // posts naming other screens are skipped.
        long deadline = System.currentTimeMillis() + 10_000;
        boolean posted = false;
        while (!posted && System.currentTimeMillis() < deadline) {
            game.frame();
            JsonObject s = game.bridge.nextState(0);
            posted = s != null && class_526.class.getName().equals(s.get("screen").getAsString());
        }
        assertTrue(posted, "a state post names the new screen");
    }

    @Test
    void clickKeyAndHoldReachTheScreen() throws Exception {
        JsonObject singleplayer = widget(game.ok("screen_tree {}"), "Singleplayer");
        JsonObject clicked = game.ok("click {\"id\":\"" + singleplayer.get("id").getAsString() + "\"}");
        // A click by id reports the point it used, the widget's horizontal centre x + w/2. For
        // example, x 100 and w 200 give 200.
        assertEquals(singleplayer.get("x").getAsInt() + singleplayer.get("w").getAsInt() / 2, clicked.get("x").getAsInt());
        assertTrue(game.client.field_1755 instanceof class_526);

        // Escape from class_526 leads back to EspectralTitleScreen, where the Multiplayer widget
        // is looked up.
        game.ok("key {\"key\":\"escape\"}");
        assertTrue(game.client.field_1755 instanceof EspectralTitleScreen);

        JsonObject multiplayer = widget(game.ok("screen_tree {}"), "Multiplayer");
        int x = multiplayer.get("x").getAsInt() + 5;
        int y = multiplayer.get("y").getAsInt() + 5;
        game.ok("click {\"x\":" + x + ",\"y\":" + y + "}");
        assertTrue(game.client.field_1755 instanceof class_500);

        // A key with action down stays held until its up. Both the short name a and the full name
        // key.keyboard.a resolve to GLFW_KEY_A, as isKeyHeld shows.
        game.ok("key {\"key\":\"a\",\"action\":\"down\"}");
        assertTrue(game.client.method_22683().isKeyHeld(GLFW.GLFW_KEY_A));
        game.ok("key {\"key\":\"key.keyboard.a\",\"action\":\"up\"}");
        assertFalse(game.client.method_22683().isKeyHeld(GLFW.GLFW_KEY_A));
    }

    @Test
    void suiteHudAndTheRefusals() throws Exception {
        game.ok("open_suite {}");
        assertTrue(game.client.field_1755.getClass().getName().endsWith(".ui.SuiteScreen"));

        // hud echoes the value it set and writes it to field_1690.field_1842. The second call sets
        // it back to false, because the harness is shared with later tests.
        assertTrue(game.ok("hud {\"hidden\":true}").get("hidden").getAsBoolean());
        assertTrue(game.client.field_1690.field_1842);
        assertFalse(game.ok("hud {\"hidden\":false}").get("hidden").getAsBoolean());

        // With no world, chat and command are errors, but disconnect is not: it succeeds with
        // disconnected false and a note.
        assertEquals("NOT_IN_WORLD", game.error("chat {\"text\":\"hello\"}"));
        assertEquals("NOT_IN_WORLD", game.error("command {\"text\":\"say hi\"}"));
        JsonObject left = game.ok("disconnect {}");
        assertFalse(left.get("disconnected").getAsBoolean());
        assertEquals("not in a world", left.get("note").getAsString());

        // fly gives UNSUPPORTED. A click with neither id nor coordinates, an unknown key name and
        // a hud without hidden all give BAD_ARGS. f8 is a known key yet is refused by tier.
        assertEquals("UNSUPPORTED", game.error("fly {}"));
        assertEquals("BAD_ARGS", game.error("click {}"));
        assertEquals("BAD_ARGS", game.error("key {\"key\":\"nokey\"}"));
        assertEquals("BAD_ARGS", game.error("hud {}"));
        assertEquals("TIER_REFUSED", game.error("key {\"key\":\"f8\"}"), "the pause key is the human's");
    }
}
