package es.belratix.menu.mixin;

import es.belratix.menu.FullbrightEngine;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fullbright: while the feature is enabled, every lightmap pixel is forced to
 * full white and the vanilla lightmap update is skipped.
 */
@Mixin(class_765.class)
public abstract class LightmapFullbrightMixin {

    @Shadow @Final private class_1043 field_4138;        // lightTexture (DynamicTexture)
    @Shadow @Final private class_1011 field_4133;        // lightPixels (NativeImage)
    @Shadow private boolean field_4135;                   // updateLightTexture

    /**
     * Records whether the white lightmap is in place. Turning the feature off then marks the
     * lightmap dirty exactly once.
     */
    private boolean espectral$wasFullbright;

    @Inject(method = "method_3313", at = @At("HEAD"), cancellable = true)
    private void espectral$fullbright(float partialTicks, CallbackInfo ci) {
        boolean on = FullbrightEngine.isEnabled();
        if (on) {
            // The 16x16 image is rewritten only on first enable or after something sets
            // field_4135. Otherwise the white pixels are still there.
            if (!espectral$wasFullbright || field_4135) {
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        field_4133.method_4305(x, y, 0xFFFFFFFF);
                    }
                }
                // All 256 pixels are written before method_4524 runs. Clearing field_4135 stops
                // the next call from rewriting them again.
                field_4138.method_4524();
                field_4135 = false;
                espectral$wasFullbright = true;
            }
            // Cancelled on every call while enabled, so vanilla never overwrites the white pixels.
            ci.cancel();
        } else if (espectral$wasFullbright) {
            // Mark the lightmap dirty so vanilla rebuilds it.
            espectral$wasFullbright = false;
            field_4135 = true;
        }
    }
}
