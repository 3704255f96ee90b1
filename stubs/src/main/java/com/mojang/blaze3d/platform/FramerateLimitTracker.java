/* Stand-in for the game's frame-rate limit tracker: why frames would be throttled (never, here). */
package com.mojang.blaze3d.platform;

public class FramerateLimitTracker {

    public enum FramerateThrottleReason {
        NONE
    }

    public FramerateThrottleReason getThrottleReason() {
        return FramerateThrottleReason.NONE;
    }
}
