/* Stand-in for Minecraft's downloaded player skin texture: the skin image arrives through method_4531. */
package net.minecraft;

public class class_1046 extends class_1049 {

    public class_1046(class_2960 location) {
        super(location);
    }

    /** Called with the downloaded skin image, before it is uploaded. */
    public void method_4531(class_1011 image) {}
}
