/*
 * Runs CosmeticsTick hooks at the end of two class_310 methods: one hands over the client instance
 * each time it returns, and the other calls onDisconnect, ignoring the screen and flag the target
 * was given.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.cosmetics.render.CosmeticsTick;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class CosmeticsTickMixin {

    @Inject(method = "method_1574()V", at = @At("TAIL"))
    private void espectral$cosmeticsTick(CallbackInfo ci) {
        // The cast goes through Object because the mixin class is unrelated to class_310 at
        // compile time.
        CosmeticsTick.onClientTick((class_310) (Object) this);
    }

    @Inject(method = "method_18096(Lnet/minecraft/class_437;Z)V", at = @At("TAIL"))
    private void espectral$cosmeticsDisconnect(class_437 screen, boolean showDisconnectScreen, CallbackInfo ci) {
        CosmeticsTick.onDisconnect();
    }
}
