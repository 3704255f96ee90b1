/* Stand-in for Minecraft's player list entry: a profile and its skin. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {

    private final GameProfile field_3741;
    private class_8685 skin;

    public class_640(GameProfile profile) {
        this.field_3741 = profile;
        this.skin = new class_8685(new class_2960("minecraft", "textures/entity/player/wide/steve.png"), false);
    }

    public GameProfile method_2966() {
        return field_3741;
    }

    public int method_2959() {
        // Always 0 here; Minecraft reports the latency the server sent.
        return 0;
    }

    public class_8685 method_52810() {
        return skin;
    }

    public class_2960 method_2968() {
        return skin.comp_1626();
    }
}
