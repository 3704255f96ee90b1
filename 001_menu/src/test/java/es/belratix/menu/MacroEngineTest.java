package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_408;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
        config.putMacro("home", "Home", "j", "command", "home");
    }

    private static void key(int code, boolean down) {
        client.field_1774.method_1466(client.method_22683().method_4490(), code, 0, down ? 1 : 0, 0);
    }

    @Test
    void aMacroKeySendsItsChatLineOrCommandOncePerPress() {
        MacroEngine macros = MacroEngine.getInstance();
        key(72, true);
        macros.onTick(client);
        macros.onTick(client);
        key(72, false);
        key(74, true);
        macros.onTick(client);
        key(74, false);
        macros.onTick(client);

        assertEquals(List.of("hello all"), client.method_1562().sentChat);
        assertEquals(List.of("home"), client.method_1562().sentCommands);

        // No macro types into an open screen.
        client.method_1507(new class_408(""));
        key(72, true);
        macros.onTick(client);
        key(72, false);
        client.method_1507(null);
        assertEquals(1, client.method_1562().sentChat.size());
    }

    @Test
    void keyNamesMapToGlfwCodesAndOwnersAreFound() {
        assertEquals(267, MacroEngine.keyCode("key.keyboard.page.down"));
        assertEquals(321, MacroEngine.keyCode("numpad_1"));
        assertEquals(-1, MacroEngine.keyCode("nonsense"));
        assertEquals("key.keyboard.keypad.1", MacroEngine.keybindFor(321));
        assertEquals("Page Down", MacroEngine.keyDisplayName("page.down").getString());

        assertEquals(new MacroEngine.Conflict(true, "Hi"), MacroEngine.findConflict("H", null));
        assertNull(MacroEngine.findConflict("key.keyboard.h", "hi"));
        assertEquals(new MacroEngine.Conflict(false, "Zoom"), MacroEngine.findConflict("z", null));
        assertTrue(MacroEngine.isReserved(256));
        assertFalse(MacroEngine.isReserved(72));
    }
}
