/* Stand-in for Minecraft's local player: a client player in the plain world. */
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {

    public class_746(class_310 client, class_638 world, GameProfile profile) {
        super(profile);
        world.players.add(this);
    }
}
