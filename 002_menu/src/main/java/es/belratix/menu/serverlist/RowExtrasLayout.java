/*
 * Records the rectangle of each right-side slot of a server row so that a later mouse test can
 * find which slot is under the cursor. RowExtras.draw calls reset, then place for each slot it
 * actually draws, then hit. Coordinates live in parallel per-slot arrays indexed by the SLOT_
 * constants, and placed marks which entries are current.
 */
package es.belratix.menu.serverlist;

/** Where each right-side slot was drawn, cached for the render→event hand-off. */
public final class RowExtrasLayout {

    public static final int SLOT_PING = 0;
    public static final int SLOT_FLAG = 1;
    public static final int SLOT_EXTRA = 2; // currently never drawn
    public static final int SLOT_COUNT = 3;

    private final int[] x = new int[SLOT_COUNT];
    private final int[] y = new int[SLOT_COUNT];
    private final int[] w = new int[SLOT_COUNT];
    private final int[] h = new int[SLOT_COUNT];
    private final boolean[] placed = new boolean[SLOT_COUNT];

    /**
     * Clears only the placed flags; old coordinates stay in the arrays, but hit and isPlaced
     * ignore them.
     */
    public void reset() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            placed[i] = false;
        }
    }

    public void place(int slot, int x, int y, int w, int h) {
        if (slot < 0 || slot >= SLOT_COUNT) {
            return;
        }
        this.x[slot] = x;
        this.y[slot] = y;
        this.w[slot] = w;
        this.h[slot] = h;
        // A zero or negative width or height leaves the slot unplaced, so hit never matches it.
        this.placed[slot] = w > 0 && h > 0;
    }

    public boolean isPlaced(int slot) {
        return slot >= 0 && slot < SLOT_COUNT && placed[slot];
    }

    public int slotX(int slot) {
        return slot >= 0 && slot < SLOT_COUNT ? x[slot] : 0;
    }

    public int slotY(int slot) {
        return slot >= 0 && slot < SLOT_COUNT ? y[slot] : 0;
    }

    public int slotW(int slot) {
        return slot >= 0 && slot < SLOT_COUNT ? w[slot] : 0;
    }

    public int slotH(int slot) {
        return slot >= 0 && slot < SLOT_COUNT ? h[slot] : 0;
    }

    /** The index of the slot under the mouse, or -1. Earlier slots win on overlap. */
    public int hit(int mouseX, int mouseY) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (placed[i] && mouseX >= x[i] && mouseX < x[i] + w[i] && mouseY >= y[i] && mouseY < y[i] + h[i]) {
                return i;
            }
        }
        return -1;
    }
}
