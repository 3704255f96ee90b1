/*
 * Injects into every class_350, but both hooks act only when the instance is a class_4267. The
 * column is painted at TAIL of method_25394 so it lands above the rows, while clicks are caught at
 * HEAD of method_25402, before the list handles them.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ruta.RutaRouteIcon;

import net.minecraft.class_310;
import net.minecraft.class_350;
import net.minecraft.class_4267;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Paints the Ruta route icon column over the server list and handles clicks on it.
@Mixin(class_350.class)
public abstract class ServerListRutaMixin {

    @Shadow @Final protected class_310 field_22740;

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void espectral$paintRutaColumn(class_4587 poseStack, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // The (Object) cast lets the instanceof test compile, since the mixin class is not itself
        // related to class_4267; the null check keeps paintColumn from receiving a missing client.
        if ((Object) this instanceof class_4267 && field_22740 != null) {
            RutaRouteIcon.paintColumn(poseStack, field_22740.field_1772, (class_4267) (Object) this, mouseX, mouseY);
        }
    }

    /**
     * When clickColumn reports the click as used, setting the return value to true cancels the
     * list's own click handling; otherwise the original method runs unchanged.
     */
    @Inject(method = "method_25402", at = @At("HEAD"), cancellable = true)
    private void espectral$clickRutaColumn(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if ((Object) this instanceof class_4267
            && RutaRouteIcon.clickColumn((class_4267) (Object) this, mouseX, mouseY, button)) {
            cir.setReturnValue(true);
        }
    }
}
