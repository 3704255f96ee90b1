package es.belratix.menu.ui;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.Compat;
import es.belratix.menu.MenuBackground;

import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Estilo del menu fuera del mundo: fondo con imagen, botones, sliders y listas.
 * Los colores de acento se leen de {@link SuiteTheme} en cada pintado.
 */
public final class MenuSkin {

    private MenuSkin() {
    }

    /** Fuera del mundo (sin nivel cargado). */
    public static boolean outOfWorld() {
        class_310 minecraft = class_310.method_1551();
        return minecraft != null && minecraft.field_1687 == null;
    }

    /**
     * Solo se re-pintan widgets fuera del mundo y en pantallas que no son
     * propias del mod.
     */
    public static boolean skinWidgets() {
        class_310 minecraft = class_310.method_1551();
        if (minecraft == null || minecraft.field_1687 != null) {
            return false;
        }
        class_437 screen = Compat.getScreen(minecraft);
        // Screens whose class name starts with "es.belratix." are left unskinned.
        return screen != null && !screen.getClass().getName().startsWith("es.belratix.");
    }

    /** Estando en un mundo, si el ultimo pintado del fondo fue hace mas de esto se suelta la textura. */
    private static final long RELEASE_AFTER_MS = 1000;

    private static long lastArtPaintMs;


    public static void onClientTick(class_310 minecraft) {
        if (minecraft == null || minecraft.field_1687 == null) {
            return;
        }
        // Only paintArt stamps lastArtPaintMs, so once field_1687 is set the texture is released
        // about a second after the last background paint.
        if (class_156.method_658() - lastArtPaintMs > RELEASE_AFTER_MS) {
            MenuBackground.releaseIfHeld();
        }
    }

     
    public static void paintArt(Object gfx, int width, int height, long now, boolean reduced,
            float parX, float parY) {
        lastArtPaintMs = now;
        MenuBackground.request(class_310.method_1551());
        // The base fill goes first, so nothing underneath shows through while loading or during
        // the reveal.
        Compat.uiFill(gfx, 0, 0, width, height, BASE);

        if (!MenuBackground.ready() || MenuBackground.width() <= 0 || MenuBackground.height() <= 0) {
            // Mientras la imagen no esta lista queda el degradado de contingencia.
            Compat.uiFillGradient(gfx, 0, 0, width, height, 0x00_000000, 0x66_000000);
            return;
        }

        float bw = MenuBackground.width();
        float bh = MenuBackground.height();
        // With reduced motion time is frozen at 0, so zoom and pan hold still.
        float t = reduced ? 0 : (now - MenuBackground.readyAtMs()) / 1000f;

        // "Cover" + zoom lento + deriva de paneo: el encuadre flota con el tiempo.
        float zoom = 1.08f + 0.03f * (float) Math.sin(t * 0.2243994752564138);
        // Cover scaling: the larger ratio makes the image fill both axes. zoom stays between 1.05
        // and 1.11, so some texture is always left over to pan across. On a 427x240 screen with a
        // 1920x1080 image, about 92.6% of each axis shows.
        float scale = Math.max(width / bw, height / bh) * zoom;
        float uw = Math.min(1f, width / scale / bw);
        float vh = Math.min(1f, height / scale / bh);
        // The position is clamped to 0..1 after parallax is added, which shifts it by 0.14 per
        // unit.
        float px = clamp01(0.5f + 0.32f * (float) Math.sin(t * 0.15707963267948966) + 0.14f * parX);
        float py = clamp01(0.5f + 0.32f * (float) Math.cos(t * 0.1208304866765305) + 0.14f * parY);
        // The offset moves only within the leftover slack, so the UVs never pass 1.
        float u0 = (1f - uw) * px;
        float v0 = (1f - vh) * py;
        Compat.uiBlitUv(gfx, MenuBackground.texture(), 0, 0, width, height,
                u0, v0, u0 + uw, v0 + vh);

        // Revelado: la imagen aparece desde el color base al estar lista (sin cortinilla con movimiento reducido).
        float reveal = reduced ? 1f
                : easeOutCubic(clamp01((now - MenuBackground.readyAtMs()) / 1000f / 0.9f));
        if (reveal < 1f) {
            Compat.uiFill(gfx, 0, 0, width, height, withAlpha(BASE, 1f - reveal));
        }
    }

    /** Fondo completo: imagen + viñeta arriba para el título y abajo para el pie. */
    public static void paintBackdrop(Object gfx, int width, int height) {
        paintArt(gfx, width, height, class_156.method_658(), ClientConfig.getInstance().reducedMotion(), 0f, 0f);
        // Viñeta arriba: legibilidad del título.
        Compat.uiFillGradient(gfx, 0, 0, width, 40, 0x8C_000000, 0x00_000000);
        // Pie oscurecido.
        Compat.uiFillGradient(gfx, 0, Math.max(0, height - 72), width, height, 0x00_000000, 0xA6_000000);
        // Marca que esta pantalla tiene el fondo aportado.
        backdropPainted = true;
    }

    private static boolean backdropPainted;

    /** ¿Pintamos el fondo aportado para esta pantalla? Consume al leer (uso de una vez). */
    public static boolean consumeBackdrop() {
        // One-shot flag: paintBackdrop sets it and the first read clears it, so each backdrop
        // answers a single check.
        boolean painted = backdropPainted;
        backdropPainted = false;
        return painted;
    }

    public static final int BASE = 0xFF_0B0D10;
    private static final int MENU_DIM = 0x4D_000000; 

