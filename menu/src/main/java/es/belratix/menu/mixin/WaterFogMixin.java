/*
 * Hooks the return of the fog setup so that ClearWaterEngine.applyWaterFog gets the fog data after
 * vanilla code has filled it in. It can then change that data before it is used. Only the fog data
 * is passed on; the entity, position, level, render distance and timing arguments are ignored.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ClearWaterEngine;

import net.minecraft.class_11403;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_638;
import net.minecraft.class_7285;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets Clear Water adjust the underwater fog data after the vanilla fog setup has filled it in.
 */
@Mixin(class_11403.class)
public abstract class WaterFogMixin {

    @Inject(method = "method_42591(Lnet/minecraft/class_7285;Lnet/minecraft/class_1297;Lnet/minecraft/class_2338;Lnet/minecraft/class_638;FLnet/minecraft/class_9779;)V", at = @At("RETURN"))
    private void espectral$pushWaterFogFar(final class_7285 fogData, final class_1297 entity, final class_2338 blockPos, final class_638 level, final float renderDistance, final class_9779 deltaTracker, final CallbackInfo ci) {
        // This runs on every return of the setup, and the hook itself checks neither submersion
        // nor whether the feature is on.
        ClearWaterEngine.getInstance().applyWaterFog(fogData);
    }

}
