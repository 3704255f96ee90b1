package es.belratix.menu.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import es.belratix.menu.FogEngine;

import net.minecraft.class_4184;
import net.minecraft.class_5636;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pushes the vanilla far-plane fog out to the horizon when the fog engine is
 * enabled and the camera is not inside a fluid.
 */
@Mixin(class_758.class)
public abstract class AtmosphericFogMixin {

    /**
     * At TAIL, so these values override the ones the vanilla method has just set.
     */
    @Inject(method = "method_3211(Lnet/minecraft/class_4184;Lnet/minecraft/class_758$class_4596;FZF)V", at = @At("TAIL"))
    private static void espectral$pushAtmosphericFogFar(class_4184 camera, class_758.class_4596 fogMode,
            float renderDistance, boolean fog, float tickDelta, CallbackInfo ci) {
        if (!FogEngine.isEnabled()) return;

        // Only when the camera is not submerged; fluid fog is left untouched.
        if (camera != null && camera.method_19334() == class_5636.field_27888) {
            // Start and end are both 1024 blocks, so no fog gradient appears closer than that.
            RenderSystem.setShaderFogStart(FogEngine.FAR);
            RenderSystem.setShaderFogEnd(FogEngine.FAR);
        }
    }
}
