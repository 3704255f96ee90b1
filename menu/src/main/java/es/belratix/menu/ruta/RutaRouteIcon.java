package es.belratix.menu.ruta;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.Compat;
import es.belratix.menu.mixin.SelectionListAccess;

import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3417;
import net.minecraft.class_4267;
import net.minecraft.class_642;

/**
 * Per-server Ruta toggle drawn as a small button column to the right of the
 * rows of the multiplayer server list.
 */
public final class RutaRouteIcon {

    /**
     * Button square in pixels; the glyph fits inside with INSET on each side, 4 + 12 + 4 = 20.
     */
    private static final int SIZE = 20;
    private static final int COLUMN_OFFSET = 18;
    private static final int INSET = 4;
    private static final int GLYPH = 12;

    /**
     * ARGB colours; hovering raises the fill alpha from 0xAA to 0xCC.
     */
    private static final int FILL = 0xAA000000;
    private static final int FILL_HOVER = 0xCC000000;
    private static final int EDGE = 0xFF6A6A72;
    private static final int EDGE_HOVER = 0xFFB0B0B8;
    private static final int ON = 0xFFFFC24B;
    private static final int OFF = 0xFF8A8A92;
    private static final int BLOCKED = 0xFFFF5555;

    private RutaRouteIcon() {}

    // ======================== rendering ========================

    /**
     * Paints the column and the hover tooltip.
     */
    public static void paintColumn(Object gfx, class_327 font, class_4267 list, int mouseX, int mouseY) {
        if (gfx == null || font == null || list == null) return;
        if (!columnFits(list)) return;
        // The cast relies on SelectionListAccess being mixed into class_4267.
        SelectionListAccess acc = (SelectionListAccess) list;
        final boolean available = Ruta.isAvailable();
        final int hovered = buttonIndexAt(list, mouseX, mouseY);
        final int x = colX(list);
        final int viewTop = acc.espectral$y0();
        final int viewBot = acc.espectral$y1();
        class_2561 tip = null;

        // Clips to the list viewport so part-scrolled buttons are cut at its edges; it must be
        // paired with uiScissorEnd before the tooltip is drawn.
        Compat.uiScissor(gfx, acc.espectral$x0(), viewTop, acc.espectral$x1(), viewBot);
        int count = list.method_25396().size();
        for (int i = 0; i < count; i++) {
            int y = buttonY(acc, i);
            // Buttons wholly outside the viewport are skipped; partly visible ones are drawn and
            // clipped.
            if (y + SIZE <= viewTop || y >= viewBot) continue;
            class_642 data = onlineData(list.method_25396().get(i));
            String key = data == null ? null : Ruta.key(data.field_3761);
            if (key == null || !Ruta.isEligible(key)) continue;
            boolean routed = ClientConfig.getInstance().isRutaRouted(key);
            // An unrouted server gets no button while Ruta is unavailable, but a routed one still
            // shows as blocked so it can be switched off.
            if (!routed && !available) continue;
            boolean hover = i == hovered;
            paintButton(gfx, x, y, routed, available, hover);
            // The tooltip is only kept here and drawn after the scissor ends, so it is never
            // clipped by the list.
            if (hover) tip = tooltip(routed, available);
        }
        Compat.uiScissorEnd(gfx);

        if (tip != null) {
            Compat.uiTooltip(gfx, font, tip, mouseX, mouseY);
        }
    }

    // ======================== interaction ========================

    /**
     * Toggles the hovered button, if any. Events are consumed only on a
     * button -- the rest of the row keeps its connect behaviour.
     */
    public static boolean clickColumn(class_4267 list, double mouseX, double mouseY, int button) {
        if (list == null) return false;
        // Only buttons 0 and 1 toggle; other buttons fall through to the row.
        if (button != 0 && button != 1) return false;
        int i = buttonIndexAt(list, mouseX, mouseY);
        if (i < 0) return false;
        class_642 data = onlineData(list.method_25396().get(i));
        String key = data == null ? null : Ruta.key(data.field_3761);
        // Same filters as painting, so a hidden button never takes a click.
        if (key == null || !Ruta.isEligible(key)) return false;
        boolean routed = ClientConfig.getInstance().isRutaRouted(key);
        if (!routed && !Ruta.isAvailable()) return false; // an unrouted server can't be routed while Ruta is unavailable
        Ruta.setRouted(data.field_3761, !routed);
        Ruta.clearFailure(data.field_3761);
        // The row's ping state is reset after the route changes.
        Compat.resetServerPing(data);
        class_310.method_1551().method_1483().method_4873(
                class_1109.method_4758(class_3417.field_15015, 1.0F));
        return true;
    }

