/*
 * Draws the music player's HUD card: logo art, title and artist, prev/play-or-pause/next glyphs,
 * and a progress bar with elapsed and total clocks. draw() checks the two feature flags and a
 * loaded track, places the card through HudLayout and paints the theme's fill and frame, then
 * hands off to drawContents(). drawContents() also works with no track: it shows a translated
 * sample title and a play glyph. The static caches are shared by every call, and refreshText() and
 * refreshClock() rebuild those strings only when their inputs change.
 */
package es.belratix.menu.media;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.HudLayout;
import es.belratix.menu.HudTheme;
import es.belratix.menu.Lang;
import es.belratix.menu.ui.Gfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.util.ResourceLocation;

/**
 * The music block drawn as a HUD card: the logo art, the title + artist, and
 * the control glyphs above a progress bar with the elapsed and total clock.
 *
 * <p>The title and clock strings are cached and only rebuilt when the track,
 * pause state, language or displayed second changes.
 */
public final class MediaHudCard {

    public static final String FEATURE_ID = "mediahud";

    /** Card size in scaled pixels. */
    public static final int WIDTH = 184;
    public static final int HEIGHT = 40;

    private static final ResourceLocation LOGO =
            new ResourceLocation("espectralmenu", "textures/gui/logo.png");

    private static final int PAD = 4;
    /** Square art on the left edge: the padded card height. */
    private static final int ART = HEIGHT - 2 * PAD;
    /**
     * Text starts right of the art: 4 + 32 + 6 = 42 pixels from the card's left edge.
     */
    private static final int TEXT_X = PAD + ART + 6;
    private static final int GLYPH = 7;
    private static final int GLYPH_GAP = 4;
    /**
     * Three 7-pixel glyphs with two 4-pixel gaps make 29 pixels.
     */
    private static final int CONTROLS_W = 3 * GLYPH + 2 * GLYPH_GAP;
    /**
     * The bar spans y+27 to y+29, and the clock text sits just below it at y+31.
     */
    private static final int BAR_Y = 27;
    private static final int BAR_H = 2;

    private static final int ART_BG = 0x55000000;
    private static final String ELLIPSIS = "...";

    private static MediaTrack cachedTrack;
    private static boolean cachedPaused;
    private static String cachedLang;
    private static String cachedTitle = "";
    private static String cachedSub = "";
    /**
     * These start at -1 so the first refreshClock() call with 0 still builds both strings.
     */
    private static long cachedElapsedS = -1;
    private static long cachedDurationMs = -1;
    private static String cachedElapsed = "0:00";
    private static String cachedTotal = "0:00";

    private MediaHudCard() {}

    /**
     * Paints the card at its HUD layout position when both media features are
     * enabled; draws nothing while no track is loaded.
     */
    public static void draw(ScaledResolution res) {
        ClientConfig config = ClientConfig.getInstance();
        if (!config.isFeatureEnabled("mediaplayer")
                || !config.isFeatureEnabled(FEATURE_ID)) return;
        // Unlike drawContents(), the card itself is hidden while no track is loaded.
        if (MediaPlayer.get().current() == null) return;

        int[] pos = HudLayout.pos(FEATURE_ID, res.func_78326_a(), res.func_78328_b(), WIDTH, HEIGHT);
        int x = pos[0];
        int y = pos[1];
        HudTheme theme = HudTheme.current();
        if (theme.hasFill()) Gfx.fill(x, y, x + WIDTH, y + HEIGHT, theme.fill);
        if (theme.hasFrame()) Gfx.outline(x, y, WIDTH, HEIGHT, theme.frame);

        drawContents(x, y);
    }

    /**
     * Paints the logo, title + artist and the control row at {@code (x, y)},
     * without the card's fill and frame.
     */
    public static void drawContents(int x, int y) {
        FontRenderer font = Gfx.font();
        if (font == null) return;

        MediaPlayer player = MediaPlayer.get();
        MediaTrack track = player.current();
        // With no track loaded, this counts as paused, so the middle glyph shows play.
        boolean paused = track == null || player.isPaused();
        HudTheme theme = HudTheme.current();
        int textX = x + TEXT_X;
        int right = x + WIDTH - PAD - 1;
        // For a card at x: right is x+179 and controlsX is x+150.
        int controlsX = right - CONTROLS_W;

        // The title stops 4 pixels before the controls (150 - 4 - 42 = 104 pixels). The subtitle's
        // row sits below the glyphs, so it may use the full 137 pixels up to right.
        refreshText(font, track, paused, controlsX - GLYPH_GAP - textX, right - textX);
        long elapsed = track == null ? 0 : player.elapsedMs();
        long duration = track == null ? 0 : track.durationMs();
        refreshClock(elapsed, duration);

        Gfx.fill(x + PAD, y + PAD, x + PAD + ART, y + PAD + ART, ART_BG);
        Gfx.sprite(LOGO, x + PAD + 2, y + PAD + 2, ART - 4, ART - 4, 0xFFFFFFFF);

        Gfx.text(cachedTitle, textX, y + PAD + 1, theme.text, theme.shadow);
        if (!cachedSub.isEmpty()) {
            Gfx.text(cachedSub, textX, y + PAD + 11, theme.label, false);
        }

        int gy = y + PAD + 1;
        prevGlyph(controlsX, gy, theme.text);
        if (paused) {
            playGlyph(controlsX + GLYPH + GLYPH_GAP, gy, theme.text);
        } else {
            pauseGlyph(controlsX + GLYPH + GLYPH_GAP, gy, theme.text);
        }
        nextGlyph(controlsX + 2 * (GLYPH + GLYPH_GAP), gy, theme.text);

        int barY = y + BAR_Y;
        Gfx.fill(textX, barY, right, barY + BAR_H, theme.outlineIdle);
        // The fraction is clamped to 0..1, and an unknown duration of 0 leaves the bar empty. For
        // example, 30000 ms of 120000 over 137 pixels is 34.25, which rounds to 34 filled pixels.
        double frac = duration > 0 ? Math.min(1.0, Math.max(0.0, (double) elapsed / duration)) : 0.0;
        int filled = (int) Math.round((right - textX) * frac);
        if (filled > 0) Gfx.fill(textX, barY, textX + filled, barY + BAR_H, theme.outlineHot);
        Gfx.text(cachedElapsed, textX, barY + BAR_H + 2, theme.label, false);
        Gfx.textRight(cachedTotal, right, barY + BAR_H + 2, theme.label, false);
    }

