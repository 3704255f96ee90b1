/* Stand-in for Minecraft's living entity: health, absorption, armour pieces, hurt time and status effects. */
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class class_1309 extends class_1297 {

    public float health = 20.0f;
    public float maxHealth = 20.0f;
    public float absorption;
    public int field_6235;
    public float field_6283;
    public float field_6241;
    public boolean gliding;
    public final Map<class_1291, class_1293> effects = new LinkedHashMap<>();
    public final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    public class_1309(UUID uuid) {
        super(uuid);
    }

    public float method_6032() {
        return health;
    }

    public float method_6063() {
        return maxHealth;
    }

    public float method_6067() {
        return absorption;
    }

    public boolean method_6128() {
        return gliding;
    }

    @Override
    public boolean method_5805() {
        return health > 0;
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public Collection<class_1293> method_6026() {
        // This returns a copy, so changes to the list never reach effects, whereas Minecraft
        // returns a live view.
        return new ArrayList<>(effects.values());
    }

    public boolean method_6059(class_1291 effect) {
        return effects.containsKey(effect);
    }
}