    /** Atenuado suave bajo ventanas del menú sin tapar la imagen. */
    public static void paintMenuDim(Object gfx, int x, int y, int w, int h) {
        Compat.uiFill(gfx, x, y, x + w, y + h, MENU_DIM);
    }

    public static final int BTN_FILL = 0x8C_090B0E;
    public static final int BTN_FILL_HOT = 0xC8_151A21;
    private static final int BTN_FILL_OFF = 0x59_090B0E;
    private static final int BTN_EDGE_OFF = 0x1F_FFFFFF;
    private static final int LIST_GLASS = 0x9E_07090C;
    public static final int SELECT_FILL = 0xB8_050608;
    
    public static void paintListGlass(Object gfx, int x0, int y0, int x1, int y1) {
        Compat.uiFill(gfx, x0, y0, x1, y1, LIST_GLASS);
    }

    /** Hilo de ACENTO difuminado a los bordes arriba/abajo. */
    public static void paintListEdges(Object gfx, int x0, int top, int x1, int bottom) {
        hairline(gfx, x0, top - 1, x1);
        hairline(gfx, x0, bottom, x1);
    }


    public static int selectionOutline(int vanillaColor) {
        // Only exact opaque white maps to the accent, forced opaque; every other color maps to the
        // panel edge.
        return vanillaColor == 0xFF_FF_FF_FF ? SuiteTheme.accent() | 0xFF_000000 : SuiteTheme.panelEdge();
    }

    /** Trazo de 1 px difuminado (18%→50%→18%) para separaciones. */
    private static void hairline(Object gfx, int x0, int y, int x1) {
        int rgb = SuiteTheme.accent() & 0x00_FFFFFF;
        // Each end takes a fifth of the width, at least 1 px.
        int seg = Math.max(1, (x1 - x0) / 5);
        Compat.uiFill(gfx, x0, y, x0 + seg, y + 1, argb(0.18f, rgb));
        Compat.uiFill(gfx, x0 + seg, y, x1 - seg, y + 1, argb(0.5f, rgb));
        Compat.uiFill(gfx, x1 - seg, y, x1, y + 1, argb(0.18f, rgb));
    }

    /** Acerca el hover a la meta (0 o 1) con una tasa exponencial de 14/s. */
    public static float easeHover(float current, boolean hot, float dt) {
        // With dt of 1/60 s, k is about 0.21, so each frame closes about a fifth of the remaining
        // gap. The approach speed does not depend on frame rate.
        float k = 1f - (float) Math.exp(-dt * 14f);
        return current + ((hot ? 1f : 0f) - current) * k;
    }

    /** Botón: relleno, borde y barra de acento según el hover (0..1). */
    public static void paintButton(Object gfx, int x, int y, int w, int h,
            boolean enabled, float hover, float alpha) {
        if (!enabled) {
            Compat.uiFill(gfx, x, y, x + w, y + h, scaleAlpha(BTN_FILL_OFF, alpha));
            Compat.uiOutline(gfx, x, y, w, h, scaleAlpha(BTN_EDGE_OFF, alpha));
            return;
        }
        Compat.uiFill(gfx, x, y, x + w, y + h, scaleAlpha(SuiteTheme.lerpArgb(BTN_FILL, BTN_FILL_HOT, hover), alpha));
        Compat.uiOutline(gfx, x, y, w, h,
                scaleAlpha(SuiteTheme.lerpArgb(SuiteTheme.accentHairline(), edgeHot(), hover), alpha));
        // Acento que "crece" del centro hacia arriba y abajo segun crece el hover.
        int bar = Math.round((h - 2) * hover);
        if (bar > 0) {
            int by = y + (h - bar) / 2;
            Compat.uiFill(gfx, x, by, x + 2, by + bar, scaleAlpha(SuiteTheme.accent(), alpha));
        }
    }

    /** Track pintado como botón + manilla rellena con el acento. */
    public static void paintSlider(Object gfx, int x, int y, int w, int h,
            boolean handle, boolean enabled, boolean hot, float alpha) {
        if (!handle) {
            paintButton(gfx, x, y, w, h, enabled, hot ? 1 : 0, alpha);
            return;
        }
        int rgb = (enabled ? (hot ? SuiteTheme.accentBright() : SuiteTheme.accent()) : 0xFF_6A6F78) & 0x00_FFFFFF;
        // The handle fill is inset 1 px inside its outline.
        Compat.uiFill(gfx, x + 1, y + 1, x + w - 1, y + h - 1, argb(0.85f * alpha, rgb));
        Compat.uiOutline(gfx, x, y, w, h, argb(alpha, 0x05_0608));
    }

    private static int edgeHot() {
        // & binds tighter than |, so the accent keeps its RGB and its alpha becomes 0xCC.
        return SuiteTheme.accent() & 0x00_FFFFFF | 0xCC_000000;
    }


    public static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }


    public static float easeOutCubic(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }

    public static int argb(float alpha, int rgb) {
        // Alpha is clamped to 0..1 before the shift, so larger factors cannot overflow the top
        // byte. The alpha already in rgb is dropped.
        return Math.round(clamp01(alpha) * 255f) << 24 | (rgb & 0x00_FFFFFF);
    }


    public static int withAlpha(int argb, float alpha) {
        return argb(alpha, argb);
    }

 
    public static int scaleAlpha(int argb, float factor) {
        // Multiplies the existing alpha: 0x8C (140) times 0.5 gives 70.
        return argb(((argb >>> 24) / 255f) * factor, argb);
    }
}
