/*
 * Stand-in for Minecraft's game options: the key bindings (field_1839, the array the controls screen
 * lists), the HUD-hidden flag, the field of view and the language. Nothing is written to disk.
 */
package net.minecraft;

public class class_315 {

    public final class_304 field_1894 = new class_304("key.forward", 87, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", 65, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", 83, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", 68, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", 32, "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", 340, "key.categories.movement");
    public final class_304 field_1867 = new class_304("key.sprint", 341, "key.categories.movement");
    public final class_304 field_1822 = new class_304("key.inventory", 69, "key.categories.inventory");
    public final class_304 field_1904 = new class_304("key.attack", class_3675.class_307.field_1672, 0, "key.categories.gameplay");
    public final class_304 field_1886 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");
    public final class_304 field_1890 = new class_304("key.chat", 84, "key.categories.multiplayer");
    public final class_304 field_1907 = new class_304("key.playerlist", 258, "key.categories.multiplayer");
    public final class_304 field_1845 = new class_304("key.command", 47, "key.categories.multiplayer");
    public final class_304 field_1835 = new class_304("key.screenshot", 291, "key.categories.misc");
    public class_304[] field_1839 = {field_1904, field_1886, field_1894, field_1913, field_1881, field_1849,
            field_1903, field_1832, field_1867, field_1822, field_1890, field_1907, field_1845, field_1835};

    /** F1: the HUD is hidden. */
    public boolean field_1842;
    public int field_1826 = 70;
    public String field_1883 = "en_us";

    public float method_1630(class_3419 category) {
        // Every category gives full volume in this stub; Minecraft returns the volume set for that
        // category in the options.
        return 1.0f;
    }

    public int method_41808() {
        return field_1826;
    }
}
