/*
 * Exposes class_922's method_4046 as espectral$addLayer, so other code can pass it a class_3887
 * and read the boolean result.
 */
package es.belratix.menu.mixin;

import net.minecraft.class_3887;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_922.class)
public interface LivingEntityLayerAccess {
    @Invoker("method_4046")
    boolean espectral$addLayer(class_3887<?, ?> layer);
}
