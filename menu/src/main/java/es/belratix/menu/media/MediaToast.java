package es.belratix.menu.media;

import es.belratix.menu.Compat;
import es.belratix.menu.ui.SuiteTheme;

import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_327;

/**
 * Now-playing toast — a small theme-styled panel drawn on the HUD.
 * Pure presentation: the toast string/aging lives in
 * {@link MediaPlayer}; this only paints it.
 */
public final class MediaToast {

    private static final int PAD = 4;

    private MediaToast() {
    }

    /**
     * Draw the toast near the top-left, if visible. Fades with the remaining ticks.
     */
    public static void render(Object context, class_310 mc) {
        MediaPlayer player = MediaPlayer.get();
        if (!player.toastVisible() || mc == null || mc.field_1772 == null) {
            return;
        }
        class_327 tr = mc.field_1772;
        String text = player.toastText();
        int textW = tr.method_1727(text);
        // Width is the text plus padding on both sides, plus 10 px for the accent bar and text
        // offset.
        int w = textW + PAD * 2 + 10; // text plus extra margin beside the accent bar
        int h = tr.field_2000 + PAD * 2;
        int x = 8;
        int y = 32;

        // Fade out over the last ~20 ticks.
        int ticks = player.toastTicksLeft();
        // Alpha is 12 per remaining tick, capped at 255. It is full down to about 22 ticks, then,
        // e.g., 10 ticks gives 120.
        int alpha = Math.min(255, ticks * 12);
        // The background alpha caps at 0xE0, so it never becomes fully opaque. Both colours carry
        // alpha in the top byte.
        int bg = 0x121418 | (Math.min(0xE0, alpha) << 24);
        int fg = 0xE8E6E1 | (alpha << 24);

        Compat.uiFill(context, x, y, x + w, y + h, bg);
        Compat.uiFill(context, x, y, x + 2, y + h, SuiteTheme.accentHairline());
        int textX = x + PAD + 6;
        Compat.uiText(context, tr, Compat.text(text),
                textX, y + PAD, fg, false);
    }

    /** Format milliseconds as m:ss for the timeline. */
    public static String clock(long ms) {
        // Negative input shows 0:00. Minutes don't roll into hours: 3,723,000 ms shows 62:03.
        // Example: 125000 ms shows 2:05.
        long totalSeconds = Math.max(0L, ms) / 1000L;
        long m = totalSeconds / 60L;
        long s = totalSeconds % 60L;
        return String.format(Locale.ROOT, "%d:%02d", m, s);
    }
}
