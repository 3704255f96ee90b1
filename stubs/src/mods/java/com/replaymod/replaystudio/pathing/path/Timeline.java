/* Stand-in for Replay Mod's timeline: the time keyframes of a camera path, and its length. */
package com.replaymod.replaystudio.pathing.path;

import java.util.TreeMap;

public class Timeline {

    private final TreeMap<Long, Integer> times = new TreeMap<>();

    public void addTime(long time, int replayTime) {
        times.put(time, replayTime);
    }

    /** The clip length in ms: the last time keyframe. */
    public long getDuration() {
        return times.isEmpty() ? 0 : times.lastKey();
    }
}
