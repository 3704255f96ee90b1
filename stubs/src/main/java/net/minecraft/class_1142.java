/* Stand-in for Minecraft's music tracker. */
package net.minecraft;

public class class_1142 {

    public void method_4859() {}
}
