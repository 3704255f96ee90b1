/* Stand-in for the game's audio device list. */
package com.mojang.blaze3d.audio;

public class DeviceList {}
