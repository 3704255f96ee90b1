/*
 * Provides static 2D drawing helpers: solid and gradient rectangles, textured quads, text with a
 * per-character colour gradient, tooltips, and ARGB colour math. Colours are packed ARGB ints with
 * alpha in the top byte, read with an unsigned shift so opaque colours count as 255 rather than
 * negative. Solid float fills and both gradients go through quadGradient, which builds one quad
 * with a colour per corner. The sprite paths go through blitBound, which tints through the GL
 * colour and sets it back to opaque white after the draw. The text helpers funnel into text, and
 * tooltip combines fill, outline and text.
 */
package es.belratix.menu.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/** Low-level GL primitives shared across Espectral's in-game surfaces. */
public final class Gfx {

    private Gfx() {}

    public static FontRenderer font() {
        return Minecraft.func_71410_x().field_71466_p;
    }

    // Skips fully transparent or empty rects, otherwise draws like vanilla.
    public static void fill(int x0, int y0, int x1, int y1, int argb) {
        // A colour such as 0x00FFFFFF is skipped, and so is an empty or inverted rectangle (x1 <=
        // x0), instead of being passed to the vanilla call.
        if ((argb >>> 24) == 0 || x1 <= x0 || y1 <= y0) return;
        Gui.func_73734_a(x0, y0, x1, y1, argb);
    }

    /**
     * All four corners get the same colour, so sub-pixel float bounds are kept; unlike the int
     * overload, there is no early skip for zero alpha or inverted bounds.
     */
    public static void fill(float x0, float y0, float x1, float y1, int argb) {
        quadGradient(x0, y0, x1, y1, argb, argb, argb, argb);
    }

