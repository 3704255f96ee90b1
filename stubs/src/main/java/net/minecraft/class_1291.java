/* Stand-in for Minecraft's status effect: a translation key. */
package net.minecraft;

public class class_1291 {

    private final String key;

    public class_1291(String key) {
        this.key = key;
    }

    public String method_5567() {
        return key;
    }
}
