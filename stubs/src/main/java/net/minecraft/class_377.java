/* Stand-in for Minecraft's font storage: method_2004 takes a font's glyph providers and keeps none. */
package net.minecraft;

import java.util.List;

public class class_377 {

    public void method_2004(List<class_390> providers) {}
}
