/* Stand-in for Minecraft's entity model: a root part, the pose reset and the two setAngles forms. */
package net.minecraft;

public abstract class class_583<T> {

    protected final class_630 root;

    protected class_583(class_630 root) {
        this.root = root;
    }

    public class_630 method_63512() {
        return root;
    }

    /** Puts every part back to its default pose. */
    public void method_63514() {}

    /** Sets the pose from a render state (newer form). */
    public void method_62110(Object state) {}

    /** Sets the pose from an entity (older form). */
    public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {}
}
