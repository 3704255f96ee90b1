package es.belratix.menu.ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;

/** Pill button with eased hover, selection accent, disabled dormancy and
 *  optional tooltip. */
public class SuiteButton extends GuiButton {

    public String tooltip;
    public boolean selected;

    private float hover;
    /**
     * -1 means not drawn yet, so the first frame eases with dt = 0.
     */
    private long lastDrawMs = -1L;

    public SuiteButton(int id, int x, int y, int w, int h, String label) {
        super(id, x, y, w, h, label);
    }

    @Override
    public void func_146112_a(Minecraft mc, int mouseX, int mouseY) {
        if (!field_146125_m) return;
        // Hover is recomputed here with half-open bounds before easing.
        field_146123_n = mouseX >= field_146128_h && mouseY >= field_146129_i
                && mouseX < field_146128_h + field_146120_f && mouseY < field_146129_i + field_146121_g;
        long now = Minecraft.func_71386_F();
        // dt is capped at 0.1 s, so after a stall the ease moves at most about 75% in one frame.
        float dt = lastDrawMs < 0L ? 0f : Math.min(0.1f, (now - lastDrawMs) / 1000f);
        lastDrawMs = now;
        // Hover only eases toward 1 while the button is enabled.
        hover = MenuSkin.easeHover(hover, field_146123_n && field_146124_l, dt);
        MenuSkin.paintButton(field_146128_h, field_146129_i, field_146120_f, field_146121_g,
                field_146124_l || selected, selected ? 0.35f : hover, 1f);
        int color = !field_146124_l && !selected ? 0xFF8A8F98
                : (selected ? SuiteTheme.accentBright()
                : SuiteTheme.lerpArgb(0xFFE8E6E1, SuiteTheme.accentBright(), hover));
        // Fit the label to the pill so long labels never run past the edges.
        String label = Gfx.font().func_78269_a(field_146126_j, Math.max(0, field_146120_f - 6));
        Gfx.textCentered(label, field_146128_h + field_146120_f / 2,
                field_146129_i + (field_146121_g - 8) / 2, color, true);
    }

    /** Call after the button list is drawn: the first visible hovered button
     *  with a tooltip shows it. */
    public static void drawTooltips(List<GuiButton> buttons, int mx, int my, int w, int h) {
        // Only SuiteButton entries are considered, in list order.
        for (Object o : buttons) {
            if (o instanceof SuiteButton) {
                SuiteButton b = (SuiteButton) o;
                if (b.field_146125_m && b.func_146115_a() && b.tooltip != null) {
                    Gfx.tooltip(b.tooltip, mx, my, w, h);
                    // Returning at the first match means two tooltips never stack.
                    return;
                }
            }
        }
    }
}
