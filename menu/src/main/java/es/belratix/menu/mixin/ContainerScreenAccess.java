package es.belratix.menu.mixin;

import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The top-left corner of a container screen.
 */
@Mixin(class_465.class)
public interface ContainerScreenAccess {
    /**
     * Reads the target's field_2776 and field_2800, left then top.
     */
    @Accessor("field_2776") int espectral$leftPos();
    @Accessor("field_2800") int espectral$topPos();
}
