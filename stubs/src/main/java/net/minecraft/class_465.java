/* Stand-in for Minecraft's handled (container) screen: its left and top position. */
package net.minecraft;

public abstract class class_465 extends class_437 {

    protected int field_2776;
    protected int field_2800;

    protected class_465(class_2561 title) {
        super(title);
    }
}