    // --- text / clock caches -------------------------------------------------

    private static void refreshText(FontRenderer font, MediaTrack track, boolean paused,
                                    int titleW, int subW) {
        String lang = Minecraft.func_71410_x().field_71474_y.field_74363_ab;
        // The track is compared by identity. A null language never matches, so the text is rebuilt
        // on every frame while the language is null.
        if (track == cachedTrack && paused == cachedPaused
                && lang != null && lang.equals(cachedLang)) return;
        cachedLang = lang;
        cachedTrack = track;
        cachedPaused = paused;
        if (track == null) {
            cachedTitle = fit(font, Lang.tr("espectral.media.card.sample"), titleW);
            cachedSub = "";
            return;
        }
        // An empty tag falls back to the display name for the title. For the subtitle it falls
        // back to a translated playing/paused label, which is why the pause state is part of the
        // cache key.
        String title = track.title().isEmpty() ? track.displayName() : track.title();
        String sub = !track.artist().isEmpty()
                ? track.artist()
                : Lang.tr(paused ? "espectral.media.card.paused" : "espectral.media.card.playing");
        cachedTitle = fit(font, title, titleW);
        cachedSub = fit(font, sub, subW);
    }

    private static void refreshClock(long elapsedMs, long durationMs) {
        long elapsedS = elapsedMs / 1000L;
        // The elapsed clock is reformatted only when the whole second changes, not on every frame.
        if (elapsedS != cachedElapsedS) {
            cachedElapsedS = elapsedS;
            cachedElapsed = MediaToast.clock(elapsedMs);
        }
        if (durationMs != cachedDurationMs) {
            cachedDurationMs = durationMs;
            cachedTotal = MediaToast.clock(durationMs);
        }
    }

    // --- control glyphs (filled rects, no texture) ---------------------------

    private static void playGlyph(int x, int y, int argb) {
        // Four one-pixel columns that shrink toward the right (heights 7, 5, 3, 1) form a
        // right-pointing triangle.
        for (int i = 0; i < 4; i++) {
            Gfx.fill(x + 1 + i, y + i, x + 2 + i, y + GLYPH - i, argb);
        }
    }

    private static void pauseGlyph(int x, int y, int argb) {
        Gfx.fill(x + 1, y, x + 3, y + GLYPH, argb);
        Gfx.fill(x + 4, y, x + 6, y + GLYPH, argb);
    }

    /**
     * A bar at x, then columns at x+2..x+5 that grow from height 1 to height 7 around row y+3,
     * forming a left-pointing triangle.
     */
    private static void prevGlyph(int x, int y, int argb) {
        Gfx.fill(x, y, x + 1, y + GLYPH, argb);
        for (int i = 0; i < 4; i++) {
            Gfx.fill(x + 2 + i, y + 3 - i, x + 3 + i, y + 4 + i, argb);
        }
    }

    private static void nextGlyph(int x, int y, int argb) {
        for (int i = 0; i < 4; i++) {
            Gfx.fill(x + 1 + i, y + i, x + 2 + i, y + GLYPH - i, argb);
        }
        // This adds the bar at the glyph's right edge, x+6, after the right-pointing triangle.
        Gfx.fill(x + GLYPH - 1, y, x + GLYPH, y + GLYPH, argb);
    }

    /**
     * Drops one trailing character at a time until the prefix plus the ellipsis fits. It returns
     * "" when the width is not positive or when not even one character fits.
     */
    private static String fit(FontRenderer font, String text, int maxWidth) {
        if (maxWidth <= 0) return "";
        if (font.func_78256_a(text) <= maxWidth) return text;
        int limit = maxWidth - font.func_78256_a(ELLIPSIS);
        int end = text.length();
        while (end > 0 && font.func_78256_a(text.substring(0, end)) > limit) end--;
        return end > 0 ? text.substring(0, end) + ELLIPSIS : "";
    }
}