    /**
     * Left edge of the column: a fixed offset past the right edge of the row content.
     */
    private static int colX(class_4267 list) {
        SelectionListAccess acc = (SelectionListAccess) list;
        // Example: row left 100 and method_25322() 220 put the column at 100 + 220 + 18 = 338.
        return acc.espectral$getRowLeft() + list.method_25322() + COLUMN_OFFSET;
    }

    /**
     * Whether a whole button fits inside the list's right edge.
     */
    private static boolean columnFits(class_4267 list) {
        SelectionListAccess acc = (SelectionListAccess) list;
        // If the list is too narrow, the whole column is neither painted nor clickable.
        return colX(list) + SIZE <= acc.espectral$x1();
    }

    private static int buttonY(SelectionListAccess acc, int i) {
        // Centres the button on its row: top 40 and bottom 76 give 58 - 10 = 48.
        return (acc.espectral$getRowTop(i) + acc.espectral$getRowBottom(i)) / 2 - SIZE / 2;
    }

    /**
     * The index of the button under the point, or -1. Column and vertical bounds
     * are filtered here; the per-row eligibility is the caller's.
     */
    private static int buttonIndexAt(class_4267 list, double mouseX, double mouseY) {
        if (!columnFits(list)) return -1;
        SelectionListAccess acc = (SelectionListAccess) list;
        int x = colX(list);
        // Half-open range, x <= mouseX < x + SIZE.
        if (mouseX < x || mouseX >= x + SIZE) return -1;
        int viewTop = acc.espectral$y0();
        int viewBot = acc.espectral$y1();
        // Points outside the viewport hit nothing, even though scrolled-out rows still have
        // positions.
        if (mouseY < viewTop || mouseY >= viewBot) return -1;
        int count = list.method_25396().size();
        for (int i = 0; i < count; i++) {
            int y = buttonY(acc, i);
            // Rows are scanned in order and the first whose button spans mouseY wins.
            if (mouseY >= y && mouseY < y + SIZE) return i;
        }
        return -1;
    }

    private static class_642 onlineData(Object entry) {
        // Other entry types yield null and so never get a button.
        if (entry instanceof class_4267.class_4270 online) {
            return online.method_20133();
        }
        return null;
    }

    private static void paintButton(Object gfx, int x, int y, boolean routed, boolean available, boolean hover) {
        // Routed and available gives ON, routed but unavailable gives BLOCKED, and unrouted gives
        // OFF.
        int accent = routed ? (available ? ON : BLOCKED) : OFF;
        Compat.uiFill(gfx, x, y, x + SIZE, y + SIZE, hover ? FILL_HOVER : FILL);
        // A routed button keeps its accent outline regardless of hover.
        Compat.uiOutline(gfx, x, y, SIZE, SIZE, routed ? accent : (hover ? EDGE_HOVER : EDGE));
        // Route glyph: a stepped path from a dot at the lower left to a dot at the upper right.
        int gx = x + INSET;
        int gy = y + INSET;
        // Coordinates lie in a 12x12 box starting at gx, gy: a 3x3 dot at the lower left, then
        // bars up to a 3x3 dot at the upper right.
        Compat.uiFill(gfx, gx, gy + GLYPH - 3, gx + 3, gy + GLYPH, accent);
        Compat.uiFill(gfx, gx + 3, gy + GLYPH - 2, gx + 6, gy + GLYPH - 1, accent);
        Compat.uiFill(gfx, gx + 5, gy + 1, gx + 6, gy + GLYPH - 1, accent);
        Compat.uiFill(gfx, gx + 6, gy + 1, gx + GLYPH - 3, gy + 2, accent);
        Compat.uiFill(gfx, gx + GLYPH - 3, gy, gx + GLYPH, gy + 3, accent);
    }

    private static class_2561 tooltip(boolean routed, boolean available) {
        // Picks the state the same way paintButton picks its accent.
        String state = routed ? (available ? "on" : "blocked") : "off";
        class_2561 line1 = Compat.translatable("espectral.ruta.tooltip." + state);
        class_2561 line2 = Compat.styled(Compat.translatable("espectral.ruta.tooltip.note"), class_124.field_1063);
        return Compat.append(Compat.append(line1, Compat.literal("\n")), line2);
    }
}
