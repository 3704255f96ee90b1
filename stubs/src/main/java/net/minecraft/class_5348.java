/* Stand-in for Minecraft's string visitable: anything that reads as a plain string. */
package net.minecraft;

public interface class_5348 {

    /**
     * Abstract here; in Minecraft getString is a default method built on visiting the text.
     */
    String getString();
}
