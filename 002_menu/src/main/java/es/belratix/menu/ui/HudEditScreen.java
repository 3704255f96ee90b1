/*
 * Lets the user place HUD overlays by dragging frames. rebuild makes one EditBlock per id in
 * HudLayout.OVERLAY_IDS. Each is sized from the live HudEngine rows, or from a sample row when
 * none exist, and placed by HudLayout.pos. The media card uses its fixed size instead. A left drag
 * moves a frame and stores it through HudLayout.setPos on release. A right click or the reset
 * button clears stored positions and calls rebuild, so frames re-read their positions. Drawing
 * layers the backdrop or dim, then frames and outlines, then the hot frame's label, the title and
 * the buttons.
 */
package es.belratix.menu.ui;

import es.belratix.menu.FeatureRegistry;
import es.belratix.menu.HudEngine;
import es.belratix.menu.HudIcon;
import es.belratix.menu.HudLayout;
import es.belratix.menu.HudTheme;
import es.belratix.menu.Lang;
import es.belratix.menu.media.MediaHudCard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;

import org.lwjgl.input.Keyboard;

/** Drag HUD blocks into place, right-click resets one, the reset button resets all. Esc exits. */
public class HudEditScreen extends GuiScreen {

    /**
     * Holds a frame's rows and its screen rectangle. contains is half-open, so a point at x+w or
     * y+h is outside.
     */
    private static final class EditBlock {
        final String id;
        final List<HudEngine.Row> rows;
        int x;
        int y;
        int w;
        int h;

        EditBlock(String id, List<HudEngine.Row> rows) {
            this.id = id;
            this.rows = rows;
        }

