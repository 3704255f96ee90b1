package es.belratix.menu.media;

import es.belratix.menu.Compat;
import es.belratix.menu.HudEngine;
import es.belratix.menu.HudLayout;
import es.belratix.menu.HudTheme;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;

/**
 * The HUD media card: track title/artist, the mod logo, prev/play-pause/next
 * glyphs and a progress bar with elapsed / total time. One HUD feature
 * ({@link #FEATURE_ID}), so the player toggles it and drags it as a unit.
 */
public final class MediaHudCard {

    /** The HUD layout id of the media card ({@link HudLayout#pos} and {@link es.belratix.menu.HudEngine}). */
    public static final String FEATURE_ID = "mediahud";

    public static final int WIDTH = 184;
    public static final int HEIGHT = 40;

    private static final class_2960 LOGO = new class_2960("espectral-menu", "logo");

    /* Card anatomy, relative to the card's top-left corner. */
    private static final int PAD = 4;
    private static final int ART = 32;          // logo panel size
    /**
     * 4 + 32 + 6 = 42 px from the card's left edge.
     */
    private static final int TEXT_X = PAD + ART + 6;
    private static final int GLYPH = 7;         // prev/play/next glyph size
    private static final int GLYPH_GAP = 4;
    /**
     * 7 * 3 + 4 * 2 = 29 px for the three glyphs and their two gaps.
     */
    private static final int CONTROLS_W = GLYPH * 3 + GLYPH_GAP * 2; // prev/PLAY/next row
    /**
     * 40 - 13 = 27, which leaves room under the bar for the time labels at barY + 4.
     */
    private static final int BAR_Y = HEIGHT - 13;
    private static final int BAR_H = 2;

    private static final int ART_BG = 0x55000000;

    private static final String ELLIPSIS = "...";

    /* Frame/string cache: these re-fit and re-format only when their input changes,
     * never per rendered frame. */
    private static MediaTrack cachedTrack;
    private static boolean cachedPaused;
    private static String cachedLang;
    private static String cachedTitle = "";
    private static String cachedSub = "";
    /**
     * The -1 values never match a real input, so the first frame always formats both clocks.
     */
    private static long cachedElapsedS = -1;
    private static long cachedDurationMs = -1;
    private static String cachedElapsed = "0:00";
    private static String cachedTotal = "0:00";

    private MediaHudCard() {}

    /**
     * Full card with the theme's fill and frame. Drawn only when both the media
     * player and the card features are enabled and a track is loaded.
     */
    public static void draw(final Object gfx, final class_310 mc, final int guiW, final int guiH) {
        if (mc == null || mc.field_1772 == null) return;
        if (!HudEngine.isEnabled(MediaPlayer.FEATURE_ID) || !HudEngine.isEnabled(FEATURE_ID)) return;
        if (MediaPlayer.get().current() == null) return; // nothing loaded: stay hidden
        final int[] pos = HudLayout.pos(FEATURE_ID, guiW, guiH, WIDTH, HEIGHT);
        final int x = pos[0], y = pos[1];
        final HudTheme theme = HudTheme.current();
        if (theme.hasFill()) Compat.uiFill(gfx, x, y, x + WIDTH, y + HEIGHT, theme.fill);
        if (theme.hasFrame()) Compat.uiOutline(gfx, x, y, WIDTH, HEIGHT, theme.frame);
        drawContents(gfx, mc, x, y);
    }

    /**
     * Draws the card body into a {@link #WIDTH}x{@link #HEIGHT} box with top-left
     * at {@code (x, y)}. Paints the logo panel but not the card fill or frame.
     */
    public static void drawContents(final Object gfx, final class_310 mc, final int x, final int y) {
        if (mc == null || mc.field_1772 == null) return;
        final class_327 font = mc.field_1772;
        final MediaPlayer player = MediaPlayer.get();
        final MediaTrack track = player.current();
        // With no track the card shows the play glyph, as if paused.
        final boolean paused = track == null || player.isPaused();
        final HudTheme theme = HudTheme.current();

        final int textX = x + TEXT_X;
        final int right = x + WIDTH - PAD - 1;
        final int controlsX = right - CONTROLS_W;
        // With the card at x, right is x + 179 and controlsX is x + 150, so the title gets 150 - 4
        // - 42 = 104 px. The subtitle line sits below the glyph row and gets 137 px.
        final int textMaxW = Math.max(0, controlsX - PAD - textX);

        // Widths are not part of the cache key. This works because they are derived only from
        // constants.
        refreshText(font, track, paused, textMaxW, right - textX);
        final long elapsed = track == null ? 0L : player.elapsedMs();
        final long duration = track == null ? 0L : track.durationMs();
        refreshClock(elapsed, duration);

        // Artwork panel: darkened square holding the logo.
        Compat.uiFill(gfx, x + PAD, y + PAD, x + PAD + ART, y + PAD + ART, ART_BG);
        Compat.uiSprite(gfx, LOGO, x + PAD + 2, y + PAD + 2, ART - 4, ART - 4, 0xFFFFFFFF);

        // Title + artist to the right of the logo.
        Compat.uiText(gfx, font, Compat.text(cachedTitle), textX, y + PAD + 1, theme.text, theme.shadow);
        if (!cachedSub.isEmpty()) {
            Compat.uiText(gfx, font, Compat.text(cachedSub), textX, y + PAD + 11, theme.label, false);
        }

        // Prev / play-pause / next, right-aligned above the progress bar.
        final int gy = y + PAD + 1;
        prevGlyph(gfx, controlsX, gy, theme.text);
        if (paused) playGlyph(gfx, controlsX + GLYPH + GLYPH_GAP, gy, theme.text);
        else pauseGlyph(gfx, controlsX + GLYPH + GLYPH_GAP, gy, theme.text);
        nextGlyph(gfx, controlsX + (GLYPH + GLYPH_GAP) * 2, gy, theme.text);

        // Progress bar: a static track plus a highlighted fill to the elapsed mark.
        final int barY = y + BAR_Y;
        Compat.uiFill(gfx, textX, barY, right, barY + BAR_H, theme.outlineIdle);
        // A duration of 0 gives an empty bar. For example, 30 s of 120 s gives 0.25, and 137 *
        // 0.25 = 34.25, which rounds to 34 px filled.
        final double frac = duration > 0 ? Math.min(1.0, Math.max(0.0, (double) elapsed / (double) duration)) : 0.0;
        final int filled = (int) Math.round((right - textX) * frac);
        if (filled > 0) Compat.uiFill(gfx, textX, barY, textX + filled, barY + BAR_H, theme.outlineHot);

        // Times beneath the bar: elapsed on the left, total on the right.
        Compat.uiText(gfx, font, Compat.text(cachedElapsed), textX, barY + 4, theme.label, false);
        // The total time is right-aligned by subtracting its pixel width from the bar's right
        // edge.
        Compat.uiText(gfx, font, Compat.text(cachedTotal), right - font.method_1727(cachedTotal), barY + 4, theme.label, false);
    }

