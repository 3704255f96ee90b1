/* Stand-in for the game's audio device list. */
package com.mojang.blaze3d.audio;

import java.util.List;

public class DeviceList {

    public List<String> names() {
        return List.of();
    }
}
