/*
 * Wraps the game's API so the rest of the mod calls plain static methods instead of the game's own
 * members. It covers text building, widgets and screens, drawing, the HUD layer, chat heads, the
 * voxel skin models, and a few helpers for the server list, chat and files. Drawing helpers take
 * any graphics object and pass it through g() or pose(), which pick the graphics or pose stack to
 * use. Each drawing helper returns without drawing when it has nothing to draw with. No state is
 * kept here; values come from the client and from ClientConfig, HudEngine, SkinModelCache and the
 * media and agent classes.
 */
package es.belratix.menu;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import es.belratix.menu.agent.AgentHud;
import es.belratix.menu.cosmetics.render.ItemModels;
import es.belratix.menu.cosmetics.render.WearerSims;
import es.belratix.menu.media.MediaToast;
import es.belratix.menu.ui.SuiteTheme;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_4235;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_634;
import net.minecraft.class_642;
import net.minecraft.class_8685;

/**
 * The one place that speaks the game's API for the rest of the mod: text components, widgets and
 * screens, drawing on an untyped graphics object, and the few game, server and render members the
 * mod needs. Drawing members take the graphics as {@code Object}: the GUI graphics ({@code class_332})
 * or an older-style pose stack ({@code class_4587}), which draws into the frame being rendered.
 */
public final class Compat {

    private Compat() {}

    // ---- text ------------------------------------------------------------------------------

    /** A translated text; arguments may be numbers, strings or texts. */
    public static class_2561 translatable(String key, Object... args) {
        // With no arguments the plain key form is used; with any, they are passed on to the form
        // that fills them into the translation.
        return args.length == 0 ? class_2561.method_43471(key) : class_2561.method_43469(key, args);
    }

    public static class_2561 tr(String key) {
        return class_2561.method_43471(key);
    }

    public static class_2561 literal(String text) {
        return class_2561.method_43470(text);
    }

    public static class_2561 text(String text) {
        // Same call as literal.
        return class_2561.method_43470(text);
    }

    public static class_2561 empty() {
        return class_2561.method_43473();
    }

    /** A copy of {@code a} followed by {@code b}. */
    public static class_2561 append(class_2561 a, class_2561 b) {
        return a.method_27661().method_10852(b);
    }

    /** A copy of the text in the formatting. */
    public static class_2561 styled(class_2561 text, class_124 formatting) {
        return text.method_27661().method_27692(formatting);
    }

    /** The suite's "Client" label. */
    public static class_2561 suiteLabel(String key) {
        return translatable(key);
    }

    /** The badge glyph before a name: a star for supporters, the atom otherwise. */
    public static class_2561 badgePrefix(boolean supporter) {
        return literal(supporter ? "\u2605 " : "\u269B ");
    }

    /** The current language code, such as "en_us". */
    public static String languageCode() {
        return languageCode(class_310.method_1551());
    }

    public static String languageCode(class_310 client) {
        // Falls back to "en_us" when there is no client.
        return client == null ? "en_us" : client.field_1690.field_1883;
    }

    /** The longest start of the text that fits in the width. */
    public static String substrByWidth(class_327 font, String text, int maxWidth) {
        return font.method_27523(text, maxWidth);
    }

    public static int textWidth(class_327 font, class_2561 text) {
        return font.method_27525(text);
    }

    public static class_2960 id(String namespace, String path) {
        return class_2960.method_60655(namespace, path);
    }

    // ---- widgets and screens ------------------------------------------------------------------

    public static class_4185 button(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
        // The builder is given the label and callback, then the position and size, and builds the
        // button.
        return class_4185.method_46430(label, onPress).method_46434(x, y, w, h).method_46431();
    }

    public static void setButtonLabel(class_339 widget, class_2561 label) {
        widget.method_25355(label);
    }

    public static class_342 editBox(class_327 font, int x, int y, int w, int h, class_2561 narration) {
        return new class_342(font, x, y, w, h, narration);
    }

