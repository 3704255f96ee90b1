package es.belratix.menu;

import net.minecraft.class_7285;

/**
 * Settings and behavior for ClearWater.
 */
public final class ClearWaterEngine {
    private static final ClearWaterEngine INSTANCE = new ClearWaterEngine();

    public static ClearWaterEngine getInstance() {
        return INSTANCE;
    }

    private ClearWaterEngine() {}

    /**
     * The flag is read on every call, so a config change applies without touching this singleton.
     */
    public boolean isEnabled() {
        return ClientConfig.getInstance().isFeatureEnabled("clearwater");
    }

    public static final float WATER_FOG_START = 64.0F;

    public static final float WATER_FOG_END = 1024.0F;

    /** Pushes the underwater fog planes out while the feature is on. */
    public void applyWaterFog(class_7285 fogData) {
        if (fogData == null || !isEnabled()) return;
        fogData.environmentalStart = WATER_FOG_START;
        fogData.environmentalEnd = WATER_FOG_END;
    }
}
