/* Stand-in for Minecraft's render tick counter. */
package net.minecraft;

public class class_9779 {

    public float method_60637(boolean ignoreFreeze) {
        return 1.0f;
    }
}
