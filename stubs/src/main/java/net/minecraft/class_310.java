/*
 * Stand-in for Minecraft's client (MinecraftClient): the game object the mod reaches through
 * method_1551(). At start it reads the language through the client's packs (class_1066). It keeps
 * the current screen, the options, the window, the keyboard and mouse handlers, the font, and (in the
 * plain world) the player, the level and the connection. Its loop
 * runs queued tasks, ticks at 20 per second (method_1574) and renders frames (method_1523); nothing
 * is drawn for real: each frame's GUI graphics keep the text asked for, for printing.
 */
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import com.mojang.authlib.GameProfile;

public class class_310 implements Executor {

    private static class_310 field_1700;
    /** Frames rendered in the last second. */
    private static int field_1738;

    public final File field_1697;
    public final class_315 field_1690;
    public final class_327 field_1772;
    public final class_309 field_1774;
    public final class_312 field_1729;
    public final class_329 field_1705;
    public final class_757 field_1773;
    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    private class_634 field_1759;
    private class_642 field_1699;
    private final class_1041 field_1704;
    private final class_1060 field_1764 = new class_1060();
    private final class_1144 field_1727 = new class_1144();
    private final class_1142 field_1714 = new class_1142();
    private final class_3300 field_1713 = new class_3300() {};
    private final class_276 field_1689;
    private final class_320 field_1726;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;
    private final Thread thread = Thread.currentThread();
    private long tickStartMs;
    private long fpsSecond;
    private int framesThisSecond;
    /** The GUI graphics of the last frame, kept for printing. */
    private class_332 lastFrame;

    public class_310(File runDirectory) {
        field_1700 = this;
        field_1697 = runDirectory;
        field_1704 = new class_1041(1280, 720, 2);
        field_1690 = new class_315();
        List<class_3262> packs = new ArrayList<>();
        new class_1066().method_14453(profile -> packs.add(profile.method_14458()), class_3288.class_5351.PLAIN);
        class_2477.method_29427(class_2477.load(packs));
        field_1772 = new class_327();
        field_1774 = new class_309(this);
        field_1729 = new class_312(this);
        field_1705 = new class_329(this);
        field_1773 = new class_757(this);
        field_1689 = new class_276(field_1704.method_4489(), field_1704.method_4506());
        field_1726 = new class_320(new GameProfile(java.util.UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
        field_1727.start();
    }

    public static class_310 method_1551() {
        return field_1700;
    }

    public class_1041 method_22683() {
        return field_1704;
    }

    public class_1060 method_1531() {
        return field_1764;
    }

    public class_1144 method_1483() {
        return field_1727;
    }

    public class_1142 method_1538() {
        return field_1714;
    }

    public class_3300 method_1478() {
        return field_1713;
    }

    public class_276 method_1522() {
        return field_1689;
    }

    public class_320 method_1548() {
        return field_1726;
    }

    public class_634 method_1562() {
        return field_1759;
    }

    public class_642 method_1558() {
        return field_1699;
    }

    /** The integrated server: none in the stand-in. */
    public Object method_1576() {
        return null;
    }

    /** Whether the integrated server runs: never in the stand-in. */
    public boolean method_1496() {
        return false;
    }

    /** Whether the caller runs on the game thread. */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** Queues work for the game loop. */
    @Override
    public void execute(Runnable task) {
        // This stub always queues, even on the game thread; Minecraft's executor runs the task at
        // once when called on its own thread outside task processing.
        tasks.add(task);
    }

    /** Opens a screen (null closes the current one; with no world, null opens the title screen). */
    public void method_1507(class_437 screen) {
        // The old screen gets no removal call here, unlike Minecraft, which calls removed() on it
        // first and opens the death screen for null when the player is dead.
        if (screen == null && field_1687 == null) screen = new class_442();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, field_1704.method_4486(), field_1704.method_4502());
    }

    /** Joins the plain world: a local player in a level, with a connection and a server entry. */
    public void joinPlainWorld(class_642 server) {
        field_1699 = server;
        field_1687 = new class_638();
        field_1724 = new class_746(this, field_1687, field_1726.method_1677());
        field_1759 = new class_634(this, field_1726.method_1677());
        method_1507(null);
    }

    /** Leaves the world and opens the given screen. */
    public void method_18096(class_437 screen) {
        method_18096(screen, false);
    }

    public void method_18096(class_437 screen, boolean transferring) {
        field_1724 = null;
        field_1687 = null;
        field_1759 = null;
        field_1699 = null;
        method_1507(screen);
    }

    /** One client tick. */
    public void method_1574() {
        if (field_1755 != null) {
            field_1755.method_25393();
        } else if (field_1724 != null) {
            method_1508();
        }
        if (field_1724 != null) field_1724.method_5773();
        field_1705.method_1754();
        pauseIfInactive();
    }

    /** In a world with no screen open, an inactive window opens the pause menu. */
    private void pauseIfInactive() {
        if (!field_1704.isActive() && field_1687 != null && field_1755 == null) method_1507(new class_433(true));
    }

    /** Handles the key bindings the host itself answers while no screen is open. */
    private void method_1508() {
        // Only the chat binding is answered in this stub; Minecraft's method also handles the
        // inventory, hotbar, command, perspective and other bindings.
        while (field_1690.field_1890.method_1436()) {
            method_1507(new class_408(""));
        }
    }

    /** One frame: queued tasks, due ticks, then the rendering of the level, the HUD and the screen. */
    public void method_1523(boolean tick) {
        // Only the tasks queued before this frame run now; what they queue waits for the next one.
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
        if (tick) {
            long now = class_156.method_658();
            if (tickStartMs == 0) tickStartMs = now;
            int due = (int) Math.min(10, (now - tickStartMs) / 50);
            for (int i = 0; i < due; i++) method_1574();
            tickStartMs += due * 50L;
        }
        class_332 gfx = new class_332(this);
        field_1773.method_3192(gfx, 1.0f, tick);
        lastFrame = gfx;
        framesThisSecond++;
        long second = System.currentTimeMillis() / 1000;
        if (second != fpsSecond) {
            field_1738 = framesThisSecond;
            framesThisSecond = 0;
            fpsSecond = second;
        }
    }

    /** The game loop: frames at about 60 per second until the game stops. */
    public void method_1514() {
        while (running) {
            long start = System.nanoTime();
            method_1523(true);
            long spent = (System.nanoTime() - start) / 1_000_000L;
            if (spent < 16) {
                try {
                    Thread.sleep(16 - spent);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
        field_1727.stop();
    }

    /** Stops the game loop. */
    public void method_1592() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** The GUI graphics of the last rendered frame. */
    public class_332 lastFrame() {
        return lastFrame;
    }
}
