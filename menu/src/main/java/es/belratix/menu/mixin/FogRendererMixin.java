package es.belratix.menu.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import es.belratix.menu.ClearWaterEngine;
import es.belratix.menu.FogEngine;

import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_4184;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Ajusta la niebla tras setupFog según los motores activos: en agua con
 *  ClearWater la aleja; fuera de fluidos con FogEngine fija sus planos. */
@Mixin(class_758.class)
public abstract class FogRendererMixin {

    /**
     * Runs at TAIL so these planes overwrite the values vanilla setupFog has just set.
     */
    @Inject(method = "method_3211",
            at = @At("TAIL"))
    private static void espectral$afterSetupFog(class_4184 camera,
            class_758.class_4596 mode, float viewDistance, boolean thickFog,
            CallbackInfo ci) {
        if (camera == null) return;
        // Con ceguera se deja la niebla vanilla.
        class_310 mc = class_310.method_1551();
        // Checked first so that blindness wins over both ClearWater and FogEngine.
        if (mc != null && mc.field_1724 instanceof class_1309
                && mc.field_1724.method_6059(class_1294.field_5919)) {
            return;
        }
        class_3610 fluid = camera.method_19334();
        if (fluid.method_15767(class_3486.field_15517)) {
            // Dentro del agua: ClearWater aleja la niebla.
            if (ClearWaterEngine.getInstance().isEnabled()) {
                RenderSystem.fogStart(ClearWaterEngine.WATER_FOG_START);
                // The end plane is at least 1024, or the view distance if that is larger.
                RenderSystem.fogEnd(Math.max(viewDistance, ClearWaterEngine.WATER_FOG_END));
            }
            return;
        }
        // Lava returns before the FogEngine check, so FogEngine never changes lava fog.
        if (fluid.method_15767(class_3486.field_15518)) {
            // En lava se deja la niebla vanilla.
            return;
        }
        // FogEngine planes are fixed at 768–1024 and ignore viewDistance.
        if (!FogEngine.isEnabled()) return;
        // Fuera de fluidos: planos fijos de FogEngine.
        RenderSystem.fogStart(768f);
        RenderSystem.fogEnd(FogEngine.FAR);
    }
}