    /* ---------- cache ---------- */

    private static void refreshText(final class_327 font, final MediaTrack track, final boolean paused,
                                    final int titleW, final int subW) {
        final String lang = Compat.languageCode();
        if (track == cachedTrack && paused == cachedPaused && lang.equals(cachedLang)) return;
        cachedTrack = track;
        cachedPaused = paused;
        cachedLang = lang;
        if (track == null) {
            // With no track the card shows a localized sample title and no subtitle.
            cachedTitle = fit(font, Compat.tr("espectral.media.card.sample").getString(), titleW);
            cachedSub = "";
            return;
        }
        final String title = track.title().isEmpty() ? track.displayName() : track.title();
        // When the artist is empty, the subtitle shows the playing or paused state. This is why
        // paused is part of the cache key.
        final String sub = !track.artist().isEmpty() ? track.artist()
                : Compat.tr(paused ? "espectral.media.card.paused" : "espectral.media.card.playing").getString();
        cachedTitle = fit(font, title, titleW);
        cachedSub = fit(font, sub, subW);
    }

    private static void refreshClock(final long elapsedMs, final long durationMs) {
        // For example, 59,000 ms and 59,999 ms both give 59, so the label is re-formatted only
        // once per second.
        final long elapsedS = elapsedMs / 1000; // clock has one-second resolution
        if (elapsedS != cachedElapsedS) {
            cachedElapsedS = elapsedS;
            cachedElapsed = MediaToast.clock(elapsedMs);
        }
        if (durationMs != cachedDurationMs) {
            cachedDurationMs = durationMs;
            cachedTotal = MediaToast.clock(durationMs);
        }
    }

    /* ---------- glyphs ---------- */

    private static void playGlyph(final Object gfx, final int x, final int y, final int argb) {
        // Columns 0 to 3 are 7, 5, 3 and 1 px tall, each centred, which makes a right-pointing
        // triangle.
        for (int i = 0; i < 4; i++) Compat.uiFill(gfx, x + 1 + i, y + i, x + 2 + i, y + GLYPH - i, argb);
    }

    private static void pauseGlyph(final Object gfx, final int x, final int y, final int argb) {
        Compat.uiFill(gfx, x + 1, y, x + 3, y + GLYPH, argb);
        Compat.uiFill(gfx, x + 4, y, x + 6, y + GLYPH, argb);
    }

    private static void prevGlyph(final Object gfx, final int x, final int y, final int argb) {
        Compat.uiFill(gfx, x, y, x + 1, y + GLYPH, argb); // bar
        // Columns are 1, 3, 5 and 7 px tall, growing rightward, which makes a left-pointing
        // triangle after the bar.
        for (int i = 0; i < 4; i++) Compat.uiFill(gfx, x + 2 + i, y + 3 - i, x + 3 + i, y + 4 + i, argb);
    }

    private static void nextGlyph(final Object gfx, final int x, final int y, final int argb) {
        for (int i = 0; i < 4; i++) Compat.uiFill(gfx, x + 1 + i, y + i, x + 2 + i, y + GLYPH - i, argb);
        Compat.uiFill(gfx, x + 6, y, x + 7, y + GLYPH, argb); // bar
    }

    private static String fit(final class_327 font, final String text, final int maxWidth) {
        if (maxWidth <= 0) return "";
        if (font.method_1727(text) <= maxWidth) return text;
        // If the ellipsis alone is wider than maxWidth, limit is negative and the result is "".
        final int limit = maxWidth - font.method_1727(ELLIPSIS);
        int end = text.length();
        while (end > 0 && font.method_1727(text.substring(0, end)) > limit) end--;
        return end > 0 ? text.substring(0, end) + ELLIPSIS : "";
    }
}
