/*
 * Models the HUD layout editor. rebuild turns every HudLayout overlay id into one draggable frame,
 * sizes it from HudEngine's live rows or a sample row, and asks HudLayout where it sits. The mouse
 * methods then run in order: mouseDown picks the topmost frame and records the grab offset,
 * mouseMove shifts it freely, and mouseUp writes the position to HudLayout and reads it back
 * clamped. resetAt and resetAll remove stored positions and rebuild, which also cancels any drag
 * in progress.
 */
package es.belratix.menu;

import es.belratix.menu.media.MediaHudCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_1294;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_327;

/**
 * The HUD editor's blocks and drag arithmetic: one frame per HUD overlay, sized from its live rows
 * (or a sample row when it shows nothing right now) and placed where the HUD draws it. A dragged block
 * is stored on release and re-read, so it settles exactly where the HUD will put it.
 */
public final class HudEditLogic {

    /** One overlay's frame in the editor. */
    public static final class EditBlock {
        public final String id;
        /** The overlay's display name. */
        public final String label;
        /**
         * The rows the frame previews; empty for the media card, which draws its own contents.
         */
        public final List<HudEngine.Row> rows;
        /**
         * The frame's top-left corner and size in GUI pixels, filled in by rebuild and moved by
         * the drag methods after construction.
         */
        public int x;
        public int y;
        public int w;
        public int h;

        EditBlock(String id, List<HudEngine.Row> rows) {
            this.id = id;
            // The label is translated once, at construction, so a language change shows only after
            // the next rebuild.
            this.label = Compat.tr(FeatureRegistry.nameKey(id)).getString();
            this.rows = rows;
        }

