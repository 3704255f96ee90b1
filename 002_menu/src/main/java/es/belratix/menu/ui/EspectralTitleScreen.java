/*
 * Builds and runs the main menu. func_73866_w_ rebuilds five rail buttons and four corner icon
 * buttons, and func_146284_a sends each button id to another screen, a folder, or quit. The render
 * method works from one static intro clock. That clock starts on the first render and is never
 * reset, and fade() windows over it stage the motes, brand block, rail, icons and footer. The
 * focused index drives keyboard navigation and overrides mouse hover in TitleButton until the
 * mouse moves. Each frame writes dt into every button before super draws them, so their hover
 * easing uses that frame's delta.
 */
package es.belratix.menu.ui;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.Lang;
import es.belratix.menu.MenuBackground;
import es.belratix.menu.Version;
import es.belratix.menu.agent.AgentLabeled;

import java.io.File;
import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiLanguage;
import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.gui.GuiOptions;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiSelectWorld;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Util;
import net.minecraftforge.fml.client.GuiModList;

import org.apache.logging.log4j.LogManager;
import org.lwjgl.Sys;

/**
 * The Espectral main menu: a menu-art backdrop, the glowing-logo brand block, and a left rail of
 * entries that stagger in on open.
 */
public class EspectralTitleScreen extends GuiScreen implements AgentLabeled {

    /** Bundled textures. */
    private static final ResourceLocation LOGO =
            new ResourceLocation("espectralmenu", "textures/gui/logo.png");
    private static final ResourceLocation GLOW =
            new ResourceLocation("espectralmenu", "textures/gui/glow.png");
    private static final ResourceLocation SCRIM =
            new ResourceLocation("espectralmenu", "textures/gui/scrim.png");

    private static final int MOTE_WHITE = 0xFFF4EEDF;
    /**
     * Number of embers drawn each frame; each index seeds its own fixed values through rnd.
     */
    private static final int MOTES = 28;

    private static final int ID_SINGLE = 1;
    private static final int ID_MULTI = 2;
    private static final int ID_OPTIONS = 3;
    private static final int ID_MODS = 4;
    private static final int ID_SUITE = 5;
    private static final int ID_QUIT = 10;
    private static final int ID_LANGUAGE = 11;
    private static final int ID_SCREENSHOTS = 12;
    private static final int ID_SUPPORT = 13;

    /** First-open timestamp: the entrance animation plays once per game session. */
    private static long introStartMs = -1L;

    /** -1 = no mouse-free focus; otherwise the rail index shown as keyboard-active. */
    private int focused = -1;
    /**
     * MIN_VALUE means no position has been seen yet, so the first frame's position does not count
     * as a move that clears keyboard focus.
     */
    private int lastMouseX = Integer.MIN_VALUE;
    private int lastMouseY = Integer.MIN_VALUE;
    /**
     * Stays -1 until the first frame, which makes that frame's dt zero.
     */
    private long lastFrameMs = -1L;

    /** Smoothed cursor offsets in [-1,1] — the backdrop parallax. */
    private float parX;
    private float parY;

    /** Entrance clock in seconds (huge when motion is reduced, so everything is final-state). */
    private float intro;

    /**
     * Logs a line each time an instance is constructed, not each time it is shown.
     */
    public EspectralTitleScreen() {
        LogManager.getLogger("espectral-client")
                .info("[espectral] presence: menu");
    }

