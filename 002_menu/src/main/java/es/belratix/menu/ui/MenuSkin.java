package es.belratix.menu.ui;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.MenuBackground;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

/** Shared chrome for Espectral's surfaces: the menu backdrop art plus the
 *  pill-button look. */
public final class MenuSkin {

    public static final int BASE = 0xFF0B0D10;
    public static final int BTN_FILL = 0x8C090B0E;      // accent wash
    public static final int BTN_FILL_HOT = 0xC8151A21;
    private static final int BTN_FILL_OFF = 0x59090B0E; // dormant wash
    private static final int BTN_EDGE_OFF = 0x1FFFFFFF; // dormant hairline
    private static final int LIST_GLASS = 0x9E07090C;   // row slab over the art

    private MenuSkin() {}

    /**
     * Alpha 0xCC is 204/255, about 80%.
     */
    public static int edgeHot() { return (SuiteTheme.accent() & 0xFFFFFF) | 0xCC000000; } // 80% alpha edge

    public static boolean outOfWorld() {
        Minecraft mc = Minecraft.func_71410_x();
        // Counts as out of world only when the client exists and has no world loaded.
        return mc != null && mc.field_71441_e == null;
    }

    /** True for out-of-world screens that don't belong to this mod, whose
     *  widgets get the suite skin. */
    public static boolean skinWidgets() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71441_e != null) return false;
        GuiScreen screen = mc.field_71462_r;
        // Matching by class name prefix leaves out every screen under this mod's packages.
        return screen != null && !screen.getClass().getName().startsWith("es.belratix.");
    }

    /** Cover-cropped background art with a slow pan/zoom, frozen on
     *  reducedMotion, and a fade-in veil once the art is ready. */
    public static void paintArt(int w, int h, long now, boolean reduced, float parX, float parY) {
        // The art is requested on every frame and drawn only once ready.
        MenuBackground.request(Minecraft.func_71410_x());
        Gfx.fill(0, 0, w, h, BASE);
        if (!MenuBackground.ready()) {
            // Warm-up only: a plain vignette until the art is ready.
            Gfx.gradientV(0, 0, w, h, 0x00000000, 0x66000000);
            return;
        }
        float bw = MenuBackground.width();
        float bh = MenuBackground.height();
        // Slow pan + gentle zoom, frozen only on reducedMotion.
        float t = reduced ? 0f : (now - MenuBackground.readyAtMs()) / 1000f;
        float zoom = 1.08f + 0.03f * (float) Math.sin(t * 0.2243994752564138);
        // The larger of the two ratios fills both axes (cover). The zoom of at least 1.05 leaves
        // headroom to pan.
        float scale = Math.max(w / bw, h / bh) * zoom;
        // Cover crop in texture space: only the part of the art the zoomed
        // viewport can see, panned within the headroom the zoom leaves.
        float uw = Math.min(1f, (w / scale) / bw);
        float vh = Math.min(1f, (h / scale) / bh);
        // Clamping keeps large parallax inputs from pushing the pan center off the art.
        float px = Gfx.clamp01(0.5f + 0.32f * (float) Math.sin(t * 0.15707963267948966) + 0.14f * parX);
        float py = Gfx.clamp01(0.5f + 0.32f * (float) Math.cos(t * 0.1208304866765305) + 0.14f * parY);
        // Scaling the headroom by px keeps u0..u0+uw inside 0..1.
        float u0 = (1f - uw) * px;
        float v0 = (1f - vh) * py;
        MenuBackground.bind();
        Gfx.blitBound(0f, 0f, w, h, u0, v0, u0 + uw, v0 + vh, 0xFFFFFFFF);
        // Veil: the art fades up from BASE instead of snapping in (~0.9s).
        float reveal = reduced ? 1f
                : Gfx.easeOutCubic(Gfx.clamp01((now - MenuBackground.readyAtMs()) / 1000f / 0.9f));
        // The veil alpha is 1 - reveal. It is skipped once fully revealed, and always under
        // reducedMotion.
        if (reveal < 1f) Gfx.fill(0, 0, w, h, Gfx.withAlpha(BASE, 1f - reveal));
    }

    public static void paintBackdrop(int w, int h) {
        paintArt(w, h, Minecraft.func_71386_F(),
                ClientConfig.getInstance().reducedMotion(), 0f, 0f);
        // Fixed-height top and bottom dims.
        Gfx.gradientV(0, 0, w, 40, 0x8C000000, 0x00000000);
        // For screens shorter than 72 pixels, the bottom dim starts at 0.
        Gfx.gradientV(0, Math.max(0, h - 72), w, h, 0x00000000, 0xA6000000);
    }

    // Heavy glass slab behind a list so rows stay legible over bright art.
    public static void paintListGlass(int x0, int y0, int x1, int y1) {
        Gfx.fill(x0, y0, x1, y1, LIST_GLASS);
    }

    // Accent hairline: dim ends, bright core.
    public static void hairline(int x0, int y, int x1) {
        int rgb = SuiteTheme.accent() & 0xFFFFFF;
        // Splits the line into fifths: 100 pixels gives a 20/60/20 split. Minimum segment is 1.
        int seg = Math.max(1, (x1 - x0) / 5);
        Gfx.fill(x0, y, x0 + seg, y + 1, Gfx.argb(0.18f, rgb));
        Gfx.fill(x0 + seg, y, x1 - seg, y + 1, Gfx.argb(0.5f, rgb));
        Gfx.fill(x1 - seg, y, x1, y + 1, Gfx.argb(0.18f, rgb));
    }

    /** Frame-rate-independent hover ease. */
    public static float easeHover(float current, boolean hot, float dtSeconds) {
        final float speed = 14f;
        float target = hot ? 1f : 0f;
        // Exponential approach: dt = 0 leaves the value unchanged, and dt = 0.1 covers about 75%
        // of the gap at any frame rate.
        float k = 1f - (float) Math.exp(-dtSeconds * speed);
        return current + (target - current) * k;
    }

    /** Draws one pill button at the given hover intensity (0‥1). Disabled
     *  buttons render dormant. */
    public static void paintButton(int x, int y, int w, int h, boolean enabled,
                                   float hover, float alpha) {
        // Disabled buttons ignore hover entirely.
        if (!enabled) {
            Gfx.fill(x, y, x + w, y + h, Gfx.scaleAlpha(BTN_FILL_OFF, alpha));
            Gfx.outline(x, y, w, h, Gfx.scaleAlpha(BTN_EDGE_OFF, alpha));
            return;
        }
        Gfx.fill(x, y, x + w, y + h, Gfx.scaleAlpha(SuiteTheme.lerpArgb(BTN_FILL, BTN_FILL_HOT, hover), alpha));
        Gfx.outline(x, y, w, h,
                Gfx.scaleAlpha(SuiteTheme.lerpArgb(SuiteTheme.accentHairline(), edgeHot(), hover), alpha));
        // Accent bar along the left edge that grows with hover.
        int bar = Math.round((h - 2) * hover);
        if (bar > 0) {
            int by = y + (h - bar) / 2;
            Gfx.fill(x, by, x + 2, by + bar, Gfx.scaleAlpha(SuiteTheme.accent(), alpha));
        }
    }
}
