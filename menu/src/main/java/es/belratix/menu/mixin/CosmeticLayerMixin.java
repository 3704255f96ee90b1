/*
 * Each player renderer built gets its own CosmeticLayer, whose parent is that same renderer,
 * registered through LivingEntityLayerAccess. Running at RETURN means the constructor has finished
 * its own setup before the layer is added. The renderer is cast twice, once to the generic
 * layer-parent type the layer takes and once to the accessor used to add it.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.cosmetics.render.CosmeticLayer;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_3883;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Appends the cosmetics layer to the player renderer once it has been constructed.
 */
@Mixin(class_1007.class)
public abstract class CosmeticLayerMixin {

    @Inject(method = "<init>(Lnet/minecraft/class_5617$class_5618;Z)V",
            at = @At("RETURN"))
    private void espectral$addCosmeticLayer(class_5617.class_5618 ctx,
                                            boolean slim,
                                            CallbackInfo ci) {
        // The self reference is cast through Object to the generic renderer type so it can serve
        // as both the layer's parent and the accessor target.
        class_922<?, ?> self = (class_922<?, ?>) (Object) this;
        // The cast fixes the type parameters to class_10055 and class_591 for CosmeticLayer's
        // constructor. Generics are erased, so the cast cannot be checked at runtime.
        @SuppressWarnings("unchecked")
        class_3883<class_10055, class_591> parent =
                (class_3883<class_10055, class_591>) (Object) self;
        ((LivingEntityLayerAccess) self).espectral$addLayer(
                new CosmeticLayer(parent));
    }
}
