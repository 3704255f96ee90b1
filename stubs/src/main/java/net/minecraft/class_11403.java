/* Stand-in for Minecraft's water fog modifier (the newer fog API). */
package net.minecraft;

public class class_11403 {

    public void method_42591(class_7285 fog, class_1297 entity, class_2338 pos, class_638 world, float viewDistance, class_9779 tickCounter) {
        fog.environmentalStart = -8f;
        fog.environmentalEnd = 96f;
    }
}
