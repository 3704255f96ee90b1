/* Stand-in for Minecraft's entity renderer: the name label form the mod decorates. */
package net.minecraft;

public abstract class class_897<T extends class_1297> {

    protected final class_898 field_4676;

    protected class_897(class_898 dispatcher) {
        this.field_4676 = dispatcher;
    }

    protected class_897(class_5617.class_5618 context) {
        this(context.method_32166());
    }

    /** Draws the entity's name label; here it only hands the label back. */
    protected void method_3926(T entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers, int light) {
        lastLabel = text;
    }

    /** The last label drawn by this renderer. */
    public class_2561 lastLabel;
}
