/*
 * Multiplies the field of view returned by the hooked renderer method by ZoomEngine's fovScale,
 * but only when the call asks for the FOV setting.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ZoomEngine;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/* ================================================================
 *  Zoom: {@code ZoomEngine.fovScale()} scales down the FOV while zooming.
 * ================================================================ */

@Mixin(class_757.class)
public abstract class GameRendererFovMixin {

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void espectral$applyZoomFov(class_4184 camera, float partialTicks, boolean useFovSetting,
                                        CallbackInfoReturnable<Double> cir) {
        // Calls that do not use the FOV setting keep their vanilla value untouched.
        if (!useFovSetting) return;
        float scale = ZoomEngine.getInstance().fovScale();
        // Scales of 0.999 or above count as not zoomed, so vanilla's value stands; a scale of 0.25
        // turns 70 into 17.5.
        if (scale < 0.999f) {
            cir.setReturnValue(cir.getReturnValueD() * scale);
        }
    }
}
