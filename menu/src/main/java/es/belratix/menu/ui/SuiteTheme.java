/*
 * Holds the suite's fixed ARGB colours and the layout numbers its screens share, all as static
 * methods so that every screen reads the same values.
 */
package es.belratix.menu.ui;

import net.minecraft.class_124;

/**
 * The suite's look: its accent colours (ARGB) and the panel geometry the suite screens share.
 */
public final class SuiteTheme {

    private SuiteTheme() {}

    public static int accent() {
        return 0xFF8E6CF0;
    }

    public static int accentBright() {
        return 0xFFB9A2FF;
    }

    public static int accentHairline() {
        // Uses the same RGB as accent() with alpha 0x80, so it is about half opaque.
        return 0x808E6CF0;
    }

    public static int panelEdge() {
        return 0xFF3A3452;
    }

    public static int accentGradientLeft() {
        return 0xFFB9A2FF;
    }

    public static int accentGradientRight() {
        return 0xFF6CD4F0;
    }

    /** The accent as a chat formatting, for texts. */
    public static class_124 accentFormat() {
        return class_124.field_1076;
    }

    /** The colour a fraction t (0..1) of the way from a to b, channel by channel. */
    public static int lerpArgb(int a, int b, float t) {
        // t is clamped, so values outside 0..1 give exactly a or b.
        float k = Math.max(0f, Math.min(1f, t));
        int out = 0;
        // Each 8-bit channel, alpha included, is blended on its own; channel 0x00 towards 0xFF at
        // t 0.5 gives round(127.5) = 128.
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            // Because k is clamped, each result stays within 0..255, so OR-ing it into place never
            // spills into a neighbouring channel.
            out |= Math.round(ca + (cb - ca) * k) << shift;
        }
        return out;
    }

    /** The width of the centred panel column. */
    public static int panelWidth(int screenW) {
        // Leaves 10 pixels each side with a cap of 420: a 300-wide screen gives 280, and so panelX
        // gives 10.
        return Math.min(screenW - 20, 420);
    }

    /** The left edge of the centred panel column. */
    public static int panelX(int screenW) {
        return (screenW - panelWidth(screenW)) / 2;
    }

    /** The bottom of the panel's header (the 16-pixel title row at y 12); its rule is 2 pixels below. */
    public static int headerBottom() {
        return 27;
    }

    /** The y of the 20-pixel footer button row. */
    public static int footerY(int screenH) {
        return screenH - 30;
    }

    /** The x of the 224-pixel action row at the top of the pause menu. */
    public static int actionRowX(int screenW) {
        return (screenW - 224) / 2;
    }
}
