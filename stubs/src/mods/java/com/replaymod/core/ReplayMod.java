/*
 * Stand-in for Replay Mod, as far as the agent's replay tools reach it (replays, clip_render,
 * clip_status): the mod core that runs work on the game thread, a replay opened from a .mcpr (its world
 * is the host's plain world), a simple camera timeline, render settings, and a renderer that turns the
 * frames it is asked for, blank, into the video file the settings name through the encoder command and
 * arguments they carry. It is on the class path only when stubs/target/mods-classes is added to it.
 */
package com.replaymod.core;

import net.minecraft.class_310;

public class ReplayMod {

    public static ReplayMod instance = new ReplayMod();

    /** Runs the task on the game thread, outside the current frame. */
    public void runLaterWithoutLock(Runnable task) {
        class_310.method_1551().execute(task);
    }
}
