package es.belratix.menu.ui;

import es.belratix.menu.Compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_327;

/**
 * Drawing helpers shared by the panel screens: the translucent panel plus the accent
 * hairlines, gradients and word-wrapping.
 */
public final class SuitePainter {

    /**
     * Row pitch of the confirm card's body lines.
     */
    private static final int LINE_H = 10;

    private SuitePainter() {
    }

    /**
     * Paints the whole-screen dim and the panel of a panel screen, beneath its controls.
     */
    public static void paintSheet(Object gfx, int width, int height) {
        // Screen-wide dim behind the panel.
        Compat.uiFill(gfx, 0, 0, width, height, 0xC0080A0C);
        int pw = SuiteTheme.panelWidth(width);
        int px = SuiteTheme.panelX(width);
        int top = 6;
        int bottom = height - 6;
        Compat.uiFill(gfx, px, top, px + pw, bottom, 0xF0121418);
        Compat.uiOutline(gfx, px, top, pw, bottom - top, SuiteTheme.panelEdge());
        // Accent hairline under the header and above the footer.
        int headerLine = SuiteTheme.headerBottom() + 2;
        Compat.uiFill(gfx, px + 1, headerLine, px + pw - 1, headerLine + 1, SuiteTheme.accentHairline());
        int footerLine = SuiteTheme.footerY(height) - 3;
        Compat.uiFill(gfx, px + 1, footerLine, px + pw - 1, footerLine + 1, SuiteTheme.accentHairline());
    }

    /** Paints the suite: its panel, then the screen's header, search frame and feature rows. */
    public static void paintSuite(Object gfx, SuiteScreen suite, int width, int height, class_327 font) {
        paintSheet(gfx, width, height);
        suite.paintPanel(gfx, font);
    }

    /** Paints the confirm screen's small centred card with a gradient title and centred lines. */
    public static void paintConfirm(Object gfx, SuiteConfirmScreen confirm, int width, int height, class_327 font) {
        int panelW = confirm.cardWidth();
        int panelH = confirm.cardHeight();
        Compat.uiFill(gfx, 0, 0, width, height, 0xC0080A0C);
        // Centres the card on screen. For example, width 320 and panelW 200 give cx 60.
        int cx = (width - panelW) / 2;
        int cy = (height - panelH) / 2;
        Compat.uiFill(gfx, cx, cy, cx + panelW, cy + panelH, 0xF0121418);
        Compat.uiOutline(gfx, cx, cy, panelW, panelH, SuiteTheme.panelEdge());
        Compat.uiTextCenteredGradient(gfx, font, Compat.literal(confirm.titleText()), width / 2, cy + 14,
                SuiteTheme.accentGradientLeft(), SuiteTheme.accentGradientRight(), false);
        int my = cy + 34;
        for (String line : confirm.lines()) {
            Compat.uiTextCentered(gfx, font, Compat.literal(line), width / 2, my, 0xFFE8E6E1, false);
            // Lines are not clipped to panelH, so callers must size the card for the number of
            // lines.
            my += LINE_H;
        }
    }

    /** Word-wraps {@code text} to fit {@code maxW} px using the font renderer. */
    public static List<String> wrap(String text, class_327 font, int maxW) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isEmpty() || font == null || maxW <= 0) {
            // Null text gives one empty line. Other degenerate input comes back as a single
            // unwrapped line.
            out.add(text == null ? "" : text);
            return out;
        }
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            // split(" ") yields empty tokens for runs of spaces. Skipping them collapses the runs,
            // and leading or trailing spaces vanish.
            if (word.isEmpty()) {
                continue;
            }
            String candidate = line.length() == 0 ? word : line + " " + word;
            // A single word wider than maxW stays whole on its own line and is never split. The
            // non-empty guard keeps an empty line from being emitted before it.
            if (font.method_1727(candidate) > maxW && line.length() != 0) {
                out.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (line.length() > 0) {
            out.add(line.toString());
        }
        // Input made only of spaces still yields one empty line, so callers always get at least
        // one entry.
        if (out.isEmpty()) {
            out.add("");
        }
        return out;
    }
}
