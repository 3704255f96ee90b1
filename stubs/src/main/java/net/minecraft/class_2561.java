/*
 * Stand-in for Minecraft's text component: literal or translatable content with siblings and a list of
 * formattings. Translatable text resolves its key through the language table (class_2477), with %s and
 * %1$s arguments.
 */
package net.minecraft;

public interface class_2561 extends class_5348 {

    class_5250 method_27661();

    static class_5250 method_43470(String text) {
        return class_5250.literal(text == null ? "" : text);
    }

    static class_5250 method_43471(String key) {
        return class_5250.translatable(key, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return class_5250.translatable(key, args);
    }

    static class_5250 method_43473() {
        return class_5250.literal("");
    }
}
