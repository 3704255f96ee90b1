package es.belratix.menu.geoip;

/**
 * Hit-map of the parts drawn into one server row (ping label, flag), used for the tooltip hit test.
 * Reset at the start of each frame, so only parts drawn in the current frame can be hit.
 */
public final class RowExtrasLayout {

  /** Ping label slot. */
  public static final int PING = 0;

  /** Flag sprite slot. */
  public static final int FLAG = 1;

  /** Reserved third slot. */
  public static final int SPARE = 2;

  private static final int SLOTS = 3;

  private final int[] slotX = new int[SLOTS];
  private final int[] slotY = new int[SLOTS];
  private final int[] slotW = new int[SLOTS];
  private final int[] slotH = new int[SLOTS];

  /** Opens a frame: every slot reads absent until the current frame draws it. */
  public void reset() {
    // Only width and height are reset. has() treats a zero size as absent, so hit() never uses the
    // stale x and y.
    for (int i = 0; i < SLOTS; ++i) {
      slotW[i] = 0;
      slotH[i] = 0;
    }
  }

  /** Records a drawn footprint; out-of-range slots are ignored. */
  public void place(int slot, int x, int y, int w, int h) {
    if (slot < 0 || slot >= SLOTS) {
      return;
    }
    slotX[slot] = x;
    slotY[slot] = y;
    slotW[slot] = w;
    slotH[slot] = h;
  }

  /** Whether {@code slot} holds a drawn footprint this frame. */
  public boolean has(int slot) {
    return slot >= 0 && slot < SLOTS && slotW[slot] > 0 && slotH[slot] > 0;
  }

  /**
   * These accessors have no range check, unlike place and has: an out-of-range slot throws
   * ArrayIndexOutOfBoundsException.
   */
  public int x(int slot) {
    return slotX[slot];
  }

  public int y(int slot) {
    return slotY[slot];
  }

  public int width(int slot) {
    return slotW[slot];
  }

  public int height(int slot) {
    return slotH[slot];
  }

  /** First slot whose footprint holds the point, or {@code -1}. */
  public int hit(int mouseX, int mouseY) {
    // Slots are checked in order, so where footprints overlap the lower slot wins (PING before
    // FLAG).
    for (int slot = 0; slot < SLOTS; ++slot) {
      if (has(slot) && mouseX >= slotX[slot] && mouseX < slotX[slot] + slotW[slot]
          && mouseY >= slotY[slot] && mouseY < slotY[slot] + slotH[slot]) {
        return slot;
      }
    }
    return -1;
  }
}
