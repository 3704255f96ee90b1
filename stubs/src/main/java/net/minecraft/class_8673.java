/* Stand-in for Minecraft's common client network handler: the disconnect callback. */
package net.minecraft;

public abstract class class_8673 {

    protected final class_310 field_45588;
    protected final class_2535 field_45589;

    protected class_8673(class_310 client, class_2535 connection) {
        this.field_45588 = client;
        this.field_45589 = connection;
    }

    /**
     * The details are ignored and null is passed on, whereas Minecraft's handler builds a
     * disconnected screen from them.
     */
    public void method_10839(class_9812 info) {
        field_45588.method_18096(null);
    }

    public class_2535 method_2872() {
        return field_45589;
    }
}
