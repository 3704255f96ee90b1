/*
 * Keeps a fixed box and a replaceable text, and paints the text with a shadow in one light colour.
 * Painting is skipped while the label is hidden or no text is set.
 */
package es.belratix.menu.ui;

import es.belratix.menu.Compat;

import net.minecraft.class_2561;
import net.minecraft.class_327;

/** A line of text in a box, left-aligned or centred, painted only while visible. */
public class TextLabel {

    private final int x;
    private final int y;
    private final int w;
    private final int h;
    private final boolean center;
    private class_2561 text;
    public boolean visible = true;

    public TextLabel(int x, int y, int w, int h, class_2561 text, boolean center) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.text = text;
        this.center = center;
    }

    public void setMessage(class_2561 text) {
        this.text = text;
    }

    public void paint(Object gfx, class_327 font) {
        if (!visible || text == null) return;
        // Centres 8-pixel-tall text vertically: a box 20 high at y 40 draws the text at y 46.
        int ty = y + (h - 8) / 2;
        if (center) Compat.uiTextCentered(gfx, font, text, x + w / 2, ty, 0xFFE8E6E1, true);
        else Compat.uiText(gfx, font, text, x, ty, 0xFFE8E6E1, true);
    }
}
