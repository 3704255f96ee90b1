/* Stand-in for Minecraft's selection list with the newest click form (a click record and a double-click flag). */
package net.minecraft;

public abstract class class_9017<E extends class_350.class_351<E>> extends class_350<E> {

    public class_9017(class_310 client, int width, int height, int top, int itemHeight) {
        super(client, width, height, top, itemHeight);
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        return method_25402(click.comp_4798(), click.comp_4799(), click.method_74245());
    }
}
