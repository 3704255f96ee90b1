/* Stand-in for Minecraft's session: the signed-in player's profile (offline, no account service). */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_320 {

    private final GameProfile profile;

    public class_320(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile method_1677() {
        return profile;
    }
}
