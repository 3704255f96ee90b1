/*
 * Stand-in for Minecraft's window: a fixed 1280x720 framebuffer at GUI scale 2 (640x360 scaled), with
 * no real window behind it. It keeps which keys and mouse buttons the stand-in input holds, for
 * InputUtil.isKeyPressed.
 */
package net.minecraft;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_1041 {

    private final long field_5187;
    private final int width;
    private final int height;
    private final int scale;
    private final Set<Integer> heldKeys = ConcurrentHashMap.newKeySet();
    /** Whether the window has the focus (always, unless a test takes it away). */
    private volatile boolean active = true;

    public class_1041(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.field_5187 = createWindow();
    }

    /** Creates the window and returns its handle (no window system here: a fixed handle). */
    private long createWindow() {
        return 1L;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The window handle. */
    public long method_4490() {
        return field_5187;
    }

    public int method_4489() {
        return width;
    }

    public int method_4506() {
        return height;
    }

    public int method_4480() {
        return width;
    }

    public int method_4507() {
        return height;
    }

    public int method_4486() {
        // Integer division rounds down, so a width of 1281 at scale 2 gives 640. Minecraft's
        // window rounds the scaled size up, to 641.
        return width / scale;
    }

    public int method_4502() {
        return height / scale;
    }

    public double method_4495() {
        return scale;
    }

    public void setKeyHeld(int key, boolean held) {
        if (held) heldKeys.add(key);
        else heldKeys.remove(key);
    }

    public boolean isKeyHeld(int key) {
        return heldKeys.contains(key);
    }
}