    /** A slider over 0..1 whose label follows the value and which reports every change. */
    public static class_357 slider(int x, int y, int w, int h, double value, DoubleFunction<class_2561> label,
            DoubleConsumer onChange) {
        // The label is computed once from the starting value for the constructor, then again from
        // field_22753 on each override below, so the label and the callback always see the same
        // value.
        return new class_357(x, y, w, h, label.apply(value), value) {
            @Override
            protected void method_25346() {
                method_25355(label.apply(field_22753));
            }

            @Override
            protected void method_25344() {
                onChange.accept(field_22753);
            }
        };
    }

    public static class_437 getScreen(class_310 client) {
        return client == null ? null : client.field_1755;
    }

    /** Opens the screen; null closes the current one. */
    public static void open(class_310 client, class_437 screen) {
        client.method_1507(screen);
    }

    public static int widgetHeight(class_339 widget) {
        return widget.method_25364();
    }

    public static String widgetLabel(class_339 widget) {
        class_2561 message = widget.method_25369();
        // A widget with no message gives an empty string, never null.
        return message == null ? "" : message.getString();
    }

    /** Whether the HUD is hidden (F1). */
    public static boolean hudHidden(class_310 client) {
        return client.field_1690.field_1842;
    }

    public static void setHudHidden(class_310 client, boolean hidden) {
        client.field_1690.field_1842 = hidden;
    }

    // ---- drawing ---------------------------------------------------------------------------

    /** The GUI graphics to draw with: the one given, or the frame's for an older-style pose stack. */
    private static class_332 g(Object gfx) {
        // Anything that is not class_332, including a pose stack or null, falls back to
        // class_332.current(), which may itself be null; every helper checks for that.
        return gfx instanceof class_332 g ? g : class_332.current();
    }

    private static class_4587 pose(Object gfx) {
        if (gfx instanceof class_4587 m) return m;
        class_332 g = g(gfx);
        // With no graphics at all, a fresh pose stack is returned, so pose calls then do nothing
        // to what is drawn.
        return g == null ? new class_4587() : g.method_51448();
    }

    public static void uiFill(Object gfx, int x0, int y0, int x1, int y1, int argb) {
        class_332 g = g(gfx);
        // Skips fully transparent colours (alpha byte 0) and empty or inverted boxes: a fill from
        // x 5 to x 5 has no width and draws nothing.
        if (g == null || (argb >>> 24) == 0 || x1 <= x0 || y1 <= y0) return;
        g.method_25294(x0, y0, x1, y1, argb);
    }

    public static void uiFillGradient(Object gfx, int x0, int y0, int x1, int y1, int top, int bottom) {
        class_332 g = g(gfx);
        // Skipped only when both ends are fully transparent: OR-ing the colours before the shift
        // tests both alpha bytes at once.
        if (g == null || x1 <= x0 || y1 <= y0 || ((top | bottom) >>> 24) == 0) return;
        g.method_25296(x0, y0, x1, y1, top, bottom);
    }

