/*
 * Stand-in for Minecraft's sound system: it holds the OpenAL library, initialised when the sound system
 * starts and cleaned up when it stops, and the channel that hands out sources.
 */
package net.minecraft;

import com.mojang.blaze3d.audio.DeviceList;
import com.mojang.blaze3d.audio.Library;

public class class_1140 {

    private final Library library = new Library();
    private final class_4235 field_18949 = new class_4235(library);

    public void start() {
        library.init(null, new DeviceList(), false);
    }

    /** Stops the sources, then closes the library. */
    public void stop() {
        field_18949.created.forEach(handle -> handle.method_19735(class_4224::method_19655));
        library.cleanup();
    }
}
