package es.belratix.menu.mixin;

import es.belratix.menu.Compat;
import es.belratix.menu.geoip.ServerAddresses;
import es.belratix.menu.ruta.Ruta;
import es.belratix.menu.ruta.RutaHandshakeException;
import es.belratix.menu.ruta.RutaMessages;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.minecraft.class_2535;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_644;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records the resolved address of pinged servers and shows the Ruta status as the MOTD when the
 * handshake is refused. The server data passed to {@code method_3003} is carried from the HEAD
 * injection to the connect redirect through a {@link ThreadLocal}.
 */
@Mixin(class_644.class)
public abstract class RutaPingMixin {

    /**
     * Per-thread, so pings running on different threads never read each other's data. Set at HEAD
     * and removed at RETURN of the same call.
     */
    private static final ThreadLocal<class_642> ESPECTRAL_DATA = new ThreadLocal<>();

    @Inject(method = "method_3003", at = @At("HEAD"))
    private void espectral$beforePing(class_642 data, Runnable onComplete, CallbackInfo ci) {
        // Set even when data is null, so the redirect never sees data left from an earlier ping on
        // this thread.
        ESPECTRAL_DATA.set(data);
        // Note the pinged address so Ruta knows which server the connection belongs to
        if (data != null && data.field_3761 != null) {
            // The address string may not parse. A null result just skips the note.
            class_639 addr = class_639.method_2950(data.field_3761);
            if (addr != null) Ruta.noteAddress(addr.method_2952(), addr.method_2954());
        }
    }

    @Redirect(
        method = "method_3003",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_2535;method_10753(Ljava/net/InetAddress;IZ)Lnet/minecraft/class_2535;"
        )
    )
    private class_2535 espectral$recordAndConnect(InetAddress address, int port, boolean useEpoll) throws UnknownHostException {
        class_642 data = ESPECTRAL_DATA.get();
        // Remember which IP the server's host and port resolved to
        if (data != null && data.field_3761 != null) {
            class_639 addr = class_639.method_2950(data.field_3761);
            if (addr != null) ServerAddresses.record(addr.method_2952(), addr.method_2954(), address);
        }

        try {
            // Recording happens before connecting, so the resolved IP is kept even if the connect
            // fails.
            return class_2535.method_10753(address, port, useEpoll);
        } catch (RutaHandshakeException e) {
            // The MOTD is set before rethrowing, and the caller still sees the failure.
            if (data != null) Compat.setServerMotd(data, RutaMessages.status(e.code()));
            throw e;
        } finally {
            // The noted address is only needed for this connect attempt
            Ruta.clearNote();
        }
    }

    @Inject(method = "method_3003", at = @At("RETURN"))
    private void espectral$afterPing(class_642 data, Runnable onComplete, CallbackInfo ci) {
        ESPECTRAL_DATA.remove();
        // Also cleared here for pings that return without reaching the connect call, where the
        // redirect's finally never runs.
        Ruta.clearNote();
    }
}
