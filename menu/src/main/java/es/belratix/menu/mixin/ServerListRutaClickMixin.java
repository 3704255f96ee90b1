/*
 * Intercepts the list's mouse-click handler before it runs, but only for server-selection lists.
 * It asks RutaRouteIcon.clickColumn whether the click belongs to the Ruta column.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ruta.RutaRouteIcon;

import net.minecraft.class_11909;
import net.minecraft.class_4267;
import net.minecraft.class_9017;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Activates the Ruta column on server-list clicks, consuming the click when the column handled it.
 */
@Mixin(class_9017.class)
public abstract class ServerListRutaClickMixin {

    @Inject(method = "method_25402(Lnet/minecraft/class_11909;Z)Z", at = @At("HEAD"), cancellable = true)
    private void espectral$clickRutaColumn(final class_11909 event, final boolean doubleClick, final CallbackInfoReturnable<Boolean> cir) {
        // Other list types and a null event return here, so the vanilla click handling proceeds
        // unchanged.
        if (!((Object) this instanceof class_4267 selection) || event == null) {
            return;
        }

        if (RutaRouteIcon.clickColumn(selection, event.comp_4798(), event.comp_4799(), event.method_74245())) {
            // Setting the return value cancels the rest of the vanilla handler, so that handler
            // does not also process the click. If clickColumn returns false, the vanilla handler
            // runs normally.
            cir.setReturnValue(true);
        }
    }

}
