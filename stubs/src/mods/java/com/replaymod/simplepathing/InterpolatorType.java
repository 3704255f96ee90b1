/* Stand-in for Replay Mod's camera path interpolators. */
package com.replaymod.simplepathing;

public enum InterpolatorType {
    CATMULL_ROM
}
