package es.belratix.menu.mixin;

import es.belratix.menu.ClientConfig;

import net.minecraft.class_2535;
import net.minecraft.class_355;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Forces player heads in the tab menu when the "tabheads" feature is enabled, regardless of what the connection reports. Redirects the exact spot
 * where the tab list render queries that connection check.
 */
@Mixin(class_355.class)
public abstract class PlayerTabOverlayHeadsMixin {

    @Redirect(
            method = "method_1919(Lnet/minecraft/class_332;ILnet/minecraft/class_269;Lnet/minecraft/class_266;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2535;method_10771()Z")
    )
    private boolean espectral$forceTabHeads(final class_2535 connection) {
        // With the feature on, the check always reports true. With it off, the connection's own
        // answer is passed through, so disabling restores vanilla behaviour.
        if (ClientConfig.getInstance().isFeatureEnabled("tabheads")) {
            return true;
        }
        return connection.method_10771();
    }

}
