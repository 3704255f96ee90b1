/* Stand-in for Minecraft's default client pack provider: it offers the packs to the pack list. */
package net.minecraft;

import java.util.function.Consumer;

public class class_1066 {

    public void method_14453(Consumer<class_3288> profileAdder, class_3288.class_5351 factory) {}
}