    @Override
    public void func_73866_w_() {
        // Cleared first so a repeat call rebuilds the buttons instead of adding duplicates.
        this.field_146292_n.clear();
        MenuBackground.request(this.field_146297_k);

        // Rail width is a fifth of the screen width, clamped to 116..160; for example, width 427
        // gives 85, raised to 116, and width 1000 gives 200, capped at 160.
        int bw = Math.min(160, Math.max(116, this.field_146294_l / 5));
        int bh = 22;
        int gap = 6;
        int bx = Math.max(18, this.field_146294_l / 12);
        int count = 5;
        int total = count * bh + (count - 1) * gap;
        // Centres the 5×22 + 4×6 = 134 px stack, then shifts it down by a tenth of the height;
        // height 240 gives (240 - 134) / 2 + 24 = 77.
        int by = (this.field_146295_m - total) / 2 + this.field_146295_m / 10;
        String[] keys = {"espectral.menu.singleplayer", "espectral.menu.multiplayer",
                "espectral.menu.options", "espectral.menu.mods", "espectral.menu.suite"};
        // Parallel to keys; position i also becomes the rail index that keyboard focus and the
        // entrance stagger use.
        int[] ids = {ID_SINGLE, ID_MULTI, ID_OPTIONS, ID_MODS, ID_SUITE};
        for (int i = 0; i < count; i++) {
            this.field_146292_n.add(new TitleButton(
                    ids[i], i, bx, by + i * (bh + gap), bw, bh, Lang.tr(keys[i])));
        }
        // focused survives a rebuild, so an index past the rail is dropped back to no focus.
        if (this.focused >= count) {
            this.focused = -1;
        }

        // Icons are 18 px with 4 px gaps: quit, language and screenshots sit at x = 8, 30 and 52,
        // and support sits 26 px from the right edge.
        int is = 18;
        this.field_146292_n.add(new IconButton(ID_QUIT, 8, 8, is, "\u2715",
                Lang.tr("espectral.menu.quit")));
        this.field_146292_n.add(new IconButton(ID_LANGUAGE, 8 + is + 4, 8, is, "\u2691",
                Lang.tr("espectral.menu.language")));
        this.field_146292_n.add(new IconButton(ID_SCREENSHOTS, 8 + 2 * (is + 4), 8, is, "\u25a3",
                Lang.tr("espectral.menu.screenshots")));
        this.field_146292_n.add(new IconButton(ID_SUPPORT, this.field_146294_l - 8 - is, 8, is, "\u2665",
                Lang.tr("espectral.menu.support")));
    }

    @Override
    protected void func_146284_a(GuiButton button) throws IOException {
        // Dispatch is by the id given at construction; any id not listed does nothing.
        switch (button.field_146127_k) {
            case ID_SINGLE:
                this.field_146297_k.func_147108_a(new GuiSelectWorld(this));
                break;
            case ID_MULTI:
                this.field_146297_k.func_147108_a(new GuiMultiplayer(this));
                break;
            case ID_OPTIONS:
                this.field_146297_k.func_147108_a(new GuiOptions(this, this.field_146297_k.field_71474_y));
                break;
            case ID_MODS:
                this.field_146297_k.func_147108_a(new GuiModList(this));
                break;
            case ID_SUITE:
                this.field_146297_k.func_147108_a(new SuiteScreen(this));
                break;
            case ID_QUIT:
                this.field_146297_k.func_71400_g();
                break;
            case ID_LANGUAGE:
                this.field_146297_k.func_147108_a(new GuiLanguage(
                        this, this.field_146297_k.field_71474_y,
                        this.field_146297_k.func_135016_M()));
                break;
            case ID_SCREENSHOTS:
                // The folder is resolved inside the directory held in field_71412_D.
                openFolder(new File(this.field_146297_k.field_71412_D, "screenshots"));
                break;
            case ID_SUPPORT:
                // Support goes through a confirmation screen.
                this.field_146297_k.func_147108_a(SuiteConfirmScreen.support(this));
                break;
            default:
                break;
        }
    }

