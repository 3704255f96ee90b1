package es.belratix.menu.mixin;

import es.belratix.menu.geoip.ServerAddresses;
import es.belratix.menu.ruta.Ruta;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.minecraft.class_2535;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Captura el host que resuelve el hilo de conexión de ConnectScreen (su {@code run})
 *  y lo anota en ServerAddresses y Ruta justo antes de abrir la conexión. */
@Mixin(targets = "net/minecraft/class_412$1")
public abstract class ConnectScreenRutaMixin {

    /**
     * A ThreadLocal is used because the connect logic runs on its own thread; each attempt sees
     * only the host that its own lookup captured.
     */
    private static final ThreadLocal<String> ESPECTRAL_HOST = new ThreadLocal<>();

    @Redirect(method = "run", at = @At(value = "INVOKE",
            target = "Ljava/net/InetAddress;getByName(Ljava/lang/String;)Ljava/net/InetAddress;"))
    private InetAddress espectral$captureHost(String host) throws UnknownHostException {
        ESPECTRAL_HOST.set(host);
        return InetAddress.getByName(host);
    }

    @Redirect(method = "run", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_2535;method_10753(Ljava/net/InetAddress;IZ)Lnet/minecraft/class_2535;"))
    private class_2535 espectral$noteAndConnect(InetAddress address, int port, boolean useEpoll) {
        String host = ESPECTRAL_HOST.get();
        // Removed right away so a stale host cannot be reported for a later connection on the same
        // thread.
        ESPECTRAL_HOST.remove();
        // Empty or uncaptured hosts are not recorded.
        if (host != null && !host.isEmpty()) {
            ServerAddresses.record(host, port, address);
            Ruta.noteAddress(host, port);
        }
        // The finally block clears the note even when connecting throws.
        try {
            return class_2535.method_10753(address, port, useEpoll);
        } finally {
            Ruta.clearNote(); // la nota solo vale durante la conexión
        }
    }
}
