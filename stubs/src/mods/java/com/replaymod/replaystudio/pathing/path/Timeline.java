/* Stand-in for Replay Mod's timeline: the keyframes of a camera path, and its length. */
package com.replaymod.replaystudio.pathing.path;

import java.util.Map;
import java.util.TreeMap;

public class Timeline {

    private final TreeMap<Long, Integer> times = new TreeMap<>();
    private final TreeMap<Long, double[]> positions = new TreeMap<>();

    public void addTime(long time, int replayTime) {
        times.put(time, replayTime);
    }

    public void addPosition(long time, double[] position) {
        positions.put(time, position);
    }

    /** The clip length in ms: the last time keyframe. */
    public long getDuration() {
        return times.isEmpty() ? 0 : times.lastKey();
    }

}
