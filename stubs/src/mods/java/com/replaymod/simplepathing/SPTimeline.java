/* Stand-in for Replay Mod's simple-pathing timeline: its time keyframes build a Timeline (camera keyframes are taken and dropped). */
package com.replaymod.simplepathing;

import com.replaymod.replaystudio.pathing.path.Timeline;

public class SPTimeline {

    private final Timeline timeline = new Timeline();

    public void setDefaultInterpolatorType(InterpolatorType type) {}

    /** Clip time (ms) shows replay time (ms). */
    public void addTimeKeyframe(long time, int replayTime) {
        timeline.addTime(time, replayTime);
    }

    /**
     * Does nothing in this stub, while Replay Mod adds a camera position keyframe.
     */
    public void addPositionKeyframe(long time, double x, double y, double z, float yaw, float pitch, float roll,
            int spectated) {}

    public Timeline getTimeline() {
        return timeline;
    }
}
