/* Stand-in for the colour type of Replay Mod's GUI library (the chroma-key colour of render settings). */
package com.replaymod.lib.de.johni0702.minecraft.gui.utils.lwjgl;

public interface ReadableColor {}
