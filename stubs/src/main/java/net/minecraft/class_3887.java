/*
 * Stand-in for Minecraft's feature renderer (a layer drawn over an entity). It has both render forms
 * the mod's layers override: the older one with an entity and a vertex consumer provider, the newer one
 * with a render state and a command queue.
 */
package net.minecraft;

public abstract class class_3887<S, M> {

    private final class_3883<S, M> field_17155;

    public class_3887(class_3883<S, M> context) {
        this.field_17155 = context;
    }

    public M method_17165() {
        return field_17155.method_4038();
    }

    /**
     * Both render forms have empty bodies here, so a layer may leave them out; the game's feature
     * renderer declares render abstract.
     */
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, S entity,
            float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {}

    public void method_4199(class_4587 matrices, class_11659 queue, int light, S state, float limbAngle, float limbDistance) {}
}
