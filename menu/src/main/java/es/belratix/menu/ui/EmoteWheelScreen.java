/*
 * Shows a radial wheel of the emote ids in EmoteEngine.EMOTES around the screen centre, one petal
 * per id with slot 0 at the top. pick maps a cursor point to an id by its distance from the centre
 * and its clockwise angle from up. paint uses the same mapping to highlight the hovered petal, and
 * a left click uses it to start that emote. Clicking and pressing the emote key both close through
 * method_25419, which reports the close to the engine. paint centres on the width and height it is
 * given, while pick uses the screen's own size fields, so the highlight matches clicks only when
 * paint gets those same values.
 */
package es.belratix.menu.ui;

import es.belratix.menu.Compat;
import es.belratix.menu.EmoteEngine;
import es.belratix.menu.EspectralClient;

import net.minecraft.class_327;

/**
 * Carved radial emote wheel.
 */
public class EmoteWheelScreen extends BaseSuiteScreen {

    private static final int RADIUS = 72;
    private static final int HUB_R = 14;
    private static final int PETAL_W = 72;
    private static final int PETAL_H = 16;

    public EmoteWheelScreen() {
        super(Compat.translatable("espectral.emotes.wheel.title"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Any left click closes the wheel, even one in the hub or outside the petals, where no
        // emote starts.
        if (button == 0) {
            String pick = pick(mouseX, mouseY);
            if (pick != null) EmoteEngine.getInstance().start(pick);
            method_25419();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Pressing the emote key again closes the wheel.
        if (EspectralClient.EMOTE_KEY != null && EspectralClient.EMOTE_KEY.method_1417(keyCode, scanCode)) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Tells the emote engine that the wheel was closed, then closes the screen.
     */
    @Override
    public void method_25419() {
        // Reported before the screen closes, so the engine hears about every close, whether from a
        // click, the key or the default close path.
        EmoteEngine.getInstance().noteWheelClosed();
        super.method_25419();
    }

    /** The emote id under the cursor, or null if inside the hub or beyond the petals. */
    public String pick(double mouseX, double mouseY) {
        double dx = mouseX - this.field_22789 / 2.0;
        double dy = mouseY - this.field_22790 / 2.0;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Only the ring from 14 to 80 pixels from the centre (RADIUS plus half a petal height)
        // selects an emote.
        if (dist < HUB_R || dist > RADIUS + PETAL_H / 2.0) return null;
        // angle measured clockwise from "up" (slot 0).
        double angle = Math.atan2(dx, -dy);
        if (angle < 0.0) angle += 2.0 * Math.PI;
        // Adding 0.5 rounds to the nearest slot, so each petal owns an arc centred on it. With
        // eight ids, 30° gives 0.67 + 0.5, which is slot 1, and 350° gives 8.28, which the modulo
        // wraps back to slot 0.
        int idx = (int) (angle / (2.0 * Math.PI) * EmoteEngine.EMOTES.length + 0.5) % EmoteEngine.EMOTES.length;
        return EmoteEngine.EMOTES[idx];
    }

    public void paint(Object gfx, int width, int height, int mouseX, int mouseY, class_327 font) {
        int cx = width / 2;
        int cy = height / 2;
        Compat.uiFill(gfx, 0, 0, width, height, 0xC0080A0C);

        String hovered = pick(mouseX, mouseY);
        String[] ids = EmoteEngine.EMOTES;
        int n = ids.length;
        // Carved petals around a carved hub.
        for (int i = 0; i < n; i++) {
            // Same clockwise angle from "up" as pick().
            double theta = i * (2.0 * Math.PI / n);
            int px = cx + (int) (RADIUS * Math.sin(theta));
            // Subtracting the cosine puts theta 0 above the centre, which matches pick.
            int py = cy - (int) (RADIUS * Math.cos(theta));
            boolean hot = ids[i].equals(hovered);
            Compat.uiFill(gfx, px - PETAL_W / 2, py - PETAL_H / 2,
                    px + PETAL_W / 2, py + PETAL_H / 2, hot ? 0x9C20242C : 0x8C181B21);
            Compat.uiOutline(gfx, px - PETAL_W / 2, py - PETAL_H / 2, PETAL_W, PETAL_H,
                    hot ? SuiteTheme.accentBright() : SuiteTheme.accentHairline());
            // A radial divider from the hub to each petal.
            drawLine(gfx, cx + (int) (HUB_R * Math.sin(theta)), cy - (int) (HUB_R * Math.cos(theta)),
                    cx + (int) ((RADIUS - PETAL_H / 2.0) * Math.sin(theta)), cy - (int) ((RADIUS - PETAL_H / 2.0) * Math.cos(theta)),
                    SuiteTheme.accentHairline());
            Compat.uiTextCentered(gfx, font, Compat.translatable("espectral.emote." + ids[i]), px, py - 4,
                    hot ? SuiteTheme.accentBright() : 0xFFE8E6E1, false);
        }

        // The carved hub.
        Compat.uiFill(gfx, cx - HUB_R, cy - HUB_R, cx + HUB_R, cy + HUB_R, 0xF0121418);
        Compat.uiOutline(gfx, cx - HUB_R, cy - HUB_R, HUB_R * 2, HUB_R * 2, SuiteTheme.panelEdge());

        // The title sits above the top petal, at cy minus 102 (72 + 16 + 14).
        Compat.uiTextCenteredGradient(gfx, font, this.field_22785, cx, cy - RADIUS - PETAL_H - 14,
                SuiteTheme.accentGradientLeft(), SuiteTheme.accentGradientRight(), false);
        Compat.uiTextCentered(gfx, font, Compat.translatable("espectral.emotes.wheel.hint"), cx,
                cy + RADIUS + PETAL_H + 6, 0xFF9AA0A8, false);
    }

    private static void drawLine(Object gfx, int x0, int y0, int x1, int y1, int argb) {
        // Stepping along the longer axis leaves no gaps between pixels, and Math.max(1, steps)
        // keeps a zero-length line from dividing by zero, so it draws a single pixel.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= steps; i++) {
            int x = x0 + (x1 - x0) * i / Math.max(1, steps);
            int y = y0 + (y1 - y0) * i / Math.max(1, steps);
            Compat.uiFill(gfx, x, y, x + 1, y + 1, argb);
        }
    }
}
