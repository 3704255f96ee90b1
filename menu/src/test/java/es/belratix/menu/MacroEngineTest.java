/*
 * Registers two macros once, one chat and one command. It then checks that holding a key sends its
 * action only once, that nothing fires while a screen is open, and how key names map to and from
 * GLFW codes.
 */
package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class MacroEngineTest {

    @TempDir
    static Path dir;

    static class_310 client;

    @BeforeAll
    static void world() throws Exception {
        client = StandInGame.start(dir);
        client.joinPlainWorld(null);
        EspectralClient.ensureClientKeyRegistered();
        ClientConfig config = ClientConfig.getInstance();
        config.setFeatureEnabled("macros", true);
        config.putMacro("hi", "Hi", "key.keyboard.h", "chat", "hello all");
        // This macro's key is the bare name j and its command has no slash, yet the printed log
        // shows /home.
        config.putMacro("home", "Home", "j", "command", "home");
    }

    @Test
    void aMacroKeySendsItsChatLineOrCommandOncePerPress() throws Exception {
        // h is held for 3 ticks but sends only once; then j sends its command.
        String shown = StandInGame.run(client, "press h\nwait 3\nrelease h\npress j\nwait 1\nrelease j\nwait 2\nprint\n");

        assertTrue(shown.contains("sent chat: hello all\n  sent command: /home\n"), shown);
        assertEquals(List.of("hello all"), client.method_1562().sentChat);
        assertEquals(List.of("home"), client.method_1562().sentCommands);

        // No macro types into an open screen.
        StandInGame.run(client, "key t\nwait 1\npress h\nwait 2\nrelease h\nkey escape\nwait 1\n");
        // The count is still one, the line from the first press.
        assertEquals(1, client.method_1562().sentChat.size());
    }

    @Test
    void keyNamesMapToGlfwCodes() {
        assertEquals(GLFW.GLFW_KEY_PAGE_DOWN, MacroEngine.keyCode("key.keyboard.page.down"));
        // Both full keybind names and short forms such as numpad_1 resolve, and unknown names give
        // -1.
        assertEquals(GLFW.GLFW_KEY_KP_1, MacroEngine.keyCode("numpad_1"));
        assertEquals(-1, MacroEngine.keyCode("nonsense"));
        assertEquals("key.keyboard.keypad.1", MacroEngine.keybindFor(GLFW.GLFW_KEY_KP_1));
        assertEquals("Page Down", MacroEngine.keyDisplayName("page.down").getString());
        assertTrue(MacroEngine.isReserved(GLFW.GLFW_KEY_ESCAPE));
        assertFalse(MacroEngine.isReserved(GLFW.GLFW_KEY_H));
    }
}
