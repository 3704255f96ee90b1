package es.belratix.menu.media;

import es.belratix.menu.ui.Gfx;
import es.belratix.menu.ui.SuiteTheme;

import java.util.Locale;

import net.minecraft.client.gui.FontRenderer;

/**
 * The track-change toast: a small top-left panel showing the new track
 * name, fading out as its timer runs down.
 */
public final class MediaToast {

    /** Inner padding around the text. */
    private static final int PAD = 4;

    /** Margin from the screen's top-left corner. */
    private static final int X = 8;
    private static final int Y = 8;

    private MediaToast() {
    }

    /** Draws the toast; a no-op unless a track just changed. */
    public static void render() {
        MediaPlayer player = MediaPlayer.get();
        if (!player.toastVisible()) {
            return;
        }
        FontRenderer font = Gfx.font();
        if (font == null) {
            return;
        }

        // Linear fade: full for ~40 ticks, then fades out over the last
        // ~20 (TOAST_TICKS = 60 in the player).
        int alpha = Math.min(255, player.toastTicksLeft() * 12);

        String text = player.toastText();
        int w = font.func_78256_a(text) + PAD * 2 + 10;
        int h = font.field_78288_b + PAD * 2;

        // Background alpha is capped at 224 so the panel stays translucent even while the text is
        // fully opaque.
        Gfx.fill(X, Y, X + w, Y + h, 0x121418 | (Math.min(224, alpha) << 24));
        Gfx.fill(X, Y, X + 2, Y + h, SuiteTheme.accentHairline());
        Gfx.text(text, X + PAD + 6, Y + PAD, 0xE8E6E1 | (alpha << 24), false);
    }

    /** {@code m:ss} clock string for elapsed/total durations. */
    public static String clock(long millis) {
        // Negative input shows "0:00"; minutes don't roll into hours, so 3,725,000 ms gives
        // "62:05" and 125,000 ms gives "2:05".
        long totalSeconds = Math.max(0L, millis) / 1000L;
        return String.format(Locale.ROOT, "%d:%02d",
                totalSeconds / 60L, totalSeconds % 60L);
    }
}
