/*
 * Stand-in for the game's OpenAL library wrapper. The stand-in host finds no output device of its own;
 * when a device is opened (the agent's loopback tap, through its hooks), init makes an OpenAL context
 * on it current, and cleanup closes both.
 */
package com.mojang.blaze3d.audio;

import java.nio.IntBuffer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.system.MemoryStack;

public class Library {

    private long device;
    private long context;

    private static long openDeviceOrFallback(String name, String defaultName) {
        // Always 0 in this stub, so init creates no context by itself; the game's Library opens
        // the named OpenAL device or falls back to the default one.
        return 0L;
    }

    private IntBuffer createAttributes(MemoryStack stack, boolean spatial) {
        return stack.callocInt(1);
    }

    public void init(String name, DeviceList devices, boolean spatial) {
        device = openDeviceOrFallback(name, null);
        if (device != 0L) {
            ALCCapabilities caps = ALC.createCapabilities(device);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                context = ALC10.alcCreateContext(device, createAttributes(stack, spatial));
            }
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(caps);
        }
    }

    /** Whether init made a context current (the streaming sources then play through OpenAL). */
    public boolean hasContext() {
        return context != 0L;
    }

    public void cleanup() {
        if (context != 0L) {
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
        }
        if (device != 0L) ALC10.alcCloseDevice(device);
        device = 0L;
        context = 0L;
    }
}
