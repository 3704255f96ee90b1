/*
 * Converts between pixel corners and the fractions kept in the config. pos reads a stored
 * fraction, or a hard-coded default, and clamps the result on screen. setPos clamps a corner and
 * stores it as a fraction of the free room, and the reset methods remove stored entries so pos
 * falls back to defaults. Both directions compute the room the same way, so a corner written by
 * setPos reads back to the same pixel on the same screen size.
 */
package es.belratix.menu;

import java.util.List;

/**
 * Where each HUD overlay sits. A moved overlay keeps its place in the config as fractions of the room
 * the screen leaves around it, so it stays put (relatively) when the window changes size; an overlay
 * never moved sits at its default place. Positions are clamped on screen when read.
 */
public final class HudLayout {

    /** Every overlay the HUD editor lays out, in draw order. */
    public static final List<String> OVERLAY_IDS = List.of(
            "fpsping", "coords", "healthstatus", "armorstatus", "potionstatus", "mediahud");

    /** The gap between a default place and the screen edge. */
    private static final int MARGIN = 4;

    private HudLayout() {}

    /** The top-left corner {x, y} of a {@code w}x{@code h} overlay on a screen of this size. */
    public static int[] pos(String id, int screenW, int screenH, int w, int h) {
        // The room is the span the corner may move across. When the overlay is larger than the
        // screen, the room is 0 and the corner is pinned at 0.
        int roomX = Math.max(0, screenW - w);
        int roomY = Math.max(0, screenH - h);
        double[] stored = ClientConfig.getInstance().hudPos(id);
        int x;
        int y;
        if (stored != null) {
            // For example, a stored x of 0.25 with a 420-wide screen and a 20-wide overlay gives
            // roomX 400 and x = 100; on an 820-wide screen the same fraction gives 200.
            x = (int) Math.round(stored[0] * roomX);
            y = (int) Math.round(stored[1] * roomY);
        } else {
            // Left column top-down for the small readouts, the right edge for the rest.
            switch (id) {
                case "fpsping" -> { x = MARGIN; y = MARGIN; }
                case "coords" -> { x = MARGIN; y = MARGIN + 18; }
                case "healthstatus" -> { x = MARGIN; y = MARGIN + 36; }
                // Right-edge defaults subtract MARGIN from the room, so the overlay's right side
                // sits MARGIN pixels from the screen edge.
                case "armorstatus" -> { x = roomX - MARGIN; y = MARGIN; }
                // The potion readout starts at half the vertical room, halfway between the top and
                // bottom positions.
                case "potionstatus" -> { x = roomX - MARGIN; y = roomY / 2; }
                case "mediahud" -> { x = roomX - MARGIN; y = roomY - MARGIN; }
                default -> { x = MARGIN; y = MARGIN; }
            }
        }
        // The clamp also pulls defaults back on screen, for example roomX - MARGIN when roomX is
        // smaller than MARGIN.
        return new int[] {clamp(x, roomX), clamp(y, roomY)};
    }

    /** Stores the overlay at this top-left corner (clamped on screen). */
    public static void setPos(String id, int x, int y, int screenW, int screenH, int w, int h) {
        int roomX = Math.max(0, screenW - w);
        int roomY = Math.max(0, screenH - h);
        // Zero room stores 0.0 instead of dividing by zero; for example, x = 150 with roomX 300
        // stores 0.5.
        double fx = roomX == 0 ? 0.0 : clamp(x, roomX) / (double) roomX;
        double fy = roomY == 0 ? 0.0 : clamp(y, roomY) / (double) roomY;
        ClientConfig.getInstance().setHudPos(id, fx, fy);
    }

    /** Puts the overlay back at its default place. */
    public static void resetPos(String id) {
        ClientConfig.getInstance().removeHudPos(id);
    }

    /** Puts every overlay back at its default place. */
    public static void resetAll() {
        ClientConfig.getInstance().clearHudPos();
    }

    private static int clamp(int v, int max) {
        return Math.max(0, Math.min(max, v));
    }
}
