/*
 * Runs the in-world agent tools in one world shared by every test. The harness is built with true,
 * and @Order fixes the sequence because each test starts from what the last one left. The steps
 * are chat and typing, window inactivity, the server tier gate, which ends by rejoining a plain
 * world, and the F8 pause. Disconnect comes last because it leaves the world and returns to
 * EspectralTitleScreen.
 */
package es.belratix.menu.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Path;

import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_408;
import net.minecraft.class_634;
import net.minecraft.class_642;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The in-world tools, the pause, the inactivity hook and the tier gate, in one world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentWorldTest {

    static {
        AgentHarness.agentOn();
    }

    @TempDir
    static Path dir;
    static AgentHarness game;

    @BeforeAll
    static void start() throws Exception {
        game = new AgentHarness(dir, true);
    }

    @Test
    @Order(1)
    void chatCommandAndType() throws Exception {
        // The connection records what was sent in sentChat and sentCommands. chat reports the text
        // length (hello is 5). command sends /say hi without its leading slash. A chat text
        // starting with / is BAD_ARGS, so chat never carries a command.
        class_634 connection = game.client.method_1562();
        assertEquals(5, game.ok("chat {\"text\":\"hello\"}").get("length").getAsInt());
        assertEquals("command", game.ok("command {\"text\":\"/say hi\"}").get("sent").getAsString());
        assertTrue(connection.sentChat.contains("hello"));
        assertTrue(connection.sentCommands.contains("say hi"));
        assertEquals("BAD_ARGS", game.error("chat {\"text\":\"/op me\"}"));

        // type needs an open screen. It first fails with NO_SCREEN, then key t and two frames open
        // a class_408.
        assertEquals("NO_SCREEN", game.error("type {\"text\":\"hi\"}"));
        game.input("key t\nwait 2\n");
        assertTrue(game.client.field_1755 instanceof class_408);
        // chars counts code points, not UTF-16 units. The h, the é and the emoji's surrogate pair
        // make 4 units but 3 characters, and the text box receives all of them intact.
        assertEquals(3, game.ok("type {\"text\":\"h\u00e9\uD83D\uDE00\"}").get("chars").getAsInt());
        String typed = null;
        for (class_364 child : game.client.field_1755.method_25396()) {
            if (child instanceof class_342 box) typed = box.method_1882();
        }
        assertEquals("h\u00e9\uD83D\uDE00", typed);
        // Escape closes the chat screen so the next test starts with field_1755 null.
        game.input("key escape\nwait 1\n");
    }

    @Test
    @Order(2)
    void anInactiveWindowDoesNotPauseTheAgentsGame() throws Exception {
        // The window stays inactive for run(300) and is then made active again. No screen opens in
        // that span, so an inactive window does not pause the agent's game.
        game.client.method_22683().setActive(false);
        game.run(300);
        game.client.method_22683().setActive(true);
        assertNull(game.client.field_1755);
    }

    @Test
    @Order(3)
    void actToolsAreRefusedOnABlockedServer() throws Exception {
        // On this server state reports context espectral, and the act tools chat and open_suite
        // give TIER_REFUSED. hud is still allowed, and setting it to false leaves the HUD shown
        // for later tests.
        game.client.joinPlainWorld(new class_642("Blocked", "mc.host-a.example:25565", false));
        assertEquals("espectral", game.ok("state {}").get("context").getAsString());
        assertEquals("TIER_REFUSED", game.error("chat {\"text\":\"hi\"}"));
        assertEquals("TIER_REFUSED", game.error("open_suite {}"));
        game.ok("hud {\"hidden\":false}");
        game.client.joinPlainWorld(null);
        // A connection to IPv6 loopback is localhost.
        new EmbeddedChannel(game.client.method_1562().method_2872()) {
            @Override
            protected SocketAddress remoteAddress0() {
                return new InetSocketAddress("::1", 25565);
            }
        };
        assertEquals("localhost", game.ok("state {}").get("context").getAsString());
    }

    @Test
    @Order(4)
    void f8PausesActToolsAndShowsThePanel() throws Exception {
        // F8 is pressed and released as raw input with waits between. The key tool itself refuses
        // f8.
        game.input("press f8\nwait 2\nrelease f8\nwait 1\n");
        assertTrue(game.ok("state {}").get("paused").getAsBoolean());
        // While paused, act tools give PAUSED.
        assertEquals("PAUSED", game.error("chat {\"text\":\"hi\"}"));
        // Escape closes the open screen, so the printed frame shows the pause panel text.
        String shown = game.input("key escape\nwait 1\nprint\n");
        assertTrue(shown.contains("AGENT PAUSED (F8)"), shown);
    }

    @Test
    @Order(5)
    void disconnectLeavesTheWorld() throws Exception {
        // disconnect succeeds here because the world from test 3 is still loaded. Afterwards
        // field_1687 is null and the phase is back to title.
        assertTrue(game.ok("disconnect {}").get("disconnected").getAsBoolean());
        assertNull(game.client.field_1687);
        assertEquals("title", game.ok("state {}").get("phase").getAsString());
        assertEquals("es.belratix.menu.ui.EspectralTitleScreen", game.ok("state {}").get("screen").getAsString());
    }
}
