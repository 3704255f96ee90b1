/* Stand-in for Minecraft's player: the profile, the shown skin parts and the spectator flag. */
package net.minecraft;

import java.util.EnumSet;
import java.util.Set;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {

    private final GameProfile field_7507;
    public final Set<class_1664> shownParts = EnumSet.allOf(class_1664.class);
    public boolean spectator;

    public class_1657(GameProfile profile) {
        super(profile.getId());
        this.field_7507 = profile;
    }

    public boolean method_7348(class_1664 part) {
        return shownParts.contains(part);
    }

    @Override
    public boolean method_7325() {
        return spectator;
    }
}
