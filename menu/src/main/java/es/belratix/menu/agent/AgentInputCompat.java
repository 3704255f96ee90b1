/*
 * Injects synthetic mouse, keyboard and text input into the Minecraft client by calling its mouse
 * and keyboard handlers directly, as if the window had produced the events. Each entry point
 * returns without effect when the client or the handler it needs is null. Each also passes the
 * current window handle, or 0 when there is no window.
 */
package es.belratix.menu.agent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.sdl.SDLKeyboard;

public final class AgentInputCompat {

    private AgentInputCompat() {}

    public static void moveMouse(Minecraft minecraft, double windowX, double windowY) {
        if (minecraft == null || minecraft.mouseHandler == null) return;
        double prevX = minecraft.mouseHandler.xpos();
        double prevY = minecraft.mouseHandler.ypos();
        // Deltas are measured from the handler's last known cursor position, so moving from (10,
        // 20) to (30, 25) reports a movement of (20, 5).
        minecraft.mouseHandler.onMove(windowHandle(minecraft), windowX, windowY,
                windowX - prevX, windowY - prevY);
    }

    public static void mouseButton(Minecraft minecraft, int button, int action) {
        if (minecraft == null || minecraft.mouseHandler == null) return;
        minecraft.mouseHandler.onButton(windowHandle(minecraft), new MouseButtonInfo(button, 0), action);
    }

    public static void key(Minecraft minecraft, int key, int action, int modifiers) {
        if (minecraft == null || minecraft.keyboardHandler == null) return;
        minecraft.keyboardHandler.keyPress(windowHandle(minecraft), action,
                new KeyEvent(key, keycodeOf(key), modifiers));
    }

    public static void charTyped(Minecraft minecraft, int codePoint) {
        if (minecraft == null || minecraft.keyboardHandler == null) return;
        minecraft.keyboardHandler.charTyped(windowHandle(minecraft), new CharacterEvent(codePoint));
    }

    /**
     * Asks SDL for the key at this scancode with no modifier state, and returns 0 on any failure,
     * including an error from SDL itself, instead of letting the input call throw.
     */
    private static int keycodeOf(int scancode) {
        try {
            return SDLKeyboard.SDL_GetKeyFromScancode(scancode, (short) 0, false);
        } catch (Throwable t) {
            return 0;
        }
    }

    private static long windowHandle(Minecraft minecraft) {
        return minecraft.getWindow() != null ? minecraft.getWindow().handle() : 0L;
    }
}
