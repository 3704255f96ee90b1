package es.belratix.menu;

/**
 * Motor Fullbright.
 *
 * Esta clase ahora mismo solo sirve para preguntar si el modo esta vivo.
 */
public final class FullbrightEngine {

    /** Máximo brillo: con esto todo se ve claro sin importar si es de día o de noche. */
    public static final float NIGHT_VISION = 1.0F;

    private FullbrightEngine() {
    }

    /** ¿Está encendido el modo fullbright? */
    public static boolean isEnabled() {
        // The "fullbright" flag is read from the config on every call, so a change shows on the
        // next check.
        return ClientConfig.getInstance().isFeatureEnabled("fullbright");
    }
}
