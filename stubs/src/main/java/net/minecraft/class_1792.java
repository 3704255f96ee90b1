/* Stand-in for Minecraft's item: a translation key and the durability it has (0 for none). */
package net.minecraft;

public class class_1792 implements class_1935 {

    private final String key;
    private final int maxDamage;

    public class_1792(String key, int maxDamage) {
        this.key = key;
        this.maxDamage = maxDamage;
    }

    public int maxDamage() {
        return maxDamage;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }
}
