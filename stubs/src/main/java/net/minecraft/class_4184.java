/* Stand-in for Minecraft's camera: what it is submerged in follows the player. */
package net.minecraft;

public class class_4184 {

    private class_1297 focused;

    public void update(class_1297 entity) {
        this.focused = entity;
    }

    public class_1297 method_19331() {
        return focused;
    }

    public class_5636 method_19334() {
        // Uses the entity's own submersion; the game checks the fluid at the camera's position.
        return focused == null ? class_5636.field_27888 : focused.submersion;
    }
}
