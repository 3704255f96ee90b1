/* Stand-in for Minecraft's fog data (the newer fog API): the environmental and render-distance planes. */
package net.minecraft;

public class class_7285 {

    public float environmentalStart;
    public float environmentalEnd;
}
