/* Stand-in for Minecraft's item stack: an item and the damage it has taken. */
package net.minecraft;

public final class class_1799 {

    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162);

    private final class_1792 item;
    private int damage;

    public class_1799(class_1935 item) {
        this.item = item.method_8389();
    }

    public boolean method_7960() {
        return item == class_1802.field_8162;
    }

    public boolean method_7963() {
        return item.maxDamage() > 0;
    }

    public int method_7936() {
        return item.maxDamage();
    }

    public int method_7919() {
        return damage;
    }

    public void method_7974(int damage) {
        // The damage is stored unclamped, whereas Minecraft clamps it to between 0 and the maximum
        // damage.
        this.damage = damage;
    }
}
