/* Stand-in for Minecraft's chat HUD line: a tick, a content and an id. */
package net.minecraft;

public class class_303<T> {

    private final int field_1649;
    private final T field_1651;
    private final int field_1650;

    public class_303(int creationTick, T content, int id) {
        this.field_1649 = creationTick;
        this.field_1651 = content;
        this.field_1650 = id;
    }

    public T method_1412() {
        return field_1651;
    }
}
