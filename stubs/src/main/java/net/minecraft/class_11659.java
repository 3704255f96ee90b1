/* Stand-in for Minecraft's render command queue: models submitted for drawing are only counted. */
package net.minecraft;

public interface class_11659 {

    void submitModelPart(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay, int outlineColor);
}
