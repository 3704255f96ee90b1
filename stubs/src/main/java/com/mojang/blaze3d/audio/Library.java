/*
 * Stand-in for the game's OpenAL library wrapper. The stand-in host does not rebuild the sound engine,
 * so it never opens a device; the members exist for the hooks that the agent's audio tap places.
 */
package com.mojang.blaze3d.audio;

import java.nio.IntBuffer;

import org.lwjgl.system.MemoryStack;

public class Library {

    private long device;

    private static long openDeviceOrFallback(String name, String defaultName) {
        return 0L;
    }

    private IntBuffer createAttributes(MemoryStack stack, boolean spatial) {
        return stack.callocInt(1);
    }

    public void init(String name, DeviceList devices, boolean spatial) {
        device = openDeviceOrFallback(name, null);
    }

    public void cleanup() {
        device = 0L;
    }
}
