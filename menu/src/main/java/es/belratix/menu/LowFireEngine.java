package es.belratix.menu;

/**
 * Motor de Low Fire: baja el fuego que se pinta en pantalla.
 *
 * <p>Solo puede encender o apagar el modo.
 */
public final class LowFireEngine {

    /**
     * Built once at class load. It holds no state, and the flag is read from the config on each
     * call.
     */
    private static final LowFireEngine INSTANCE = new LowFireEngine();

    /** Instancia única del motor. */
    public static LowFireEngine getInstance() {
        return INSTANCE;
    }

    private LowFireEngine() {
    }

    public boolean isEnabled() {
        return ClientConfig.getInstance().isFeatureEnabled("lowfire");
    }

    /** Desfase vertical con el que se pinta el fuego cuando el modo está activo. */
    public static final float FIRE_Y_OFFSET = -0.25F;
}