    /** Open a folder in the OS file manager. */
    static void openFolder(File dir) {
        // Creates the folder first so there is something to open; the open attempt below still
        // runs whatever mkdirs returns.
        dir.mkdirs();
        String path = dir.getAbsolutePath();
        try {
            // macOS and Windows get their own file-manager commands, and any other OS goes through
            // Sys.openURL with a file: URL.
            if (Util.func_110647_a()
                    == Util.EnumOS.OSX) {
                Runtime.getRuntime().exec(new String[]{"/usr/bin/open", path});
            } else if (Util.func_110647_a()
                    == Util.EnumOS.WINDOWS) {
                Runtime.getRuntime().exec(new String[]{"explorer", path});
            } else {
                Sys.openURL("file://" + path);
            }
        } catch (Exception e) {
            LogManager.getLogger("espectral-menu")
                    .warn("Could not open folder {}: {}", path, e.toString());
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        // Must equal the rail button count built in func_73866_w_; every wrap below is modulo
        // this.
        final int n = 5;
        switch (keyCode) {
            case org.lwjgl.input.Keyboard.KEY_TAB:
                // Adding n - 1 modulo n steps back by one without going negative: from 0, (0 + 4)
                // % 5 = 4. With no focus, forward Tab picks the first entry and backward Tab picks
                // the last.
                boolean back = this.func_146272_n();
                this.focused = this.focused < 0 ? (back ? n - 1 : 0)
                        : (this.focused + (back ? n - 1 : 1)) % n;
                break;
            case org.lwjgl.input.Keyboard.KEY_DOWN:
                this.focused = this.focused < 0 ? 0 : (this.focused + 1) % n;
                break;
            case org.lwjgl.input.Keyboard.KEY_UP:
                // Up with no focus starts at the last entry; otherwise (focused + 4) % 5 wraps
                // from 0 to 4.
                this.focused = this.focused < 0 ? n - 1 : (this.focused + n - 1) % n;
                break;
            case org.lwjgl.input.Keyboard.KEY_RETURN:
            case org.lwjgl.input.Keyboard.KEY_NUMPADENTER:
            case org.lwjgl.input.Keyboard.KEY_SPACE:
                // Finds the TitleButton with the focused index and calls func_146113_a on it. It
                // then runs the same handler a click uses; an IOException from that handler is
                // dropped.
                if (this.focused >= 0) {
                    for (GuiButton b : this.field_146292_n) {
                        if (b instanceof TitleButton && ((TitleButton) b).index == this.focused) {
                            b.func_146113_a(this.field_146297_k.func_147118_V());
                            try {
                                this.func_146284_a(b);
                            } catch (IOException ignored) {
                            }
                            // Stops at the first match, so one key press triggers one action.
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        boolean reduced = ClientConfig.getInstance().reducedMotion();
        long now = Minecraft.func_71386_F();
        // Only set when still negative, and the field is static, so a new instance continues the
        // running clock instead of replaying the entrance.
        if (introStartMs < 0L) {
            introStartMs = now;
        }
        // Seconds since the last frame, capped at 0.1; a 2 s stall therefore advances smoothing by
        // only 0.1 s.
        float dt = lastFrameMs < 0L ? 0f : Math.min(0.1f, (now - lastFrameMs) / 1000f);
        lastFrameMs = now;
        // Reduced motion pins even the one-time entrance at its final state.
        intro = reduced ? Float.MAX_VALUE : (now - introStartMs) / 1000f;

        // Hover and focus never compete: only an actual mouse MOVE hands focus back.
        if (mouseX != lastMouseX || mouseY != lastMouseY) {
            // Skipped on the first observed frame, so the initial cursor position does not clear
            // focus set by keys.
            if (lastMouseX != Integer.MIN_VALUE) {
                this.focused = -1;
            }
            lastMouseX = mouseX;
            lastMouseY = mouseY;
        }

        // Smoothed parallax target — reset to 0 under reduced motion.
        if (!reduced && this.field_146294_l > 0 && this.field_146295_m > 0) {
            // Maps the cursor to -1..1 across the screen: the left edge gives -1, the centre 0,
            // and the right edge 1.
            float tx = Gfx.clamp01((float) mouseX / this.field_146294_l) * 2f - 1f;
            float ty = Gfx.clamp01((float) mouseY / this.field_146295_m) * 2f - 1f;
            // Exponential smoothing that does not depend on frame rate. At 60 fps, dt ≈ 0.0167
            // gives k ≈ 0.041, and after one second about 1 - e^-2.5 ≈ 92% of the gap is closed.
            float k = 1f - (float) Math.exp(-dt * 2.5f);
            parX += (tx - parX) * k;
            parY += (ty - parY) * k;
        } else {
            parX = 0f;
            parY = 0f;
        }

        // Backdrop art.
        MenuSkin.paintArt(this.field_146294_l, this.field_146295_m, now, reduced, parX, parY);

        // Left-side scrim plus bottom and top shading.
        int scw = Math.max(1, (int) (this.field_146294_l * 0.62f));
        Gfx.sprite(SCRIM, 0f, 0f, scw, this.field_146295_m, 0xFFFFFFFF);
        // Gradient bands run from 55% of the height down to the bottom and over the top 36 px.
        Gfx.gradientV(0, (int) (this.field_146295_m * 0.55f), this.field_146294_l, this.field_146295_m,
                0, 0xA6000000);
        Gfx.gradientV(0, 0, this.field_146294_l, 36, 0x73000000, 0);

        if (!reduced) {
            // Motes fade in from 0.6 s to 2.2 s on the intro clock.
            drawMotes(intro, fade(intro, 0.6f, 1.6f));
        }
        drawBrand(intro, reduced);

        // Button draw methods take no time argument, so the frame delta is handed over through
        // their dt field first.
        for (GuiButton b : this.field_146292_n) {
            if (b instanceof TitleButton) {
                ((TitleButton) b).dt = dt;
            }
            if (b instanceof IconButton) {
                ((IconButton) b).dt = dt;
            }
        }
        // Draws the button list, which reads the dt values just set.
        super.func_73863_a(mouseX, mouseY, partialTicks);

        // Tooltips drawn above the whole menu so they survive button order.
        for (GuiButton b : this.field_146292_n) {
            // A tooltip shows only for a hovered icon once the icons are over half faded in, which
            // is after 0.8 s.
            if (b instanceof IconButton && b.func_146115_a()
                    && fade(intro, 0.5f, 0.6f) > 0.5f) {
                Gfx.tooltip(((IconButton) b).tooltip, mouseX, mouseY,
                        this.field_146294_l, this.field_146295_m);
            }
        }

        // Version line, bottom right.
        float footA = fade(intro, 0.9f, 0.6f);
        // The footer fades in from 0.9 s over 0.6 s and is skipped while nearly invisible.
        if (footA > 0.02f) {
            String footer = "Minecraft " + Version.minecraft() + " \u00b7 Forge \u00b7 Espectral "
                    + Version.version();
            Gfx.textRight(footer, this.field_146294_l - 8, this.field_146295_m - 14,
                    Gfx.withAlpha(0xFF9AA0A8, footA), false);
        }
    }

    /** Rising embers drifting up across the screen. */
    private void drawMotes(float t, float alpha) {
        if (alpha <= 0.01f || this.field_146294_l <= 0 || this.field_146295_m <= 0) {
            return;
        }
        // Each mote travels from 12 px below the bottom edge to 12 px above the top edge.
        float span = this.field_146295_m + 24f;
        for (int i = 0; i < MOTES; i++) {
            float r1 = rnd(i * 3 + 1);
            float r2 = rnd(i * 3 + 2);
            float r3 = rnd(i * 3 + 3);
            // Speed ranges from 5 to 14 px/s. With height 240, span is 264, so r2 = 0.5 gives 9.5
            // px/s and a life of about 27.8 s.
            float speed = 5f + 9f * r2;               // px/s, per mote
            float life = span / speed;
            // r3 * life offsets each mote's cycle, so they do not all start at the bottom
            // together; phase runs over 0..1 per cycle.
            float phase = ((t + r3 * life) % life) / life;
            float y = this.field_146295_m + 12f - phase * span;
            // Horizontal home is r1 across the width, plus a sine sway of up to 7 px.
            float x = r1 * this.field_146294_l + 7f * (float) Math.sin(t * (0.35f + 0.4f * r3) + i * 1.3f);
            float twinkle = 0.65f + 0.35f * (float) Math.sin(t * (1.4f + r1) + i * 1.7f);
            // Sine life curve: fades in and out over the rise.
            float a = alpha * (float) Math.sin(phase * Math.PI) * (0.22f + 0.38f * r3) * twinkle;
            if (a <= 0.02f) {
                continue;
            }
            // About 18% of motes (r2 > 0.82) are drawn 2 px square.
            float size = r2 > 0.82f ? 2f : 1f;
            // Motes with r1 above 0.3 use the bright accent, and the rest use MOTE_WHITE.
            Gfx.fill(x, y, x + size, y + size, Gfx.withAlpha(r1 > 0.3f ? SuiteTheme.accentBright() : MOTE_WHITE, a));
        }
    }

    /** The hero mark block, anchored on the right side of the screen. */
    private void drawBrand(float t, boolean reduced) {
        // The whole block fades in from 0.15 s to 1.15 s; every later alpha is scaled by a.
        float a = fade(t, 0.15f, 1.0f);
        if (a <= 0.01f) {
            return;
        }
        // Logo size follows the window height, clamped.
        int logoSize = Math.max(48, Math.min(104, (int) (this.field_146295_m / 3.6f)));
        // The wordmark scale is width / 420, clamped to 1.6..3.0, and applies to the 9 px font
        // height.
        float wordScale = Math.min(3.0f, Math.max(1.6f, this.field_146294_l / 420f));
        int wordH = (int) (9 * wordScale);
        // Sums the logo, a 12 px gap, the wordmark, a 9 px gap, the 1 px rule, a 7 px gap and a 9
        // px tagline line.
        int blockH = logoSize + 12 + wordH + 9 + 1 + 7 + 9;
        // The horizontal centre sits 19% of the width in from the right edge, but never closer
        // than 32 px.
        int cx = this.field_146294_l - Math.max(32, (int) (this.field_146294_l * 0.19f));
        // Centres the block on 44% of the height, never starting above y = 40.
        int top = Math.max(40, (int) (this.field_146295_m * 0.44f) - blockH / 2);
        int cy = top + logoSize / 2;

        String word = "ESPECTRAL";
        int wpx = (int) (field_146289_q.func_78256_a(word) * wordScale);
        int accentRgb = SuiteTheme.accent() & 0x00FFFFFF;

        // Wide dark pool behind the whole block.
        int poolW = (int) (Math.max(wpx, logoSize) * 1.25f);
        int poolH = (int) (blockH * 0.95f);
        int poolCy = top + blockH / 2;
        Gfx.sprite(GLOW, cx - poolW, poolCy - poolH, poolW * 2, poolH * 2,
                Gfx.argb(0.62f * a, 0x040507));

        // Logo with its accent halo. It rises in, bobs, drifts with the parallax and the halo pulses;
        // under reduced motion there is no bob and the halo stays steady.
        float rise = (1f - Gfx.easeOutCubic(a)) * 10f;
        float bob = reduced ? 0f : 2.2f * (float) Math.sin(t * 1.3089969389957472);
        // Moves opposite the parallax (up to 5 px across, 3.5 px down) plus bob and rise; the
        // Gfx.pop below must pair with it.
        Gfx.push(-parX * 5f, -parY * 3.5f + bob + rise);
        float pulse = reduced ? 0.5f : 0.5f + 0.5f * (float) Math.sin(t * 1.1423973285781066);
        // The halo spans 0.95 to 1.02 logo sizes, with alpha 0.38 to 0.60, both following pulse.
        int halo = (int) (logoSize * (0.95f + 0.07f * pulse));
        Gfx.sprite(GLOW, cx - halo, cy - halo, halo * 2, halo * 2,
                Gfx.argb((0.38f + 0.22f * pulse) * a, accentRgb));
        Gfx.sprite(LOGO, cx - logoSize / 2, cy - logoSize / 2, logoSize, logoSize, Gfx.argb(a, 0xFFFFFF));
        Gfx.pop();

        // Wordmark with a left→right accent gradient, faded in with the block.
        int wy = cy + logoSize / 2 + 12;
        if (a > 0.02f) {
            Gfx.textScaledGradient(word, cx - wpx / 2, wy, wordScale,
                    Gfx.withAlpha(SuiteTheme.accentGradientLeft(), a),
                    Gfx.withAlpha(SuiteTheme.accentGradientRight(), a));
        }
        int dy = wy + wordH + 9;

        // Accent rule: faded ends, strong centre.
        int half = Math.max(24, wpx / 3);
        int seg = half / 3;
        Gfx.fill(cx - half, dy, cx - half + seg, dy + 1, Gfx.argb(0.18f * a, accentRgb));
        Gfx.fill(cx - half + seg, dy, cx + half - seg, dy + 1, Gfx.argb(0.55f * a, accentRgb));
        Gfx.fill(cx + half - seg, dy, cx + half, dy + 1, Gfx.argb(0.18f * a, accentRgb));

        // The tagline fades in from 0.7 s to 1.5 s.
        float tagA = fade(t, 0.7f, 0.8f);
        if (tagA > 0.02f) {
            // A custom tagline overrides the translated default. Clamp the centre so a long line
            // can't hang off the right edge.
            String custom = ClientConfig.getInstance().tagline();
            String tag = custom != null ? custom : Lang.tr("espectral.menu.tagline");
            int tw = field_146289_q.func_78256_a(tag);
            // Keeps the tagline's right end 8 px inside the screen. At width 427 with tw 200, the
            // centre is at most 319.
            int tcx = Math.min(cx, this.field_146294_l - 8 - tw / 2);
            Gfx.textCentered(tag, tcx, dy + 7,
                    Gfx.withAlpha(0xFFD8D2C4, tagA), true);
        }
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    /** Normalised staged window: 0 until {@code start}, 1 after {@code start + dur}. */
    private static float fade(float t, float start, float dur) {
        // For example, t = 1.0 with start 0.6 and dur 1.6 gives 0.25.
        return Gfx.clamp01((t - start) / dur);
    }

    /** Stateless unit-interval noise from an integer seed (motes never flicker by frame). */
    private static float rnd(int n) {
        // An integer hash. The low 24 bits divided by 2^24 give a value in [0, 1), the same for a
        // given seed on every frame.
        n = n * 0x9E3779B1;
        n ^= n >>> 15;
        n *= 0x85EBCA77;
        n ^= n >>> 13;
        return (n & 0x00FFFFFF) / 16777216f;
    }

    /** The rail button: staggered side-slide entrance, accent wash + sliding chevron on hover. */
    private final class TitleButton extends GuiButton {

        /**
         * Rail position 0..4, matched against focused and used for the entrance stagger.
         */
        final int index;
        float hover;
        float dt;

        TitleButton(int id, int index, int x, int y, int w, int h, String label) {
            super(id, x, y, w, h, label);
            this.index = index;
        }

        @Override
        public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
            if (!this.field_146125_m) {
                return;
            }
            // Hover is recomputed here as a half-open rectangle test before drawing.
            this.field_146123_n = mouseX >= this.field_146128_h && mouseY >= this.field_146129_i
                    && mouseX < this.field_146128_h + this.field_146120_f
                    && mouseY < this.field_146129_i + this.field_146121_g;

            // While any entry has keyboard focus, mouse hover is ignored for every rail button.
            boolean hot = EspectralTitleScreen.this.focused >= 0
                    ? EspectralTitleScreen.this.focused == this.index : this.field_146123_n;
            hover = MenuSkin.easeHover(hover, hot, dt);

            // Staggered entrance: slide in from the left once per session.
            float appear = Gfx.easeOutCubic(fade(EspectralTitleScreen.this.intro,
                    0.35f + 0.08f * this.index, 0.5f));
            if (appear <= 0.01f) {
                // Returns before Gfx.push, so no push is left without its pop.
                return;
            }
            // The button slides in from 16 px to the left as appear reaches 1.
            Gfx.push((1f - appear) * -16f, 0f);
            MenuSkin.paintButton(this.field_146128_h, this.field_146129_i,
                    this.field_146120_f, this.field_146121_g, true, hover, appear);
            if (appear > 0.03f) {
                int textColor = Gfx.scaleAlpha(
                        SuiteTheme.lerpArgb(0xFFE8E6E1, SuiteTheme.accentBright(), hover), appear);
                int ty = this.field_146129_i + (this.field_146121_g - 8) / 2;
                // The label nudges up to 3 px right as hover grows.
                Gfx.text(this.field_146126_j, this.field_146128_h + 12 + Math.round(3f * hover),
                        ty, textColor, true);
                // Chevron at the right end slides into place as hover grows.
                if (hover * appear > 0.03f) {
                    // The chevron starts 3 px right of its resting place and slides in with hover.
                    Gfx.text("\u203a", this.field_146128_h + this.field_146120_f - 14
                                    + Math.round(3f * (1f - hover)), ty,
                            Gfx.withAlpha(SuiteTheme.accentBright(), hover * appear), false);
                }
            }
            Gfx.pop();
        }
    }

    /** Icon buttons: ghost chrome, dark fill and accent outline on hover, tooltips on top. */
    private final class IconButton extends GuiButton {

        final String tooltip;
        float hover;
        float dt;

        IconButton(int id, int x, int y, int size, String glyph, String tooltip) {
            super(id, x, y, size, size, glyph);
            this.tooltip = tooltip;
        }

        @Override
        public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
            if (!this.field_146125_m) {
                return;
            }
            this.field_146123_n = mouseX >= this.field_146128_h && mouseY >= this.field_146129_i
                    && mouseX < this.field_146128_h + this.field_146120_f
                    && mouseY < this.field_146129_i + this.field_146121_g;

            // Icons fade in from 0.5 s to 1.1 s; hover is not eased while they are hidden.
            float alpha = fade(EspectralTitleScreen.this.intro, 0.5f, 0.6f);
            if (alpha <= 0.02f) {
                return;
            }
            hover = MenuSkin.easeHover(hover, this.field_146123_n, dt);
            if (hover > 0.02f) {
                Gfx.fill(this.field_146128_h, this.field_146129_i,
                        this.field_146128_h + this.field_146120_f, this.field_146129_i + this.field_146121_g,
                        Gfx.argb(0.45f * hover * alpha, 0));
                Gfx.outline(this.field_146128_h, this.field_146129_i, this.field_146120_f, this.field_146121_g,
                        Gfx.argb(0.50f * hover * alpha, SuiteTheme.accent() & 0x00FFFFFF));
            }
            // Glyph colour eases to the accent on hover, scaled by the entrance fade.
            int color = Gfx.scaleAlpha(SuiteTheme.lerpArgb(0xFFC9CDD3, SuiteTheme.accentBright(), hover), alpha);
            // The glyph is centred in the square, with 8 taken as the text height.
            Gfx.textCentered(this.field_146126_j, this.field_146128_h + this.field_146120_f / 2,
                    this.field_146129_i + (this.field_146121_g - 8) / 2, color, true);
        }
    }

    /**
     * Returns the tooltip as the name for icon buttons, and null for any other button.
     */
    @Override
    public String agentLabel(GuiButton button) {
        // Icon buttons carry glyph labels; the tooltip is their accessible name.
        return button instanceof IconButton ? ((IconButton) button).tooltip : null;
    }
}
