package es.belratix.menu;

/**
 * Motor Fog.
 *
 * Esta clase se deja casi vacía para poder comprobar si el modo sin niebla
 * está activado.
 */
public final class FogEngine {

    /** Distancia ridiculamente grande: en la práctica equivale a "cielo despejado". */
    public static final float FAR = 1024.0F;

    private FogEngine() {
    }

    /** ¿Está encendido el modo sin niebla? */
    public static boolean isEnabled() {
        // The "nofog" flag is read from the config on every call, so a change shows on the next
        // check.
        return ClientConfig.getInstance().isFeatureEnabled("nofog");
    }
}
