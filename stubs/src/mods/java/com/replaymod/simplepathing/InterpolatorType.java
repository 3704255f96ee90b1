/* Stand-in for Replay Mod's camera path interpolators. */
package com.replaymod.simplepathing;

public enum InterpolatorType {
    DEFAULT, CATMULL_ROM, CUBIC, LINEAR
}
