/*
 * Builds and draws the title menu that the title screen delegates to. init fills a single list of
 * entries, the four rail buttons first and then the four corner icons, and render, mouseClicked,
 * keyPressed and agentWidgets all read that list, so init must run before them and again on every
 * resize. render advances the shared clocks each frame. The static entrance start is shared by
 * every instance, so the staggered intro plays only on the first menu of a session. A capped dt
 * eases hover and parallax, and a keyboard focus index is cleared by any real mouse move. Layers
 * are painted back to front: art, shading, motes, brand block, entries, tooltips, footer.
 */
package es.belratix.menu;

import es.belratix.menu.agent.AgentWidget;
import es.belratix.menu.ui.MenuBall;
import es.belratix.menu.ui.MenuSkin;
import es.belratix.menu.ui.SuiteConfirmScreen;
import es.belratix.menu.ui.SuiteScreen;
import es.belratix.menu.ui.SuiteTheme;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_155;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_426;
import net.minecraft.class_429;
import net.minecraft.class_437;
import net.minecraft.class_500;
import net.minecraft.class_526;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * The Espectral main menu that the title screen hands its layout, painting and input to: the
 * menu-art backdrop, the glowing-logo brand block, a left rail of entries that stagger in on open,
 * and icon entries in the top corners. Everything is drawn here through {@link Compat}, with no
 * vanilla widgets; {@link #agentWidgets()} hands the entries to the agent, and the logo is
 * published to {@link MenuBall} as its dock.
 */
public final class TitleMenu {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    /** Bundled sprites. */
    private static final class_2960 LOGO = Compat.id("espectral-menu", "logo");
    /**
     * Soft sprite used twice: darkened as the pool behind the brand block and tinted with the
     * accent as the logo halo.
     */
    private static final class_2960 GLOW = Compat.id("espectral-menu", "glow");
    /**
     * Stretched over the left 62% of the screen, behind the rail.
     */
    private static final class_2960 SCRIM = Compat.id("espectral-menu", "scrim");

    /**
     * Colour of the roughly 30% of motes that do not take the accent.
     */
    private static final int MOTE_WHITE = 0xFFF4EEDF;
    /**
     * Fixed count; each mote index seeds its own noise values, so the same motes follow the same
     * paths every frame.
     */
    private static final int MOTES = 28;

    /** First-open timestamp: the entrance animation plays once per game session. */
    private static long introStartMs = -1L;

    /** One entry: a rail button (index 0..n-1) or a corner icon (index -1, with a glyph). */
    private static final class Entry {
        /**
         * Becomes the agent widget id as "title." + id; for rail entries it also forms the
         * translation key.
         */
        final String id;
        final class_2561 label;
        final String glyph;
        /**
         * Rail position; rail entries are added to the list first, so this also equals the entry's
         * position in entries, which keyPressed relies on when it calls entries.get(focused).
         */
        final int index;
        /**
         * Position and size in screen pixels; the same rectangle serves hit testing, drawing and
         * the agent, and ignores the entrance slide.
         */
        final int x;
        final int y;
        final int w;
        final int h;
        final Runnable action;
        /**
         * Eased 0..1 hover amount carried between frames; init rebuilds every entry, so a resize
         * resets it to 0.
         */
        float hover;

        Entry(String id, class_2561 label, String glyph, int index, int x, int y, int w, int h, Runnable action) {
            this.id = id;
            this.label = label;
            this.glyph = glyph;
            this.index = index;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.action = action;
        }

        /**
         * Half-open test: an icon at x 8 with width 18 takes x from 8 up to but not including 26.
         */
        boolean contains(double mx, double my) {
            return mx >= x && my >= y && mx < x + w && my < y + h;
        }
    }

    private final class_310 client;
    private final class_437 screen;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Number of rail entries at the head of entries; keyboard movement wraps modulo this value.
     */
    private int railCount;
    /**
     * Screen size from the last init; it stays 0 before init, and render then skips parallax and
     * motes.
     */
    private int width;
    private int height;

    /** -1 = no mouse-free focus; otherwise the rail index shown as keyboard-active. */
    private int focused = -1;
    /** MIN_VALUE means no cursor position has been seen yet. */
    private int lastMouseX = Integer.MIN_VALUE;
    private int lastMouseY = Integer.MIN_VALUE;
    /** -1 means no frame drawn yet, so the first dt is 0. */
    private long lastFrameMs = -1L;

    /** Smoothed cursor offsets in [-1,1]: the backdrop parallax. */
    private float parX;
    private float parY;

    /** Entrance clock in seconds (huge when motion is reduced, so everything is final-state). */
    private float intro;

    /**
     * Lays nothing out; init must follow before the menu can draw or take input.
     */
    public TitleMenu(class_310 client, class_437 screen) {
        this.client = client;
        this.screen = screen;
        LOGGER.info("[espectral] presence: menu");
    }

    /** Lays the entries out for the screen size; runs on every init and resize. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        // Rebuilding every entry also discards their eased hover values.
        this.entries.clear();

        // width / 5 clamped to 116..160. At 854 that gives 160; at 640 it gives 128.
        int bw = Math.min(160, Math.max(116, width / 5));
        int bh = 22;
        int gap = 6;
        // Left margin is a twelfth of the width, at least 18 px; 854 gives 71.
        int bx = Math.max(18, width / 12);
        // This order is the rail order; actions below must stay paired with it by position.
        String[] ids = {"singleplayer", "multiplayer", "options", "suite"};
        // Each action opens a new screen whose parent is this title screen, so backing out of it
        // returns here.
        Runnable[] actions = {
                () -> Compat.open(this.client, new class_526(this.screen)),
                () -> Compat.open(this.client, new class_500(this.screen)),
                () -> Compat.open(this.client, new class_429(this.screen, this.client.field_1690)),
                () -> Compat.open(this.client, new SuiteScreen(this.screen))};
        this.railCount = ids.length;
        int total = this.railCount * bh + (this.railCount - 1) * gap;
        // total = 4*22 + 3*6 = 106. With height 360: (360-106)/2 + 36 = 163.
        int by = (height - total) / 2 + height / 10;
        for (int i = 0; i < this.railCount; i++) {
            // The index drives both the entrance stagger and keyboard focus.
            this.entries.add(new Entry(ids[i], Compat.translatable("espectral.menu." + ids[i]), null, i,
                    bx, by + i * (bh + gap), bw, bh, actions[i]));
        }
        // Drops a focus index that no longer names a rail entry.
        if (this.focused >= this.railCount) {
            this.focused = -1;
        }

        // Corner icons share one square size and index -1, so keyboard focus never lands on them.
        int is = 18;
        // Left icons sit at x 8, 30 and 52 (size 18 plus 4 gap); support sits 8 px from the other
        // edge.
        this.entries.add(new Entry("quit", Compat.translatable("espectral.menu.quit"), "\u2715", -1,
                8, 8, is, is, this.client::method_1592));
        this.entries.add(new Entry("language", Compat.translatable("espectral.menu.language"), "\u2691", -1,
                8 + is + 4, 8, is, is,
                () -> Compat.open(this.client, new class_426(this.screen, this.client.field_1690))));
        // Opens the screenshots folder inside the directory held in client.field_1697.
        this.entries.add(new Entry("screenshots", Compat.translatable("espectral.menu.screenshots"), "\u25a3", -1,
                8 + 2 * (is + 4), 8, is, is, () -> openFolder(new File(this.client.field_1697, "screenshots"))));
        // Support goes through a confirmation screen.
        this.entries.add(new Entry("support", Compat.translatable("espectral.menu.support"), "\u2665", -1,
                width - 8 - is, 8, is, is, () -> Compat.open(this.client, SuiteConfirmScreen.support(this.screen))));
    }

    /** Open a folder in the OS file manager. */
    static void openFolder(File dir) {
        // Creates the folder first, so it opens even before any screenshot exists; the result is
        // ignored.
        dir.mkdirs();
        try {
            Compat.openPath(dir.toPath());
        } catch (IOException | RuntimeException e) {
            // A failure is only logged and the menu stays open.
            LOGGER.warn("Could not open folder {}: {}", dir.getAbsolutePath(), e.toString());
        }
    }

    /** A left click on an entry runs it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0, the primary button, is handled; any other button is passed back to the
        // caller.
        if (button != 0) {
            return false;
        }
        // The first entry in list order whose rectangle holds the point wins, rail entries before
        // icons.
        for (Entry e : this.entries) {
            if (e.contains(mouseX, mouseY)) {
                e.action.run();
                return true;
            }
        }
        // A miss returns false so the caller can handle the click.
        return false;
    }

    /** Tab / Shift+Tab, Down and Up move the rail focus; Enter or Space runs the focused entry. */
    public boolean keyPressed(int keyCode, int modifiers) {
        // Only rail entries take part in keyboard focus; n is 4 with the current layout.
        final int n = this.railCount;
        switch (keyCode) {
            case GLFW.GLFW_KEY_TAB: // Tab
                boolean back = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
                // With no focus, Tab picks the first entry and Shift+Tab the last. Adding n-1
                // steps back: from 0 that gives (0+3)%4 = 3.
                this.focused = this.focused < 0 ? (back ? n - 1 : 0)
                        : (this.focused + (back ? n - 1 : 1)) % n;
                return true;
            case GLFW.GLFW_KEY_DOWN: // Down
                // Down wraps from the last entry back to the first: (3+1)%4 = 0.
                this.focused = this.focused < 0 ? 0 : (this.focused + 1) % n;
                return true;
            case GLFW.GLFW_KEY_UP: // Up
                // Adds n-1 rather than subtracting 1 so the modulo never goes negative.
                this.focused = this.focused < 0 ? n - 1 : (this.focused + n - 1) % n;
                return true;
            case GLFW.GLFW_KEY_ENTER: // Enter
            case GLFW.GLFW_KEY_KP_ENTER: // keypad Enter
            case GLFW.GLFW_KEY_SPACE: // Space
                // focused is always a rail index here, so entries.get(focused) is the matching
                // rail entry.
                if (this.focused >= 0) {
                    // Runs the same action a click would.
                    this.entries.get(this.focused).action.run();
                    return true;
                }
                // With nothing focused the key is left to the caller.
                return false;
            default:
                return false;
        }
    }

    /** The entries the menu draws itself, for the agent and as solids for the menu ball. */
    public List<AgentWidget> agentWidgets() {
        // A new list on every call; its rectangles are the final layout positions, without the
        // entrance slide or hover nudges.
        List<AgentWidget> out = new ArrayList<>();
        for (Entry e : this.entries) {
            out.add(new AgentWidget("title." + e.id, "button", e.label.getString(), e.x, e.y, e.w, e.h));
        }
        return out;
    }

    /**
     * Draws one frame and advances the per-frame state first: clocks, focus hand-back, then
     * parallax. The gfx object is never inspected here; it is only passed on to Compat and
     * MenuSkin.
     */
    public void render(Object gfx, class_327 font, int mouseX, int mouseY, float delta) {
        // Read every frame, so changing the setting takes effect at once.
        boolean reduced = ClientConfig.getInstance().reducedMotion();
        // Used as milliseconds throughout; every clock below divides by 1000.
        long now = class_156.method_658();
        // Set by the first menu rendered in the session and never reset, so later menus find the
        // intro long finished.
        if (introStartMs < 0L) {
            introStartMs = now;
        }
        // dt is capped at 0.1 s so a stall cannot jump the easing. Example: a 0.5 s gap gives dt
        // 0.1.
        float dt = this.lastFrameMs < 0L ? 0f : Math.min(0.1f, (now - this.lastFrameMs) / 1000f);
        this.lastFrameMs = now;
        // Reduced motion pins even the one-time entrance at its final state.
        this.intro = reduced ? Float.MAX_VALUE : (now - introStartMs) / 1000f;

        // Hover and focus never compete: only an actual mouse MOVE hands focus back.
        if (mouseX != this.lastMouseX || mouseY != this.lastMouseY) {
            // The first position seen is only recorded, so the screen opening does not count as a
            // move.
            if (this.lastMouseX != Integer.MIN_VALUE) {
                this.focused = -1;
            }
            this.lastMouseX = mouseX;
            this.lastMouseY = mouseY;
        }

        // Smoothed parallax target, reset to 0 under reduced motion.
        if (!reduced && this.width > 0 && this.height > 0) {
            // Maps the cursor to -1..1; a quarter of the way across gives -0.5.
            float tx = MenuSkin.clamp01((float) mouseX / this.width) * 2f - 1f;
            float ty = MenuSkin.clamp01((float) mouseY / this.height) * 2f - 1f;
            // Exponential smoothing that does not depend on frame rate. dt 1/60 gives k = 0.041;
            // dt 0 gives 0, so nothing moves.
            float k = 1f - (float) Math.exp(-dt * 2.5f);
            // Each frame moves the offset a share k of the way to the target, so it trails the
            // cursor instead of jumping.
            this.parX += (tx - this.parX) * k;
            this.parY += (ty - this.parY) * k;
        } else {
            // Under reduced motion, or before init, the art stays centred.
            this.parX = 0f;
            this.parY = 0f;
        }

        // Backdrop art.
        MenuSkin.paintArt(gfx, this.width, this.height, now, reduced, this.parX, this.parY);

        // Left-side scrim plus bottom and top shading.
        int scw = Math.max(1, (int) (this.width * 0.62f));
        Compat.uiSprite(gfx, SCRIM, 0, 0, scw, this.height, 0xFFFFFFFF);
        // Darkens the lower 45% of the screen, from clear at 55% of the height to dark at the
        // bottom edge.
        Compat.uiFillGradient(gfx, 0, (int) (this.height * 0.55f), this.width, this.height, 0, 0xA6000000);
        // A 36 px band that runs from dark at the top edge to clear.
        Compat.uiFillGradient(gfx, 0, 0, this.width, 36, 0x73000000, 0);

        if (!reduced) {
            // Motes fade in over 0.6..2.2 s.
            drawMotes(gfx, this.intro, fade(this.intro, 0.6f, 1.6f));
        }
        // Drawn even under reduced motion; intro is huge there, so every fade is 1.
        drawBrand(gfx, font, this.intro, reduced);

        // Rail entries have no glyph and icons always have one, so the glyph picks the painter.
        for (Entry e : this.entries) {
            if (e.glyph == null) {
                drawRailEntry(gfx, font, e, mouseX, mouseY, dt);
            } else {
                drawIcon(gfx, font, e, mouseX, mouseY, dt);
            }
        }

        // Tooltips drawn above the whole menu.
        for (Entry e : this.entries) {
            // Tooltips follow the icon fade window (0.5 s plus 0.6 s) and appear once it is past
            // halfway.
            if (e.glyph != null && e.contains(mouseX, mouseY) && fade(this.intro, 0.5f, 0.6f) > 0.5f) {
                Compat.uiTooltip(gfx, font, e.label, mouseX, mouseY);
            }
        }

        // Version line, bottom right; it fades in over 0.9..1.5 s.
        float footA = fade(this.intro, 0.9f, 0.6f);
        // Skips the text while it would still be nearly invisible.
        if (footA > 0.02f) {
            String footer = "Minecraft " + class_155.method_16673().getName() + " \u00b7 Fabric \u00b7 Espectral";
            // Right-aligned by subtracting the text width from the right margin.
            Compat.uiText(gfx, font, Compat.literal(footer), this.width - 8 - font.method_1727(footer),
                    this.height - 14, MenuSkin.withAlpha(0xFF9AA0A8, footA), false);
        }
    }

    /** The rail button: staggered side-slide entrance, accent wash and sliding chevron on hover. */
    private void drawRailEntry(Object gfx, class_327 font, Entry e, int mouseX, int mouseY, float dt) {
        // While any index is focused, only that entry is hot and mouse hover is ignored.
        boolean hot = this.focused >= 0 ? this.focused == e.index : e.contains(mouseX, mouseY);
        // Hover is eased every frame, even before the entry has appeared.
        e.hover = MenuSkin.easeHover(e.hover, hot, dt);

        // Staggered entrance: slide in from the left once per session.
        float appear = MenuSkin.easeOutCubic(fade(this.intro, 0.35f + 0.08f * e.index, 0.5f));
        // Returns before push, so push and pop stay paired; hover has already been eased.
        if (appear <= 0.01f) {
            return;
        }
        // Slides in from 16 px left of the final spot.
        Compat.uiPush(gfx, (1f - appear) * -16f, 0f);
        MenuSkin.paintButton(gfx, e.x, e.y, e.w, e.h, true, e.hover, appear);
        if (appear > 0.03f) {
            // Text goes from off-white to the bright accent as hover rises, with its alpha scaled
            // by the entrance.
            int textColor = MenuSkin.scaleAlpha(SuiteTheme.lerpArgb(0xFFE8E6E1, SuiteTheme.accentBright(), e.hover), appear);
            // Centres 8 px text; a height of 22 gives an offset of 7.
            int ty = e.y + (e.h - 8) / 2;
            // The label nudges right with hover, from x+12 at rest to x+15 at full hover.
            Compat.uiText(gfx, font, e.label, e.x + 12 + Math.round(3f * e.hover), ty, textColor, true);
            // Chevron at the right end slides into place as hover grows.
            if (e.hover * appear > 0.03f) {
                // The chevron starts 3 px to the right at no hover and settles at e.x + e.w - 14
                // at full hover.
                Compat.uiText(gfx, font, Compat.literal("\u203a"), e.x + e.w - 14 + Math.round(3f * (1f - e.hover)), ty,
                        MenuSkin.withAlpha(SuiteTheme.accentBright(), e.hover * appear), false);
            }
        }
        // Pairs with the push above, so later layers are not shifted by the slide.
        Compat.uiPop(gfx);
    }

    /** Icon entries: ghost chrome, dark fill and accent outline on hover. */
    private void drawIcon(Object gfx, class_327 font, Entry e, int mouseX, int mouseY, float dt) {
        // Returns before hover is eased, so hover stays put while the icon is hidden.
        float alpha = fade(this.intro, 0.5f, 0.6f);
        if (alpha <= 0.02f) {
            return;
        }
        // Icons use plain mouse hover; keyboard focus does not affect them.
        e.hover = MenuSkin.easeHover(e.hover, e.contains(mouseX, mouseY), dt);
        // Chrome is skipped until hover is noticeable.
        if (e.hover > 0.02f) {
            // Black backdrop whose alpha grows with hover and with the entrance fade.
            Compat.uiFill(gfx, e.x, e.y, e.x + e.w, e.y + e.h, MenuSkin.argb(0.45f * e.hover * alpha, 0));
            // The accent's own alpha byte is masked off so the computed alpha replaces it.
            Compat.uiOutline(gfx, e.x, e.y, e.w, e.h, MenuSkin.argb(0.50f * e.hover * alpha, SuiteTheme.accent() & 0x00FFFFFF));
        }
        // Glyph colour eases to the accent on hover, scaled by the entrance fade.
        int color = MenuSkin.scaleAlpha(SuiteTheme.lerpArgb(0xFFC9CDD3, SuiteTheme.accentBright(), e.hover), alpha);
        // Vertically centres 8 px text; an 18 px icon gives an offset of 5.
        Compat.uiTextCentered(gfx, font, Compat.literal(e.glyph), e.x + e.w / 2, e.y + (e.h - 8) / 2, color, true);
    }

    /** Rising embers drifting up across the screen. */
    private void drawMotes(Object gfx, float t, float alpha) {
        // Nothing to draw while faded out or before init has set a size.
        if (alpha <= 0.01f || this.width <= 0 || this.height <= 0) {
            return;
        }
        // Motes start 12 px below the bottom and end 12 px above the top: phase 0 gives y =
        // height + 12, phase 1 gives y = -12.
        float span = this.height + 24f;
        for (int i = 0; i < MOTES; i++) {
            // Three independent values per mote from seeds 3i+1 to 3i+3, so no two motes share a
            // seed.
            float r1 = rnd(i * 3 + 1);
            float r2 = rnd(i * 3 + 2);
            float r3 = rnd(i * 3 + 3);
            float speed = 5f + 9f * r2;               // px/s, per mote
            // Time to cross the span; with height 360 the span is 384, so a speed of 5 takes 76.8
            // s and a speed of 14 takes about 27.4 s.
            float life = span / speed;
            // The r3 offset keeps the motes out of step; phase stays in [0,1).
            float phase = ((t + r3 * life) % life) / life;
            float y = this.height + 12f - phase * span;
            // Spread across the width by r1, with a slow sine sway of up to 7 px either side.
            float x = r1 * this.width + 7f * (float) Math.sin(t * (0.35f + 0.4f * r3) + i * 1.3f);
            // Twinkle runs between 0.3 and 1.0.
            float twinkle = 0.65f + 0.35f * (float) Math.sin(t * (1.4f + r1) + i * 1.7f);
            // Sine life curve: fades in and out over the rise.
            float a = alpha * (float) Math.sin(phase * Math.PI) * (0.22f + 0.38f * r3) * twinkle;
            // Faint motes are skipped, which includes every mote near the ends of its rise.
            if (a <= 0.02f) {
                continue;
            }
            // About 18% of motes are 2 px wide; about 70% use the accent colour and the rest white.
            int size = r2 > 0.82f ? 2 : 1;
            Compat.uiFill(gfx, (int) x, (int) y, (int) x + size, (int) y + size,
                    MenuSkin.withAlpha(r1 > 0.3f ? SuiteTheme.accentBright() : MOTE_WHITE, a));
        }
    }

    /** The hero mark block, anchored on the right side of the screen; its logo is the ball's dock. */
    private void drawBrand(Object gfx, class_327 font, float t, boolean reduced) {
        // The brand block fades in between 0.15 s and 1.15 s.
        float a = fade(t, 0.15f, 1.0f);
        if (a <= 0.01f) {
            return;
        }
        // Logo size follows the window height, clamped.
        int logoSize = Math.max(48, Math.min(104, (int) (this.height / 3.6f)));
        int wordH = 9;
        // Sums logo, 12 gap, word, 9 gap, 1 px rule, 7 gap and a 9 px tagline.
        int blockH = logoSize + 12 + wordH + 9 + 1 + 7 + 9;
        // Centre sits 19% of the width (at least 32 px) in from the right; 640 gives cx 519.
        int cx = this.width - Math.max(32, (int) (this.width * 0.19f));
        // Centres the block on 44% of the height, never above y 40.
        int top = Math.max(40, (int) (this.height * 0.44f) - blockH / 2);
        // Centre of the logo square; the wordmark, rule and tagline stack below it.
        int cy = top + logoSize / 2;

        String word = "ESPECTRAL";
        int wpx = font.method_1727(word);
        int accentRgb = SuiteTheme.accent() & 0x00FFFFFF;

        // Wide dark pool behind the whole block; the sprite is twice the pool size in each axis.
        int poolW = (int) (Math.max(wpx, logoSize) * 1.25f);
        int poolH = (int) (blockH * 0.95f);
        int poolCy = top + blockH / 2;
        // Sprite drawn centred on (cx, poolCy), darkening behind the logo and text.
        Compat.uiSprite(gfx, GLOW, cx - poolW, poolCy - poolH, poolW * 2, poolH * 2, MenuSkin.argb(0.62f * a, 0x040507));

        // Logo with its accent halo. It rises in, bobs, drifts with the parallax and the halo pulses;
        // under reduced motion there is no bob and the halo stays steady.
        float rise = (1f - MenuSkin.easeOutCubic(a)) * 10f;
        // 2.2 px bob, about 4.8 s per cycle.
        float bob = reduced ? 0f : 2.2f * (float) Math.sin(t * 1.3089969389957472);
        // Shifts the logo against the cursor, up to 5 px sideways and 3.5 px vertically, plus the
        // bob and the rise.
        Compat.uiPush(gfx, -this.parX * 5f, -this.parY * 3.5f + bob + rise);
        // Pulse runs 0..1; under reduced motion it stays at 0.5, so the halo is steady.
        float pulse = reduced ? 0.5f : 0.5f + 0.5f * (float) Math.sin(t * 1.1423973285781066);
        // The halo ranges over 95%..102% of logoSize.
        int halo = (int) (logoSize * (0.95f + 0.07f * pulse));
        // Halo alpha swings between 0.38 and 0.60 of the block fade.
        Compat.uiSprite(gfx, GLOW, cx - halo, cy - halo, halo * 2, halo * 2, MenuSkin.argb((0.38f + 0.22f * pulse) * a, accentRgb));
        // The logo is the ball's dock: grabbed, it leaves the block and the ball paints it.
        MenuBall ball = MenuBall.get();
        // Published every frame, so the dock follows resizes and layout changes.
        ball.publishDock(this.screen, cx, cy, logoSize / 2f);
        // The logo is painted here only while the ball is docked.
        if (ball.docked()) {
            Compat.uiSprite(gfx, LOGO, cx - logoSize / 2, cy - logoSize / 2, logoSize, logoSize, MenuSkin.argb(a, 0xFFFFFF));
        }
        // Pairs with the push above; the wordmark, rule and tagline below are not moved by bob or
        // parallax.
        Compat.uiPop(gfx);

        // Wordmark with a left-to-right accent gradient, faded in with the block.
        int wy = cy + logoSize / 2 + 12;
        if (a > 0.02f) {
            Compat.uiTextCenteredGradient(gfx, font, Compat.literal(word), cx, wy,
                    MenuSkin.withAlpha(SuiteTheme.accentGradientLeft(), a), MenuSkin.withAlpha(SuiteTheme.accentGradientRight(), a), false);
        }
        // Top of the 1 px rule, 9 px under the wordmark.
        int dy = wy + wordH + 9;

        // Accent rule: faded ends, strong centre.
        int half = Math.max(24, wpx / 3);
        int seg = half / 3;
        Compat.uiFill(gfx, cx - half, dy, cx - half + seg, dy + 1, MenuSkin.argb(0.18f * a, accentRgb));
        Compat.uiFill(gfx, cx - half + seg, dy, cx + half - seg, dy + 1, MenuSkin.argb(0.55f * a, accentRgb));
        Compat.uiFill(gfx, cx + half - seg, dy, cx + half, dy + 1, MenuSkin.argb(0.18f * a, accentRgb));

        // The tagline comes in later than the block, between 0.7 s and 1.5 s.
        float tagA = fade(t, 0.7f, 0.8f);
        if (tagA > 0.02f) {
            String tag = Compat.translatable("espectral.menu.tagline").getString();
            int tw = font.method_1727(tag);
            // Pulls the centre left so the tagline ends at least 8 px from the edge.
            int tcx = Math.min(cx, this.width - 8 - tw / 2);
            Compat.uiTextCentered(gfx, font, Compat.literal(tag), tcx, dy + 7, MenuSkin.withAlpha(0xFFD8D2C4, tagA), true);
        }
    }

    /** Normalised staged window: 0 until {@code start}, 1 after {@code start + dur}. */
    private static float fade(float t, float start, float dur) {
        // Needs dur > 0. For example, fade(1.0, 0.9, 0.6) = 0.1 / 0.6, about 0.17.
        return MenuSkin.clamp01((t - start) / dur);
    }

    /** Stateless unit-interval noise from an integer seed (motes never flicker by frame). */
    private static float rnd(int n) {
        // Mixes the seed with wrapping multiplies and xor-shifts, so the same seed always gives
        // the same value.
        n = n * 0x9E3779B1;
        n ^= n >>> 15;
        n *= 0x85EBCA77;
        n ^= n >>> 13;
        // Keeps the low 24 bits and divides by 2^24, so the result lies in [0, 1).
        return (n & 0x00FFFFFF) / 16777216f;
    }
}
