package es.belratix.menu.mixin;

import es.belratix.menu.EmoteEngine;

import net.minecraft.class_1309;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Emote pose override — fires after vanilla {@code setupAnim} so our override
 * lands on top of the normal animation.
 */
@Mixin(class_591.class)
public abstract class PlayerModelEmoteMixin<T extends class_1309> {

    /**
     * At TAIL, every vanilla angle is already set, so whatever pose() writes wins for this frame.
     * It runs for every entity this model animates, not only the local player.
     */
    @Inject(
            method = "method_17087(Lnet/minecraft/class_1309;FFFFF)V",
            at = @At("TAIL"))
    private void espectral$applyEmotePose(
            T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, CallbackInfo ci) {
        EmoteEngine.getInstance().pose((class_591)(Object)this, entity);
    }
}
