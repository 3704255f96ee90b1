/* Stand-in for Minecraft's music tracker. */
package net.minecraft;

public class class_1142 {

    public boolean stopped;

    public void method_4859() {
        stopped = true;
    }
}
