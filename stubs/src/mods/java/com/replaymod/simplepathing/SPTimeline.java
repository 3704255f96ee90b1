/* Stand-in for Replay Mod's simple-pathing timeline: time and camera keyframes building a Timeline. */
package com.replaymod.simplepathing;

import com.replaymod.replaystudio.pathing.path.Timeline;

public class SPTimeline {

    private final Timeline timeline = new Timeline();
    private InterpolatorType defaultInterpolatorType = InterpolatorType.CATMULL_ROM;

    public void setDefaultInterpolatorType(InterpolatorType type) {
        defaultInterpolatorType = type;
    }

    /** Clip time (ms) shows replay time (ms). */
    public void addTimeKeyframe(long time, int replayTime) {
        timeline.addTime(time, replayTime);
    }

    public void addPositionKeyframe(long time, double x, double y, double z, float yaw, float pitch, float roll,
            int spectated) {
        timeline.addPosition(time, new double[] {x, y, z, yaw, pitch, roll});
    }

    public Timeline getTimeline() {
        return timeline;
    }
}
