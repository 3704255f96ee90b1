/*
 * Draws the mod's HUD overlays through Compat.drawHudOverlays once the hooked HUD render method
 * has finished. It passes along the draw context and the client instance held by the HUD.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.Compat;

import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/* ================================================================
 *  Draws the Espectral HUD overlays after the vanilla HUD.
 * ================================================================ */

@Mixin(class_329.class)
public abstract class GuiHudMixin {

    @Shadow @Final private class_310 field_2035;

    @Inject(method = "method_1753(Lnet/minecraft/class_332;F)V", at = @At("TAIL"))
    private void espectral$renderHud(class_332 context, float partialTicks, CallbackInfo ci) {
        // Because this runs at TAIL, the overlays are painted over everything vanilla drew this
        // frame.
        Compat.drawHudOverlays(context, field_2035);
    }

}
