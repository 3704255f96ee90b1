package es.belratix.menu.mixin;

import net.minecraft.class_357;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/// Exposes the private current value of a slider widget.
@Mixin(class_357.class)
public interface SliderValueAccess {

    /**
     * Getter only, so the value can't be written here.
     */
    @Accessor("field_22753")
    double espectral$value();
}
