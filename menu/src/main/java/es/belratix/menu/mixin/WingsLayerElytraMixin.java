package es.belratix.menu.mixin;

import es.belratix.menu.cosmetics.render.CosmeticElytra;

import net.minecraft.class_10034;
import net.minecraft.class_2960;
import net.minecraft.class_979;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps the elytra texture for the wing cosmetic's skin without touching the model, so the vanilla elytra pose is kept.
 * The vanilla texture stays when no cosmetic skin applies.
 */
@Mixin(class_979.class)
public abstract class WingsLayerElytraMixin {

    @Inject(method = "method_64084", at = @At("RETURN"), cancellable = true)
    private static void espectral$cosmeticElytra(final class_10034 state, final CallbackInfoReturnable<class_2960> cir) {
        // A null skin keeps the vanilla texture. Any other value replaces it at RETURN, while the
        // model and pose stay untouched.
        final class_2960 skin = CosmeticElytra.skinFor(state);

        if (skin != null) {
            cir.setReturnValue(skin);
        }
    }

}
