/* Stand-in for Minecraft's render layer: a name and a texture. */
package net.minecraft;

public class class_1921 {

    private final String name;
    private final class_2960 texture;

    private class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    public static class_1921 method_23580(class_2960 texture) {
        return new class_1921("entity_translucent", texture);
    }

    public static class_1921 method_23576(class_2960 texture) {
        return new class_1921("entity_cutout_no_cull", texture);
    }

    /**
     * The outline flag is ignored here, whereas the game's layer depends on it.
     */
    public static class_1921 method_24294(class_2960 texture, boolean outline) {
        return new class_1921("entity_translucent_cull", texture);
    }

    public class_2960 texture() {
        return texture;
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
