/* Stand-in for Minecraft's ordered text: a line of text ready to draw. */
package net.minecraft;

public interface class_5481 {

    /**
     * Minecraft's ordered text has no getString; it is read by visiting styled characters.
     */
    String getString();

    static class_5481 of(String text) {
        return () -> text;
    }
}