        boolean contains(int mx, int my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Shown again when Done or Esc is used.
     */
    private final GuiScreen parent;
    private final List<EditBlock> blocks = new ArrayList<EditBlock>();
    /**
     * Non-null only between a left press on a frame and its release. The offsets keep the grabbed
     * point under the cursor.
     */
    private EditBlock dragging;
    private int dragOffX;
    private int dragOffY;

    public HudEditScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_() {
        // The list is cleared first so repeated init calls do not stack duplicate buttons. Two
        // 90px buttons with a 4px gap are centred 26px above the bottom. The id 0 (reset) and id 1
        // (done) values are what the button handler tests.
        field_146292_n.clear();
        int bw = 90;
        int y = field_146295_m - 26;
        field_146292_n.add(new SuiteButton(0, field_146294_l / 2 - bw - 2, y, bw, 20,
                Lang.tr("espectral.hudedit.reset")));
        field_146292_n.add(new SuiteButton(1, field_146294_l / 2 + 2, y, bw, 20,
                Lang.tr("espectral.hudedit.done")));
        rebuild();
    }

    private void rebuild() {
        // Blocks follow OVERLAY_IDS order. Later ones are drawn on top and hit-tested first.
        blocks.clear();
        List<HudEngine.Block> live = HudEngine.blocks(field_146297_k);
        for (String id : HudLayout.OVERLAY_IDS) {
            // Media card draws its own contents; fixed footprint so the frame
            // lands where it renders.
            if ("mediahud".equals(id)) {
                EditBlock card = new EditBlock(id, Collections.<HudEngine.Row>emptyList());
                card.w = MediaHudCard.WIDTH;
                card.h = MediaHudCard.HEIGHT;
                int[] cardPos = HudLayout.pos(id, field_146294_l, field_146295_m, card.w, card.h);
                card.x = cardPos[0];
                card.y = cardPos[1];
                blocks.add(card);
                continue;
            }
            List<HudEngine.Row> rows = null;
            for (HudEngine.Block b : live) {
                // There is no break, so if several live blocks share an id, the last one's rows
                // are used.
                if (b.id.equals(id)) rows = b.rows;
            }
            // A missing or empty live block still gets a sample row, so it has a non-zero size and
            // can be grabbed.
            if (rows == null || rows.isEmpty()) rows = Collections.singletonList(sample(id));
            EditBlock eb = new EditBlock(id, rows);
            int[] size = HudEngine.size(field_146289_q, rows);
            eb.w = size[0];
            eb.h = size[1];
            int[] pos = HudLayout.pos(id, field_146294_l, field_146295_m, eb.w, eb.h);
            eb.x = pos[0];
            eb.y = pos[1];
            blocks.add(eb);
        }
    }

    /**
     * Fixed example values stand in for live data. An id without a case shows its own id as text.
     */
    private HudEngine.Row sample(String id) {
        switch (id) {
            case "fpsping":
                return new HudEngine.Row(Lang.tr("espectral.hud.fps", 240) + " | "
                        + Lang.tr("espectral.hud.ping", 12), null);
            case "coords":
                return new HudEngine.Row(Lang.tr("espectral.hud.coords",
                        "128.5", "64.0", "-256.2", Lang.tr("espectral.hud.facing.north")), null);
            case "healthstatus":
                return new HudEngine.Row(Lang.tr("espectral.hud.health", "20.0", "20.0"),
                        HudIcon.heart(HudIcon.Heart.NORMAL));
            case "armorstatus":
                return new HudEngine.Row(Lang.tr("espectral.hud.armor.head") + ": 363/363",
                        HudIcon.item(new ItemStack(Items.field_151161_ac)));
            case "potionstatus":
                return new HudEngine.Row(Lang.tr(Potion.field_76424_c.func_76393_a()) + " II 0:42",
                        HudIcon.effect(Potion.field_76424_c));
            default:
                return new HudEngine.Row(id, null);
        }
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Any button other than id 0 returns to the parent screen.
        if (button.field_146127_k == 0) {
            HudLayout.resetAll();
            rebuild();
        } else {
            field_146297_k.func_147108_a(parent);
        }
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) {
        // Other keys are ignored, and the superclass key handling is not called.
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(parent);
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        // The scan runs from the end, so the topmost drawn frame wins. Returning after the first
        // hit stops buttons beneath it from receiving the click. A middle click on a frame is
        // consumed with no effect.
        for (int i = blocks.size() - 1; i >= 0; i--) {
            EditBlock b = blocks.get(i);
            if (!b.contains(mouseX, mouseY)) continue;
            if (mouseButton == 1) {
                HudLayout.resetPos(b.id);
                rebuild();
            } else if (mouseButton == 0) {
                dragging = b;
                // Example: a frame at (100,50) clicked at (130,60) gets offset (30,10). Moving the
                // mouse to (200,200) places it at (170,190).
                dragOffX = mouseX - b.x;
                dragOffY = mouseY - b.y;
            }
            return;
        }
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    @Override
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
        if (dragging != null) {
            // Position is not limited while dragging, so a frame can leave the screen until
            // release stores it.
            dragging.x = mouseX - dragOffX;
            dragging.y = mouseY - dragOffY;
        }
    }

    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        if (dragging != null) {
            // Store, then re-read so the frame settles exactly where the
            // renderer will put the block.
            HudLayout.setPos(dragging.id, dragging.x, dragging.y, field_146294_l, field_146295_m, dragging.w,
                    dragging.h);
            int[] pos = HudLayout.pos(dragging.id, field_146294_l, field_146295_m, dragging.w, dragging.h);
            dragging.x = pos[0];
            dragging.y = pos[1];
            // Clearing the drag here returns highlighting to plain hover.
            dragging = null;
        } else {
            // A release with no drag in progress goes to the superclass, which handles button
            // releases.
            super.func_146286_b(mouseX, mouseY, state);
        }
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // With no world loaded there is no game to dim, so the menu art is painted instead.
        if (field_146297_k.field_71441_e == null) {
            MenuSkin.paintBackdrop(field_146294_l, field_146295_m);
        } else {
            // Dim the game so blocks read as the focus: black at ~37.5% alpha.
            Gfx.fill(0, 0, field_146294_l, field_146295_m, 0x60000000);
        }
        HudTheme theme = HudTheme.current();
        for (EditBlock b : blocks) {
            // The media card has no rows, so drawBlock gives only the frame, and the card's
            // contents are drawn at the same position.
            HudEngine.drawBlock(field_146297_k, theme, b.rows, b.x, b.y, b.w, b.h);
            if ("mediahud".equals(b.id)) {
                MediaHudCard.drawContents(b.x, b.y);
            }
            // While dragging, only the dragged frame is highlighted, and hover over other frames
            // is ignored.
            boolean hot = b == dragging || (dragging == null && b.contains(mouseX, mouseY));
            Gfx.outline(b.x - 1, b.y - 1, b.w + 2, b.h + 2,
                    hot ? theme.outlineHot : theme.outlineIdle);
        }
        // Drawn over all frames so a label never hides behind a neighbor.
        for (EditBlock b : blocks) {
            if (b != dragging && !(dragging == null && b.contains(mouseX, mouseY))) continue;
            String label = Lang.tr(FeatureRegistry.nameKey(b.id));
            // The label goes 11px above the frame when that stays on screen, otherwise 2px below
            // it. Example: y=5 puts it at 5+h+2.
            int ly = b.y - 11 >= 0 ? b.y - 11 : b.y + b.h + 2;
            int lw = field_146289_q.func_78256_a(label);
            // The backing runs from 1px left of the frame to 3px past the label, so the text at
            // x+1 has a margin on both sides.
            Gfx.fill(b.x - 1, ly - 1, b.x + lw + 3, ly + 9, 0xC0000000);
            Gfx.text(label, b.x + 1, ly, theme.label, true);
        }
        Gfx.textCentered(Lang.tr("espectral.hudedit.title"), field_146294_l / 2, field_146295_m / 2 - 14,
                SuiteTheme.accentBright(), true);
        Gfx.textCentered(Lang.tr("espectral.hudedit.hint"), field_146294_l / 2, field_146295_m / 2 - 2,
                0xFF9AA0A8, true);
        // The superclass draws the buttons last, above the frames and the title.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean func_73868_f() {
        return true;
    }
}
