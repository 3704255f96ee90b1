/* Stand-in for Minecraft's player: the shown skin parts. */
package net.minecraft;

import java.util.EnumSet;
import java.util.Set;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {

    public final Set<class_1664> shownParts = EnumSet.allOf(class_1664.class);

    public class_1657(GameProfile profile) {
        super(profile.getId());
    }

    public boolean method_7348(class_1664 part) {
        return shownParts.contains(part);
    }
}
