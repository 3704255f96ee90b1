package es.belratix.menu.mixin;

import es.belratix.menu.ClearWaterEngine;
import es.belratix.menu.LowFireEngine;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Drives two screen overlay effects in `class_4603`:
///
/// - LowFireEngine shifts the overlay drawn by `method_23070` down by pushing a translated pose
///   on the way in and popping it on the way out.
/// - ClearWaterEngine cancels the overlay drawn by `method_23069`.
@Mixin(class_4603.class)
public abstract class ScreenEffectsMixin {

    /**
     * The push here and the pop at RETURN each test isEnabled on their own. Both must see the same
     * value within one call, or the pose stack is left unbalanced.
     */
    @Inject(method = "method_23070", at = @At("HEAD"))
    private static void espectral$lowFirePush(class_310 minecraft, class_4587 poseStack, CallbackInfo ci) {
        if (LowFireEngine.getInstance().isEnabled()) {
            poseStack.method_22903();
            // Move the overlay down by a quarter.
            poseStack.method_22904(0.0, LowFireEngine.FIRE_Y_OFFSET, 0.0);
        }
    }

    /**
     * A RETURN injection only runs on a normal return.
     */
    @Inject(method = "method_23070", at = @At("RETURN"))
    private static void espectral$lowFirePop(class_310 minecraft, class_4587 poseStack, CallbackInfo ci) {
        if (LowFireEngine.getInstance().isEnabled()) {
            poseStack.method_22909();
        }
    }

    @Inject(method = "method_23069", at = @At("HEAD"), cancellable = true)
    private static void espectral$clearWaterOverlay(class_310 minecraft, class_4587 poseStack, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole overlay draw for this call.
        if (ClearWaterEngine.getInstance().isEnabled()) {
            ci.cancel();
        }
    }
}
