/* Stand-in for Minecraft's entity renderer: the name label form the mod decorates. */
package net.minecraft;

public abstract class class_897<T extends class_1297> {

    /**
     * The dispatcher is dropped here, while Minecraft's renderer keeps it as a field.
     */
    protected class_897(class_898 dispatcher) {}

    protected class_897(class_5617.class_5618 context) {
        this(context.method_32166());
    }

    /** Draws the entity's name label; the stand-in draws nothing. */
    protected void method_3926(T entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers, int light) {}
}
