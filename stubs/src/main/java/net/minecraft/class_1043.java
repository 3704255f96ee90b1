/* Stand-in for Minecraft's dynamic texture: an image uploaded on request (the upload does nothing). */
package net.minecraft;

public class class_1043 extends class_1044 {

    private class_1011 field_5200;

    public class_1043(class_1011 image) {
        this.field_5200 = image;
    }

    public class_1043(int width, int height, boolean clear) {
        this.field_5200 = new class_1011(width, height, false);
    }

    public class_1011 method_4525() {
        return field_5200;
    }

    public void method_4526(class_1011 image) {
        if (field_5200 != null && field_5200 != image) field_5200.close();
        field_5200 = image;
    }

    public void method_4524() {}

    @Override
    public void close() {
        if (field_5200 != null) field_5200.close();
        field_5200 = null;
    }
}
