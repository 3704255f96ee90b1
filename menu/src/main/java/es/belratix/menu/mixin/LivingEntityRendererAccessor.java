/*
 * Gives read and write access to class_922's field_4737; @Mutable lets the setter assign it even
 * if the field is declared final.
 */
package es.belratix.menu.mixin;

import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The entity model field of the living entity renderer. */
@Mixin(class_922.class)
public interface LivingEntityRendererAccessor {

    @Accessor("field_4737")
    class_583<?> espectral$getModel();

    @Mutable
    @Accessor("field_4737")
    void espectral$setModel(class_583<?> model);
}