    /**
     * The top and bottom rows span the full width, and the sides fill only the rows between them,
     * so translucent corners are not painted twice. Example: h=5 gives rows y, y+4 and sides over
     * y+1..y+4; with h<=2 the sides are empty and fill drops them.
     */
    public static void outline(int x, int y, int w, int h, int color) {
        fill(x, y, x + w, y + 1, color);
        fill(x, y + h - 1, x + w, y + h, color);
        fill(x, y + 1, x + 1, y + h - 1, color);
        fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    public static void gradientV(int x0, int y0, int x1, int y1, int top, int bottom) {
        quadGradient(x0, y0, x1, y1, top, top, bottom, bottom);
    }

    public static void gradientH(int x0, int y0, int x1, int y1, int left, int right) {
        // The corners map as tl=left, tr=right, br=right, bl=left, so colour varies only along x.
        quadGradient(x0, y0, x1, y1, left, right, right, left);
    }

    /**
     * Corner arguments run tl, tr, br, bl. GL_SMOOTH makes GL interpolate the four vertex colours
     * across the quad, and the shade model is set back to GL_FLAT after the draw. The separate
     * blend factors blend RGB by source alpha and write the source alpha unchanged.
     */
    private static void quadGradient(float x0, float y0, float x1, float y1, int tl, int tr, int br, int bl) {
        GlStateManager.func_179090_x();
        GlStateManager.func_179147_l();
        GlStateManager.func_179118_c();
        GlStateManager.func_179120_a(
                GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        GlStateManager.func_179103_j(GL11.GL_SMOOTH);
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer wr = tess.func_178180_c();
        wr.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        vertex(wr, x1, y0, tr);
        vertex(wr, x0, y0, tl);
        vertex(wr, x0, y1, bl);
        vertex(wr, x1, y1, br);
        tess.func_78381_a();
        GlStateManager.func_179103_j(GL11.GL_FLAT);
        GlStateManager.func_179084_k();
        GlStateManager.func_179141_d();
        GlStateManager.func_179098_w();
    }

    private static void vertex(WorldRenderer wr, float x, float y, int argb) {
        // The packed colour is unpacked into 0..255 channels. For example, 0x80FF0000 sends r=255,
        // g=0, b=0, a=128.
        wr.func_181662_b(x, y, 0.0D)
                .func_181669_b((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24)
                .func_181675_d();
    }

    // Full sprite → rect, tinted.
    public static void sprite(ResourceLocation tex, float x, float y, float w, float h, int tint) {
        blit(tex, x, y, w, h, 0f, 0f, 1f, 1f, tint);
    }

    // UV-windowed variant (0‥1 space).
    public static void blit(
            ResourceLocation tex, float x, float y, float w, float h,
            float u0, float v0, float u1, float v1, int tint) {
        // The texture is not bound when the tint has zero alpha, because nothing would show.
        if ((tint >>> 24) == 0) return;
        Minecraft.func_71410_x().func_110434_K().func_110577_a(tex);
        blitBound(x, y, w, h, u0, v0, u1, v1, tint);
    }

    // Caller has the texture already bound.
    public static void blitBound(
            float x, float y, float w, float h,
            float u0, float v0, float u1, float v1, int tint) {
        // The tint multiplies the texture through the GL colour as 0..1 floats. It is reset to
        // opaque white afterwards so later textured draws are not tinted. The vertices put v1 on
        // the bottom edge and v0 on the top, so the texture draws upright.
        GlStateManager.func_179147_l();
        GlStateManager.func_179120_a(
                GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        GlStateManager.func_179118_c();
        GlStateManager.func_179131_c((tint >> 16 & 0xFF) / 255f, (tint >> 8 & 0xFF) / 255f,
                (tint & 0xFF) / 255f, (tint >>> 24) / 255f);
        Tessellator tess = Tessellator.func_178181_a();
        WorldRenderer wr = tess.func_178180_c();
        wr.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181707_g);
        wr.func_181662_b(x, y + h, 0.0D).func_181673_a(u0, v1).func_181675_d();
        wr.func_181662_b(x + w, y + h, 0.0D).func_181673_a(u1, v1).func_181675_d();
        wr.func_181662_b(x + w, y, 0.0D).func_181673_a(u1, v0).func_181675_d();
        wr.func_181662_b(x, y, 0.0D).func_181673_a(u0, v0).func_181675_d();
        tess.func_78381_a();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
        GlStateManager.func_179141_d();
        GlStateManager.func_179084_k();
    }

    /** Skips null text and near-invisible alpha (below 5). */
    public static void text(String s, int x, int y, int argb, boolean shadow) {
        // Alpha below 5 is treated as invisible and skipped, as is null text.
        if (s == null || (argb >>> 24) < 5) return;
        GlStateManager.func_179147_l();
        font().func_175065_a(s, x, y, argb, shadow);
        GlStateManager.func_179084_k();
    }

    public static void textCentered(String s, int cx, int y, int argb, boolean shadow) {
        // Half the width is taken with integer division, so an odd-width string sits half a pixel
        // left of cx.
        text(s, cx - font().func_78256_a(s) / 2, y, argb, shadow);
    }

    public static void textRight(String s, int right, int y, int argb, boolean shadow) {
        text(s, right - font().func_78256_a(s), y, argb, shadow);
    }

    /**
     * Each character is drawn on its own, with a colour sampled at its horizontal centre as a
     * fraction of the full string width. For example, with two 6px characters the total is 12,
     * giving t=3/12=0.25 and then 9/12=0.75. The total is at least 1, which avoids dividing by
     * zero.
     */
    public static void textGradient(String s, int x, int y, int left, int right, boolean shadow) {
        if (s == null || s.isEmpty()) return;
        FontRenderer font = font();
        int total = Math.max(1, font.func_78256_a(s));
        int cx = x;
        for (int i = 0; i < s.length(); i++) {
            String ch = String.valueOf(s.charAt(i));
            int w = font.func_78256_a(ch);
            float t = (cx - x + w / 2f) / total;
            text(ch, cx, y, SuiteTheme.lerpArgb(left, right, t), shadow);
            cx += w;
        }
    }

    public static void textCenteredGradient(String s, int cx, int y, int left, int right, boolean shadow) {
        textGradient(s, cx - font().func_78256_a(s) / 2, y, left, right, shadow);
    }

    public static void textScaledGradient(String s, int x, int y, float scale, int left, int right) {
        // Translating before scaling makes the text scale about (x,y) instead of the origin. The
        // matrix push and pop keep the scale from leaking to later draws. A shadow is always
        // drawn.
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(x, y, 0f);
        GlStateManager.func_179152_a(scale, scale, 1f);
        textGradient(s, 0, 0, left, right, true);
        GlStateManager.func_179121_F();
    }

    /**
     * Each push must be matched by one pop, or the translation stays on the matrix stack.
     */
    public static void push(float dx, float dy) {
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(dx, dy, 0f);
    }

    public static void pop() {
        GlStateManager.func_179121_F();
    }

    /**
     * The box is the text width plus 8 (4px padding each side) and 14px high. It sits 10px right
     * of and 16px above the cursor, clamped to stay 2px inside the screen. Example: screenW=320,
     * text 100 → w=108, and mx=250 gives x=min(260,210)=210. The depth offset of 400 moves it
     * forward of other GUI drawing.
     */
    public static void tooltip(String s, int mx, int my, int screenW, int screenH) {
        if (s == null || s.isEmpty()) return;
        FontRenderer font = font();
        int w = font.func_78256_a(s) + 8;
        int h = 14;
        int x = Math.min(mx + 10, screenW - w - 2);
        int y = Math.max(2, Math.min(my - 16, screenH - h - 2));
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(0f, 0f, 400f);
        fill(x, y, x + w, y + h, 0xF0101216);
        outline(x, y, w, h, SuiteTheme.panelEdge());
        text(s, x + 4, y + 3, 0xFFE8E6E1, false);
        GlStateManager.func_179121_F();
    }

    public static int argb(float alpha, int rgb) {
        // Alpha is clamped and then rounded, so 0.5 becomes round(127.5)=128, i.e. 0x80. Only the
        // low 24 bits of rgb are kept.
        return (Math.round(clamp01(alpha) * 255f) << 24) | (rgb & 0xFFFFFF);
    }

    public static int withAlpha(int argb, float alpha) {
        return argb(alpha, argb);
    }

    public static int scaleAlpha(int argb, float factor) {
        // Multiplies the existing alpha. For example, alpha 200 with factor 0.5 gives 100. Results
        // above 1 are clamped to 255.
        return argb(((argb >>> 24) / 255f) * factor, argb);
    }

    public static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    public static float easeOutCubic(float t) {
        // The curve maps 0→0, 0.5→0.875 and 1→1. Input is not clamped here, so callers clamp t
        // first.
        float u = 1f - t;
        return 1f - u * u * u;
    }
}