        public boolean contains(int mx, int my) {
            // The ranges are half-open, so two blocks that touch never both claim the same pixel.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Holds the frames in HudLayout.OVERLAY_IDS order, which is also the draw order that at()
     * relies on to find the topmost frame.
     */
    private final List<EditBlock> blocks = new ArrayList<EditBlock>();
    /**
     * Points at one element of blocks while a drag is active. rebuild clears it because the old
     * frame object is no longer in the list.
     */
    private EditBlock dragging;
    /**
     * The cursor position minus the block's corner at the moment of the grab.
     */
    private int dragOffX;
    private int dragOffY;

    /** Builds one frame per overlay for a screen of this size. */
    public void rebuild(class_310 mc, class_327 font, int width, int height) {
        blocks.clear();
        dragging = null;
        // Live rows give each frame its real size. Overlays with no rows (hidden, or empty right
        // now) get one sample row, so they still have a frame to drag.
        List<HudEngine.Block> live = HudEngine.blocks(mc);
        for (String id : HudLayout.OVERLAY_IDS) {
            // Media card draws its own contents; fixed footprint so the frame
            // lands where it renders.
            if (MediaHudCard.FEATURE_ID.equals(id)) {
                EditBlock card = new EditBlock(id, Collections.<HudEngine.Row>emptyList());
                card.w = MediaHudCard.WIDTH;
                card.h = MediaHudCard.HEIGHT;
                // The card's position is resolved with its fixed size, so its stored fractions
                // work the same way as those of the other overlays.
                int[] cardPos = HudLayout.pos(id, width, height, card.w, card.h);
                card.x = cardPos[0];
                card.y = cardPos[1];
                blocks.add(card);
                continue;
            }
            List<HudEngine.Row> rows = null;
            for (HudEngine.Block b : live) {
                // There is no break, so if ids repeat, the last matching block's rows are used.
                if (b.id.equals(id)) rows = b.rows;
            }
            // For example, a hidden healthstatus overlay gets the sample heart row, sized like a
            // real health readout.
            if (rows == null || rows.isEmpty()) rows = Collections.singletonList(sample(id));
            EditBlock eb = new EditBlock(id, rows);
            // The size must be known before asking the layout for a position, since placement
            // depends on width and height.
            int[] size = HudEngine.size(font, rows);
            eb.w = size[0];
            eb.h = size[1];
            int[] pos = HudLayout.pos(id, width, height, eb.w, eb.h);
            eb.x = pos[0];
            eb.y = pos[1];
            blocks.add(eb);
        }
    }

    /**
     * These are placeholder rows shown only for sizing and preview in this editor.
     */
    private static HudEngine.Row sample(String id) {
        // The figures are fixed, so a frame's size does not depend on the current game state. An
        // unlisted id falls back to a row showing the id itself.
        switch (id) {
            case "fpsping":
                return new HudEngine.Row(tr("espectral.hud.fps", 240) + " | "
                        + tr("espectral.hud.ping", 12), null);
            case "coords":
                return new HudEngine.Row(tr("espectral.hud.coords",
                        "128.5", "64.0", "-256.2", tr("espectral.hud.facing.north")), null);
            case "healthstatus":
                return new HudEngine.Row(tr("espectral.hud.health", "20.0", "20.0"),
                        HudIcon.heart(HudIcon.Heart.NORMAL));
            case "armorstatus":
                return new HudEngine.Row(tr("espectral.hud.armor.head") + ": 363/363",
                        HudIcon.item(new class_1799(class_1802.field_8805)));
            case "potionstatus":
                return new HudEngine.Row(tr(class_1294.field_5904.method_5567()) + " II 0:42",
                        HudIcon.effect(class_1294.field_5904));
            default:
                return new HudEngine.Row(id, null);
        }
    }

    private static String tr(String key, Object... args) {
        return Compat.translatable(key, args).getString();
    }

    /** Puts every overlay back at its default place and rebuilds. */
    public void resetAll(class_310 mc, class_327 font, int width, int height) {
        HudLayout.resetAll();
        rebuild(mc, font, width, height);
    }

    public List<EditBlock> blocks() {
        return blocks;
    }

    public EditBlock dragging() {
        return dragging;
    }

    public boolean isDragging() {
        return dragging != null;
    }

    /** The topmost block under the point: later blocks are drawn on top, so they are tried first. */
    private EditBlock at(double mx, double my) {
        for (int i = blocks.size() - 1; i >= 0; i--) {
            // Coordinates are truncated to int to match the pixel grid that contains() checks.
            if (blocks.get(i).contains((int) mx, (int) my)) return blocks.get(i);
        }
        return null;
    }

    /** Starts dragging the block under the point; false when there is none. */
    public boolean mouseDown(double mx, double my) {
        EditBlock b = at(mx, my);
        if (b == null) return false;
        dragging = b;
        // The grab offset keeps the block from jumping to put its corner under the cursor.
        dragOffX = (int) mx - b.x;
        dragOffY = (int) my - b.y;
        return true;
    }

    /** Puts the block under the point back at its default place; false when there is none. */
    public boolean resetAt(double mx, double my, class_310 mc, class_327 font, int width, int height) {
        EditBlock b = at(mx, my);
        if (b == null) return false;
        // Only the stored position is removed; the rebuild then resolves the default place and
        // drops any drag.
        HudLayout.resetPos(b.id);
        rebuild(mc, font, width, height);
        return true;
    }

    public void mouseMove(double mx, double my) {
        if (dragging != null) {
            // Positions are not clamped while dragging. The store and re-read on release settle
            // them.
            dragging.x = (int) mx - dragOffX;
            dragging.y = (int) my - dragOffY;
        }
    }

    /** Stores the dragged block's place on a screen of this size, then re-reads it. */
    public void mouseUp(int width, int height) {
        if (dragging == null) return;
        // For example, a 100-wide block dragged to x = -30 on a 400-wide screen has roomX 300.
        // setPos clamps x to 0 and stores the fraction 0.0, and the re-read puts x back at 0.
        HudLayout.setPos(dragging.id, dragging.x, dragging.y, width, height, dragging.w, dragging.h);
        // Re-reading at the same screen size turns the stored fraction back into pixels; for
        // example, x = 150 with roomX 300 stores 0.5 and reads back as 150.
        int[] pos = HudLayout.pos(dragging.id, width, height, dragging.w, dragging.h);
        dragging.x = pos[0];
        dragging.y = pos[1];
        // Clearing the drag lets hover highlighting follow the mouse again.
        dragging = null;
    }

    public static int rowHeight(HudEngine.Row row) {
        return HudEngine.rowHeight(row);
    }
}
