package es.belratix.menu.mixin;

import es.belratix.menu.geoip.ServerAddresses;
import es.belratix.menu.ruta.Ruta;

import java.net.InetSocketAddress;
import java.util.Optional;

import net.minecraft.class_6368;
import net.minecraft.class_6370;
import net.minecraft.class_639;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Notes the address being resolved for Ruta and feeds the GeoIP lookup with the {@link InetSocketAddress} the game resolved.
 *
 * <p>Passive: this is the resolution the game performs anyway; nothing here initiates a DNS lookup.
 *
 * <p>An empty result is simply not recorded.
 */
@Mixin(class_6370.class)
public abstract class ServerNameResolverMixin {

    /**
     * Every resolution overwrites the note. A null address clears it so an earlier note cannot
     * carry over.
     */
    @Inject(method = "method_36907", at = @At("HEAD"))
    private void espectral$rutaArm(final class_639 address, final CallbackInfoReturnable<Optional<class_6368>> cir) {
        if (address == null) {
            Ruta.clearNote();
        } else {
            Ruta.noteAddress(address.method_2952(), address.method_2954());
        }
    }

    @Inject(method = "method_36907", at = @At("RETURN"))
    private void espectral$recordResolvedAddress(final class_639 address, final CallbackInfoReturnable<Optional<class_6368>> cir) {
        if (address == null) {
            return;
        }

        // The result may be null or empty. Only a present value with a non-null socket address is
        // recorded, keyed by the same two values given to noteAddress.
        final Optional<class_6368> resolved = cir.getReturnValue();

        if (resolved == null) {
            return;
        }

        resolved.ifPresent(value -> {
            final InetSocketAddress socketAddress = value.method_36902();

            if (socketAddress != null) {
                ServerAddresses.record(address.method_2952(), address.method_2954(), socketAddress);
            }
        });
    }

}
