package es.belratix.menu.ruta;

import es.belratix.menu.Lang;
import es.belratix.menu.mixin.feature.GuiMultiplayerRutaAccessor;
import es.belratix.menu.serverlist.RowExtras;
import es.belratix.menu.ui.Gfx;
import es.belratix.menu.ui.SuiteTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.util.ResourceLocation;

/**
 * The route toggle column on multiplayer rows.
 *
 * Drawn from filled rectangles in the suite's accent colour. A failed route gets
 * a red frame, a red glyph and a red corner mark.
 */
public final class RutaIcon {

    /** Side of the square button, in pixels. */
    public static final int SIZE = 20;

    /** Horizontal offset of the button from the row's right edge. */
    private static final int COLUMN_GAP = 22;

    /** Vertical offset of the button within the row. */
    private static final int BAND_INSET = 6;

    private RutaIcon() {
    }

    /**
     * Renders the toggle on one row.
     *
     * @return the tooltip when the pointer is over the button, else null.
     */
    public static String paintColumn(ServerData server, int rowX, int rowY, int listWidth, int mouseX, int mouseY) {
        if (!offersButton(server)) return null;
        String address = server.field_78845_b;
        int x = columnX(rowX, listWidth);
        int y = buttonY(rowY);
        boolean routed = Ruta.isRouted(address);
        // A failure is only shown while the address is routed.
        boolean failed = routed && Ruta.recentFailure(address) != null;

        int accent = SuiteTheme.accent();
        // Colours are ARGB: a red frame on failure, the accent when routed, grey otherwise.
        int frame = failed ? 0xFFE5484D : (routed ? accent : 0xFF6B7280);
        int face = routed ? 0xC0181B21 : 0xA014171C;
        int ink = failed ? 0xFFFF8A92 : (routed ? accent : 0xFF9AA0A8);

        // The frame is the outer pixel ring, and the face fills the 18x18 square inside it.
        Gfx.fill(x, y, x + SIZE, y + SIZE, frame);
        Gfx.fill(x + 1, y + 1, x + SIZE - 1, y + SIZE - 1, face);

        // Route glyph: two end blocks joined by a stepped line.
        int gx = x + 4;
        // The glyph spans 12x12 pixels, from x+4 to x+16, leaving a 4-pixel margin on every side
        // of the 20-pixel button.
        int gy = y + 4;
        Gfx.fill(gx, gy + 9, gx + 3, gy + 12, ink);
        Gfx.fill(gx + 3, gy + 10, gx + 6, gy + 11, ink);
        Gfx.fill(gx + 5, gy + 1, gx + 6, gy + 11, ink);
        Gfx.fill(gx + 6, gy + 1, gx + 9, gy + 2, ink);
        Gfx.fill(gx + 9, gy, gx + 12, gy + 3, ink);
        // A 3x3 mark in the top-right corner, just inside the frame ring.
        if (failed) Gfx.fill(x + SIZE - 4, y + 1, x + SIZE - 1, y + 4, 0xFFE5484D);

        if (!onButton(rowX, rowY, listWidth, mouseX, mouseY)) return null;
        return tooltip(address);
    }

    /** Whether the pointer is over the toggle. */
    public static boolean onButton(int rowX, int rowY, int listWidth, int mouseX, int mouseY) {
        int x = columnX(rowX, listWidth);
        int y = buttonY(rowY);
        // Bounds are half-open: with x = 342 the button covers 342 to 361.
        return mouseX >= x && mouseX < x + SIZE && mouseY >= y && mouseY < y + SIZE;
    }

    /**
     * Toggles routing for the row's server on a left or right click, clears its
     * recent failure, plays the button sound and refreshes the list.
     *
     * @return whether the click was consumed.
     */
    public static boolean clickColumn(ServerData server, int button) {
        // Left (0) and right (1) both toggle. Other buttons are left to the caller.
        if (button != 0 && button != 1) return false;
        if (!offersButton(server)) return false;
        String address = server.field_78845_b;
        boolean routed = !Ruta.isRouted(address);
        Ruta.setRouted(address, routed);
        // An old failure would otherwise keep marking the row after the toggle.
        Ruta.clearFailure(address);
        Minecraft.func_71410_x().func_147118_V()
                .func_147682_a(PositionedSoundRecord.func_147673_a(new ResourceLocation("gui.button.press")));
        reping();
        return true;
    }

    /**
     * Should this row offer the toggle at all.
     *
     * Only eligible, non-LAN addresses with protocol version 47 qualify, and only
     * while routing is available or the address is already routed.
     */
    private static boolean offersButton(ServerData server) {
        if (server == null) return false;
        if (server.func_181041_d()) return false; // LAN entry
        // Only rows whose version field is 47 qualify.
        if (server.field_82821_f != RowExtras.PROTOCOL) return false;
        if (!RutaProtocol.isEligible(server.field_78845_b)) return false;
        // A routed address keeps its toggle while routing is unavailable, so it can still be
        // turned off.
        return Ruta.isAvailable() || Ruta.isRouted(server.field_78845_b);
    }

    private static int columnX(int rowX, int listWidth) {
        // For rowX 100 and listWidth 220, the button starts at x 342, to the right of the row.
        return rowX + listWidth + COLUMN_GAP;
    }

    private static int buttonY(int rowY) {
        return rowY + BAND_INSET;
    }

    /**
     * The tooltip, as lines separated by {@code \n}.
     */
    private static String tooltip(String serverIp) {
        // Unavailability and a recent failure both take precedence over the selected state.
        if (!Ruta.isAvailable()) {
            // When routing is unavailable, the reason comes from Ruta.decide for this address.
            return RutaMessages.status(Ruta.decide(serverIp).code) + "\n" + Lang.tr("espectral.ruta.tooltip.blocked");
        }
        String failure = Ruta.recentFailure(serverIp);
        if (failure != null) {
            return RutaMessages.status(failure) + "\n" + Lang.tr("espectral.ruta.tooltip.blocked");
        }

        String state = Lang.tr(Ruta.isRouted(serverIp) ? "espectral.ruta.tooltip.on" : "espectral.ruta.tooltip.off");
        // The note is wrapped at 220 pixels, and every wrapped line gets its own §8 prefix.
        StringBuilder out = new StringBuilder(state);

        // The state stays first and the note is wrapped under it in dark grey.
        for (String line : Gfx.font().func_78271_c(Lang.tr("espectral.ruta.tooltip.note"), 220)) {
            out.append('\n').append("§8").append(line);
        }
        return out.toString();
    }

    /**
     * Refreshes the multiplayer server list so the rows re-ping.
     */
    private static void reping() {
        Minecraft mc = Minecraft.func_71410_x();
        // Only refreshes when the multiplayer screen is the one open.
        if (mc.field_71462_r instanceof GuiMultiplayer)
            ((GuiMultiplayerRutaAccessor) mc.field_71462_r).espectral$refreshServerList();
    }
}
