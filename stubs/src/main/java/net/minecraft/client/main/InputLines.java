/*
 * Stand-in for the game window's keyboard and mouse: plain input lines, read from standard input and
 * passed through the game's keyboard and mouse handlers on the game thread, as a window would pass its
 * events. Positions are GUI coordinates (what "print" shows); keys are GLFW key names ("escape",
 * "enter", "f8", "right.shift", "a") or codes.
 *
 *   key <key>              press and release a key
 *   press <key>            press a key and hold it
 *   release <key>          release a held key
 *   type <text>            type the text, character by character
 *   move <x> <y>           move the mouse
 *   click <x> <y> [button] move there, press and release (left, right, middle; default left)
 *   down <x> <y> [button]  move there and press a mouse button
 *   up <x> <y> [button]    move there and release it
 *   wait [ticks]           let the game run that many ticks (default 1) before the next line
 *   print                  print the text the current frame shows, with positions, and what the
 *                          connection has sent (chat lines and commands)
 *   quit                   stop the game
 *
 * When the input ends, the game stops once the lines before have run.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_634;

public final class InputLines {

    private static final String END = "\u0000end";

    private final class_310 client;
    private final PrintStream out;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final boolean stopAtEnd;
    private volatile boolean finished;
    private int waitTicks;
    private int lastTick;

    /** Lines for the game; with stopAtEnd the game stops when the input ends. */
    public InputLines(class_310 client, PrintStream out, boolean stopAtEnd) {
        this.client = client;
        this.out = out;
        this.stopAtEnd = stopAtEnd;
    }

    /** Whether every line up to the end of the input has run. */
    public boolean finished() {
        return finished;
    }

    /** Reads lines until the input ends (on the reader thread). */
    public void readFrom(BufferedReader reader) {
        try {
            String line;
            while ((line = reader.readLine()) != null) lines.add(line);
        } catch (IOException e) {
            out.println("input: " + e);
        }
        lines.add(END);
    }

    /** Runs the lines that are due, then queues itself for the next frame (on the game thread). */
    public void pump() {
        int tick = client.field_1705.method_1738();
        if (waitTicks > 0) {
            waitTicks -= Math.max(0, tick - lastTick);
        }
        lastTick = tick;
        while (waitTicks <= 0) {
            String line = lines.poll();
            if (line == null) break;
            if (END.equals(line)) {
                finished = true;
                if (stopAtEnd) client.method_1592();
                return;
            }
            try {
                run(line.trim());
            } catch (RuntimeException e) {
                out.println("input: " + line + ": " + e.getMessage());
            }
        }
        if (client.isRunning()) client.execute(this::pump);
    }

    private void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] parts = line.split("\\s+", 2);
        String verb = parts[0].toLowerCase(Locale.ROOT);
        String rest = parts.length > 1 ? parts[1] : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        class_1041 window = client.method_22683();
        long handle = window.method_4490();
        switch (verb) {
            case "key" -> {
                int key = keyCode(a[0]);
                client.field_1774.method_1466(handle, key, 0, 1, 0);
                client.field_1774.method_1466(handle, key, 0, 0, 0);
            }
            case "press" -> client.field_1774.method_1466(handle, keyCode(a[0]), 0, 1, 0);
            case "release" -> client.field_1774.method_1466(handle, keyCode(a[0]), 0, 0, 0);
            case "type" -> rest.codePoints().forEach(cp -> client.field_1774.method_1457(handle, cp, 0));
            case "move" -> move(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
            case "click", "down", "up" -> {
                move(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
                int button = a.length > 2 ? button(a[2]) : 0;
                if (!verb.equals("up")) client.field_1729.method_1601(handle, button, 1, 0);
                if (!verb.equals("down")) client.field_1729.method_1601(handle, button, 0, 0);
            }
            case "wait" -> waitTicks = a.length > 0 ? Integer.parseInt(a[0]) : 1;
            case "print" -> print();
            case "quit" -> client.method_1592();
            default -> out.println("input: unknown line: " + line);
        }
    }

    private void move(double guiX, double guiY) {
        class_1041 w = client.method_22683();
        client.field_1729.method_1600(w.method_4490(), guiX * w.method_4480() / w.method_4486(),
                guiY * w.method_4507() / w.method_4502());
    }

    private static int button(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "left" -> 0;
            case "right" -> 1;
            case "middle" -> 2;
            default -> Integer.parseInt(name);
        };
    }

    /** A GLFW key code from a name ("f8", "escape", "a") or a number. */
    public static int keyCode(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.matches("\\d+") && n.length() > 1) return Integer.parseInt(n);
        if (!n.startsWith("key.")) n = "key.keyboard." + n;
        return class_3675.method_15981(n).method_1444();
    }

    private void print() {
        class_332 frame = client.lastFrame();
        String screen = client.field_1755 == null ? "none" : client.field_1755.getClass().getSimpleName();
        class_1041 w = client.method_22683();
        out.println("== screen: " + screen + " (" + w.method_4486() + "x" + w.method_4502() + ")");
        List<class_332.DrawnText> texts = frame == null ? List.of() : new ArrayList<>(frame.drawnTexts());
        texts.sort(Comparator.comparingInt(class_332.DrawnText::y).thenComparingInt(class_332.DrawnText::x));
        // Letters drawn one by one right after a text on its line (a gradient) print with it.
        for (int i = 0; i < texts.size(); i++) {
            class_332.DrawnText t = texts.get(i);
            StringBuilder s = new StringBuilder(t.text());
            int end = t.end();
            while (i + 1 < texts.size() && texts.get(i + 1).y() == t.y() && texts.get(i + 1).x() == end
                    && texts.get(i + 1).text().codePointCount(0, texts.get(i + 1).text().length()) == 1) {
                s.append(texts.get(++i).text());
                end = texts.get(i).end();
            }
            out.printf(Locale.ROOT, "  [%d,%d] %s%n", t.x(), t.y(), s);
        }
        // What the connection sent so far (the stand-in server records it), in order of kind.
        class_634 handler = client.method_1562();
        if (handler != null) {
            for (String chat : handler.sentChat) out.println("  sent chat: " + chat);
            for (String command : handler.sentCommands) out.println("  sent command: /" + command);
        }
        out.println("== end");
        out.flush();
    }
}
