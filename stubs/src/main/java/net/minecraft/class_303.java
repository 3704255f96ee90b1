/* Stand-in for Minecraft's chat HUD line: made with a tick, a content and an id; it keeps the content. */
package net.minecraft;

public class class_303<T> {

    private final T field_1651;

    /**
     * Only the content is kept in this stub; Minecraft's line also keeps the tick and the id and
     * returns them.
     */
    public class_303(int creationTick, T content, int id) {
        this.field_1651 = content;
    }

    public T method_1412() {
        return field_1651;
    }
}
