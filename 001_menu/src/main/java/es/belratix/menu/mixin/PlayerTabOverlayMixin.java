package es.belratix.menu.mixin;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.cosmetics.Cosmetics;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tab-list cosmetics:
 * <ul>
 *   <li>{@link #espectral$decorateTabBadge} — decorates the display name with
 *       the player's cosmetics.</li>
 *   <li>{@link #espectral$tabHeadsOffline} — shows player heads when the tabheads feature is enabled.</li>
 * </ul>
 */
@Mixin(class_355.class)
public abstract class PlayerTabOverlayMixin {

    /**
     * At RETURN this wraps whatever name method_1918 produced. The return value is replaced on
     * every call, even when decorateNameTag adds nothing.
     */
    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void espectral$decorateTabBadge(class_640 info, CallbackInfoReturnable<class_2561> cir) {
        // Entries whose method_2966 is null have no id to look up, so the vanilla name is kept.
        if (info == null || info.method_2966() == null) return;
        class_2561 base = cir.getReturnValue();
        class_2561 decorated = Cosmetics.decorateNameTag(base, info.method_2966().getId());
        cir.setReturnValue(decorated);
    }

    // Vanilla shows heads only on encrypted connections; tabheads shows them regardless.
    @Redirect(
        method = "method_1919",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/class_2535;method_10771()Z"))
    private boolean espectral$tabHeadsOffline(class_2535 connection) {
        // With tabheads on, the connection check is not even called; otherwise its own result
        // passes through unchanged.
        if (ClientConfig.getInstance().isFeatureEnabled("tabheads")) {
            return true;
        }
        return connection.method_10771();
    }
}
