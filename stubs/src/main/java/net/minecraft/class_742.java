/* Stand-in for Minecraft's client-side player: its skin texture and model ("default" or "slim"). */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {

    public class_2960 skin = new class_2960("minecraft", "textures/entity/player/wide/steve.png");
    public String model = "default";

    public class_742(GameProfile profile) {
        super(profile);
    }

    /**
     * A fixed field here; Minecraft looks the skin up.
     */
    public class_2960 method_3117() {
        return skin;
    }

    public String method_3121() {
        return model;
    }
}