    /** A 1-pixel frame inside the box; the corners are painted once. */
    public static void uiOutline(Object gfx, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) return;
        // The top row spans the full width, and the bottom row is drawn only when h > 1, so a
        // one-high box is not painted twice.
        uiFill(gfx, x, y, x + w, y + 1, argb);
        if (h > 1) uiFill(gfx, x, y + h - 1, x + w, y + h, argb);
        // The side columns run between the top and bottom rows: for a 3 by 3 box at (0, 0), each
        // side covers only y = 1.
        uiFill(gfx, x, y + 1, x + 1, y + h - 1, argb);
        if (w > 1) uiFill(gfx, x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    public static void uiText(Object gfx, class_327 font, class_2561 text, int x, int y, int argb, boolean shadow) {
        class_332 g = g(gfx);
        if (g != null && font != null && text != null) g.method_51439(font, text, x, y, argb, shadow);
    }

    public static void uiTextCentered(Object gfx, class_327 font, class_2561 text, int cx, int y, int argb, boolean shadow) {
        if (font == null || text == null) return;
        // Centred by half the text width, rounded down: a 9-pixel text at cx 100 starts at x 96.
        uiText(gfx, font, text, cx - font.method_27525(text) / 2, y, argb, shadow);
    }

    /** Centred text coloured character by character from the left colour to the right one. */
    public static void uiTextCenteredGradient(Object gfx, class_327 font, class_2561 text, int cx, int y, int left,
            int right, boolean shadow) {
        class_332 g = g(gfx);
        if (g == null || font == null || text == null) return;
        String s = text.getString();
        // Counts code points, not chars, so a character outside the basic plane takes one colour
        // step, not two.
        int n = s.codePointCount(0, s.length());
        // Centred on the width of the whole plain string; each code point then starts at the x
        // returned by drawing the previous one.
        int x = cx - font.method_1727(s) / 2;
        int i = 0;
        for (int off = 0; off < s.length(); i++) {
            int cp = s.codePointAt(off);
            String ch = new String(Character.toChars(cp));
            // The fraction runs from 0 on the first code point to 1 on the last: with 5 code
            // points the steps are 0, 0.25, 0.5, 0.75 and 1, and a single one gets the left
            // colour.
            x = g.method_51433(font, ch, x, y, SuiteTheme.lerpArgb(left, right, n <= 1 ? 0f : i / (float) (n - 1)), shadow);
            off += Character.charCount(cp);
        }
    }

    /** A tooltip at the mouse; a "\n" in the text starts a new line. */
    public static void uiTooltip(Object gfx, class_327 font, class_2561 text, int mx, int my) {
        class_332 g = g(gfx);
        // Split with no width limit (Integer.MAX_VALUE), so new lines come only from breaks in the
        // text itself.
        if (g != null && font != null && text != null) g.method_51447(font, font.method_1728(text, Integer.MAX_VALUE), mx, my);
    }

    /** A GUI sprite tinted with the colour. */
    public static void uiSprite(Object gfx, class_2960 sprite, int x, int y, int w, int h, int argb) {
        class_332 g = g(gfx);
        // A fully transparent tint or a missing sprite draws nothing.
        if (g != null && sprite != null && (argb >>> 24) != 0) {
            g.method_52707(RenderPipeline.GUI_TEXTURED, sprite, x, y, w, h, argb);
        }
    }

    /** A textured quad with normalised texture coordinates. */
    public static void uiBlitUv(Object gfx, class_2960 texture, int x, int y, int w, int h, float u0, float v0,
            float u1, float v1) {
        class_332 g = g(gfx);
        if (g != null && texture != null) g.method_25302(texture, x, y, w, h, u0, v0, u1, v1);
    }

    public static void uiScissor(Object gfx, int x0, int y0, int x1, int y1) {
        class_332 g = g(gfx);
        if (g != null) g.method_44379(x0, y0, x1, y1);
    }

    public static void uiScissorEnd(Object gfx) {
        class_332 g = g(gfx);
        if (g != null) g.method_44380();
    }

    /** What comes next is drawn above what was drawn before. */
    public static void uiNextLayer(Object gfx) {
        pose(gfx).method_22904(0.0, 0.0, 200.0);
    }

    /** Pushes the pose and moves it to (x, y). */
    public static void uiPush(Object gfx, float x, float y) {
        // Each uiPush needs a matching uiPop on the same graphics object, so the pose stack ends
        // where it started.
        class_4587 m = pose(gfx);
        m.method_22903();
        m.method_46416(x, y, 0f);
    }

    public static void uiRotate(Object gfx, float radians) {
        // Turns around the origin set by the last uiPush, so a rotation after uiPush(gfx, x, y)
        // pivots about (x, y).
        pose(gfx).rotateZ(radians);
    }

    public static void uiPop(Object gfx) {
        pose(gfx).method_22909();
    }

    // ---- HUD, chat heads and skin layers --------------------------------------------------------

    /**
     * The mod's HUD layer, drawn after the game's HUD: the HUD blocks and the media card at their layout
     * places in the HUD theme, then the agent's pause banner and, with the media player on, the track toast.
     */
    public static void drawHudOverlays(Object gfx, class_310 client) {
        if (client == null) return;
        int w = client.method_22683().method_4486();
        int h = client.method_22683().method_4502();
        // The HUD engine is given the scaled window size read above.
        HudEngine.getInstance().draw(gfx, client, w, h);
        // With a screen open the screen's own hook draws the banner, over the screen.
        if (client.field_1755 == null) AgentHud.render(gfx, client.field_1772);
        // isFeatureEnabled also checks the master switch, so with the suite off no toast is drawn.
        if (ClientConfig.getInstance().isFeatureEnabled("mediaplayer")) MediaToast.render(gfx, client);
    }

    /** Paints a HUD row's icon with its top-left corner at (x, y). */
    public static void drawIcon(Object gfx, class_310 client, HudIcon icon, int x, int y) {
        if (icon == null) return;
        switch (icon.kind()) {
            // Each special heart type has its own sprite, and any other type uses the plain full
            // heart; drawn 9 by 9 with a white, so untinted, colour.
            case HEART -> uiSprite(gfx, id("minecraft", "hud/heart/" + switch (icon.heart()) {
                case POISONED -> "poisoned_full";
                case WITHERED -> "withered_full";
                case ABSORBING -> "absorbing_full";
                default -> "full";
            }), x, y, 9, 9, 0xFFFFFFFF);
            case ITEM -> {
                class_332 g = g(gfx);
                if (g != null && icon.stack() != null) g.method_51427(icon.stack(), x, y);
            }
            case EFFECT -> {
                // "effect.minecraft.speed" is drawn from the sprite minecraft:mob_effect/speed.
                String[] key = icon.effect() == null ? new String[0] : icon.effect().method_5567().split("\\.", 3);
                // A key with fewer than two dots gives fewer than three parts and draws nothing;
                // the limit of 3 keeps any further dots inside the path.
                if (key.length == 3) uiSprite(gfx, id(key[1], "mob_effect/" + key[2]), x, y, 18, 18, 0xFFFFFFFF);
            }
        }
    }

    /** An 8-pixel face (with its hat layer) from a skin texture, for a chat line that fades with the alpha. */
    public static void drawChatHead(class_4587 pose, class_2960 skin, int x, int y, float alpha) {
        if (skin != null && alpha > 0f) drawFace(pose, skin, x, y, 8);
    }

    /** A face of the size (with its hat layer) from a player's skin textures. */
    public static void drawChatHead(class_332 gfx, class_8685 skin, int x, int y, int size) {
        if (skin != null) drawFace(gfx, skin.comp_1626(), x, y, size);
    }

    private static void drawFace(Object gfx, class_2960 skin, int x, int y, int size) {
        // Skin coordinates over a 64-pixel texture: the face spans (8, 8) to (16, 16) and the hat
        // layer (40, 8) to (48, 16), each divided by 64.
        uiBlitUv(gfx, skin, x, y, size, size, 8 / 64f, 8 / 64f, 16 / 64f, 16 / 64f);
        // The hat is drawn second so it lies over the face.
        uiBlitUv(gfx, skin, x, y, size, size, 40 / 64f, 8 / 64f, 48 / 64f, 16 / 64f);
    }

    /** The voxel player model for first-person hands with this skin, or null for the vanilla one. */
    public static class_591<?> voxelForHand(class_2960 skin, boolean slim) {
        // With the skin3d feature off this returns null at once and the cache is never touched.
        if (!ClientConfig.getInstance().isFeatureEnabled("skin3d")) return null;
        SkinModelCache.VoxelSet voxels = SkinModelCache.getOrBuild(class_310.method_1551(), skin, slim);
        // Null also when the cache gives no voxel set for this skin.
        return voxels == null ? null : voxels.model;
    }

    /**
     * The voxel player model for a player's render state, or null for the vanilla one. One model per
     * skin serves the body and the hands alike, so the hand flag does not change it.
     */
    public static class_591<?> voxelForState(class_10055 state, boolean hand) {
        // A null state, or one with field_53461 set, keeps the vanilla model.
        if (state == null || state.field_53461) return null;
        return voxelForHand(state.skin, state.slim);
    }

    // ---- agent capture and recording ----------------------------------------------------------

    /** Whether the game can render at a size apart from its window's (Minecraft 26.2 and newer): not this one. */
    public static boolean supportsSizedCapture() {
        // Callers must check this before setRenderSize, which always throws here.
        return false;
    }

    /** Sets the size the game renders at, and its GUI scale (0: auto); only where {@link #supportsSizedCapture()}. */
    public static void setRenderSize(class_310 client, int width, int height, int guiScale) {
        throw new UnsupportedOperationException("rendering at a custom size needs Minecraft 26.2 or newer");
    }

    /** The main framebuffer. */
    public static class_276 mainRenderTarget(class_310 client) {
        return client.method_1522();
    }

    // ---- cosmetics and media ------------------------------------------------------------------

    /**
     * Submits a cosmetic part to the frame's render queue. The part's bones are shared by every wearer,
     * so they are posed for the state's wearer right before the part is handed on.
     */
    public static void submitModel(class_11659 queue, ItemModels.Part part, class_10055 state, class_4587 pose,
            class_1921 layer, int light, int overlay, int outlineColor) {
        // Must run before the submit: the bones are shared, so skipping it would submit whatever
        // pose the last wearer left on them.
        part.setupAnim(WearerSims.playerOf(state));
        queue.submitModelPart(part.root(), pose, layer, light, overlay, outlineColor);
    }

    /** Asks the channel for a streaming source; the handle, or null when none could be had, goes to the callback. */
    public static void createStreamingHandle(class_4235 channels, Consumer<class_4235.class_4236> onCreated) {
        // A failed future hands null to the callback, so the callback must accept null as well as
        // a handle.
        channels.method_19723(true).whenComplete((handle, failure) -> onCreated.accept(failure == null ? handle : null));
    }

    // ---- game, server and render ----------------------------------------------------------------

    /** Writes the server row's status line. */
    public static void setServerMotd(class_642 server, class_2561 motd) {
        server.field_3757 = motd;
    }

    /** Makes the server list ping the entry again. */
    public static void resetServerPing(class_642 server) {
        server.field_3754 = false;
        server.field_3758 = -1L;
        server.method_55824(class_642.class_9083.field_47879);
    }

    /** The width of the version text a row shows for an incompatible server. */
    public static int serverVersionWidth(class_327 font, class_642 server) {
        return font.method_27525(server.field_3760);
    }

    /** The width of the player count a row shows. */
    public static int serverStatusWidth(class_327 font, class_642 server) {
        return font.method_27525(server.field_3753);
    }

    public static boolean isOnGround(class_1657 player) {
        return player.method_24828();
    }

    /** The singleplayer world's name, or null when no integrated server runs. */
    public static String singleplayerWorldName(class_310 client) {
        // The returned name is the integrated server object's string form.
        return client.method_1576() == null ? null : String.valueOf(client.method_1576());
    }

    /** Sends a chat line, or a command when it starts with "/". */
    public static void sendChat(class_310 client, String text) {
        class_634 handler = client.method_1562();
        if (handler == null) return;
        // A leading "/" is stripped and the rest is sent as a command; any other text goes as a
        // chat line, and with no handler nothing is sent.
        if (text.startsWith("/")) handler.method_45730(text.substring(1));
        else handler.method_45729(text);
    }

    /** Opens a folder in the system's file manager. */
    public static void openPath(Path path) throws IOException {
        // The OS name is lower-cased: one containing "win" opens explorer, one containing "mac"
        // uses open, and any other uses xdg-open.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String target = path.toAbsolutePath().toString();
        ProcessBuilder pb = os.contains("win") ? new ProcessBuilder("explorer", target)
                : os.contains("mac") ? new ProcessBuilder("open", target)
                : new ProcessBuilder("xdg-open", target);
        // The process is started and not waited on; only a failure to start reaches the caller, as
        // the IOException.
        pb.start();
    }
}
