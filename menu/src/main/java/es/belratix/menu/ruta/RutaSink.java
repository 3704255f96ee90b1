package es.belratix.menu.ruta;

import io.netty.channel.Channel;

/**
 * Receives failures reported by a Ruta tunnel.
 */
public interface RutaSink {

    /**
     * The player connection to the given target failed, with a reason.
     */
    void rutaFailed(Channel player, RutaTarget target, String reason);
}
