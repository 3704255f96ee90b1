/*
 * Keeps one field-of-view factor: onTick eases it toward full zoom or none on every tick, and
 * fovScale hands it to the renderer.
 */
package es.belratix.menu;

import net.minecraft.class_310;

/**
 * Zoom: while the zoom key ({@link EspectralClient#ZOOM_KEY}) is held in a world with no screen open
 * and the "zoom" feature is on, the field of view eases down to a quarter; on release it eases back.
 * {@link #fovScale()} is the factor the game renderer applies (1 means no zoom).
 */
public final class ZoomEngine {

    /** The field-of-view factor at full zoom: 70 degrees become 17.5. */
    public static final float ZOOM_SCALE = 0.25f;
    /** The share of the way to the target covered each tick. */
    private static final float EASE = 0.5f;

    private static final ZoomEngine INSTANCE = new ZoomEngine();

    /**
     * Volatile, so a reader on another thread sees the latest tick's value.
     */
    private volatile float scale = 1f;

    private ZoomEngine() {}

    public static ZoomEngine getInstance() {
        return INSTANCE;
    }

    /** Called once per tick: moves the scale towards full zoom or none. */
    public void onTick(class_310 client) {
        boolean zooming = EspectralClient.ZOOM_KEY != null && EspectralClient.ZOOM_KEY.method_1434()
                && client.field_1724 != null && Compat.getScreen(client) == null
                && ClientConfig.getInstance().isFeatureEnabled("zoom");
        float target = zooming ? ZOOM_SCALE : 1f;
        // Each tick halves the remaining gap: from 1 toward 0.25 it goes 0.625, 0.4375, 0.34375,
        // and the snap below lands it on 0.25 on the tenth tick.
        float next = scale + (target - scale) * EASE;
        // Snaps the last thousandth, so the scale settles on its target.
        scale = Math.abs(target - next) < 0.001f ? target : next;
    }

    /** The field-of-view factor for this frame. */
    public float fovScale() {
        return scale;
    }
}
