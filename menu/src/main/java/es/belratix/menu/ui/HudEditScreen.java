/*
 * Draws an editor screen over which the layout blocks held by HudEditLogic are painted in the
 * current HudTheme colours and moved with the mouse. Each time init runs, the blocks are rebuilt
 * from the client, font and screen size, and two buttons are added: one resets all blocks, the
 * other leaves for the parent screen. A left press may start a drag in the logic, drag events
 * forward the cursor while it reports dragging, and release ends the drag. A right press asks the
 * logic to reset the block under the cursor.
 */
package es.belratix.menu.ui;

import es.belratix.menu.Compat;
import es.belratix.menu.HudEditLogic;
import es.belratix.menu.HudEngine;
import es.belratix.menu.HudTheme;
import es.belratix.menu.media.MediaHudCard;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** HUD layout editor: HUD blocks (including the MediaHud card) are drawn in the current
 *  HUD theme and can be dragged; right-click resets the block under the cursor.
 *  Drag arithmetic lives in {@link HudEditLogic}. */
public class HudEditScreen extends class_437 {
    private final class_437 parent;
    private final HudEditLogic logic = new HudEditLogic();

    public HudEditScreen(class_437 parent) {
        super(class_2561.method_43471("espectral.hudedit.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Rebuilding here keeps the blocks in step with the current width and height before any
        // button or drawing uses them.
        logic.rebuild(field_22787, field_22793, field_22789, field_22790);
        int btnW = 90;
        // Both buttons share a row 26 px above the bottom. With a width of 320, reset spans x 66
        // to 156 and done spans 164 to 254, leaving an 8 px gap centred on the screen.
        int y = field_22790 - 26;
        method_37063(class_4185.method_46430(class_2561.method_43471("espectral.hudedit.reset"), b ->
            logic.resetAll(field_22787, field_22793, field_22789, field_22790)
        ).method_46434(field_22789 / 2 - btnW - 4, y, btnW, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("espectral.hudedit.done"), b -> method_25419())
            .method_46434(field_22789 / 2 + 4, y, btnW, 20).method_46431());
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Drawn as the background, so the buttons stay on top.
        super.method_25420(graphics, mouseX, mouseY, delta);
        graphics.method_25294(0, 0, field_22789, field_22790, 0x60000000);
        HudTheme t = HudTheme.current();
        for (HudEditLogic.EditBlock b : logic.blocks()) {
            // A block stays highlighted while it is being dragged, even if the cursor has slipped
            // outside it.
            boolean hot = b == logic.dragging() || b.contains(mouseX, mouseY);
            // Themes without a fill fall back to a translucent black body so the block stays
            // visible.
            graphics.method_25294(b.x, b.y, b.x + b.w, b.y + b.h, t.hasFill() ? t.fill : 0x80000000);
            int edge = hot ? t.outlineHot : t.outlineIdle;
            // Four 1 px strips along the inside edges of the block form its outline.
            graphics.method_25294(b.x, b.y, b.x + b.w, b.y + 1, edge);
            graphics.method_25294(b.x, b.y + b.h - 1, b.x + b.w, b.y + b.h, edge);
            graphics.method_25294(b.x, b.y, b.x + 1, b.y + b.h, edge);
            graphics.method_25294(b.x + b.w - 1, b.y, b.x + b.w, b.y + b.h, edge);
            // content preview
            int ry = b.y + 3;
            for (HudEngine.Row r : b.rows) {
                // Rows stack downward from 3 px below the block's top, each advancing by its own
                // height.
                int rh = HudEditLogic.rowHeight(r);
                int ix = 0;
                if (r.icon != null) {
                    int sz = r.icon.size();
                    // The icon is centred vertically in its row. A 16 px row with an 8 px icon
                    // puts it at ry + 4, and the text then shifts right by 11 px.
                    Compat.drawIcon(graphics, field_22787, r.icon, b.x + 3, ry + (rh - sz) / 2);
                    ix = sz + 3;
                }
                // The text is centred on a height of 9 px, so a 16 px row starts it at ry + 3.
                int ty = ry + (rh - 9) / 2;
                graphics.method_51433(field_22793, r.text, b.x + 3 + ix, ty, t.text, t.shadow);
                ry += rh;
            }
            if ("mediahud".equals(b.id)) {
                // the media card draws its own body
                MediaHudCard.drawContents(graphics, field_22787, b.x, b.y);
            }
            // The label sits 10 px above the block if that stays on screen, otherwise 2 px below it.
            graphics.method_51433(field_22793, b.label, b.x, b.y - 10 >= 0 ? b.y - 10 : b.y + b.h + 2, t.label, false);
        }
        // The hint sits 44 px above the bottom, clear of the button row.
        graphics.method_27534(field_22793, class_2561.method_43471("espectral.hudedit.hint"),
            field_22789 / 2, field_22790 - 44, 0xFFCCCCCC);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // A left click is consumed only when the logic grabs a block. Otherwise it falls through,
        // so the buttons still receive it.
        if (button == 0 && logic.mouseDown(mx, my)) return true;
        if (button == 1) {
            // right-click resets the block under the cursor
            if (logic.resetAt(mx, my, field_22787, field_22793, field_22789, field_22790)) return true;
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // Drag events reach the logic only after a press has grabbed a block.
        if (logic.isDragging()) {
            logic.mouseMove(mx, my);
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // The screen size is handed over when the drag ends.
        if (logic.isDragging()) { logic.mouseUp(field_22789, field_22790); return true; }
        return super.method_25406(mx, my, button);
    }

    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // Closing switches back to the screen that opened this one.
        class_310.method_1551().method_1507(parent);
    }

}
