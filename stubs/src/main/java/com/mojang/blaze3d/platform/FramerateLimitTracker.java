/* Stand-in for the game's frame-rate limit tracker: why frames would be throttled (never, here). */
package com.mojang.blaze3d.platform;

public class FramerateLimitTracker {

    public enum FramerateThrottleReason {
        NONE, WINDOW_ICONIFIED, LONG_AFK, OUT_OF_LEVEL_MENU
    }

    public FramerateThrottleReason getThrottleReason() {
        return FramerateThrottleReason.NONE;
    }
}
