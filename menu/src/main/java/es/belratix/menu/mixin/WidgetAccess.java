package es.belratix.menu.mixin;

import net.minecraft.class_339;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/// Exposes the height and alpha of a `class_339` widget.
@Mixin(class_339.class)
public interface WidgetAccess {

    /**
     * Getters only. Each call reads the widget's current value.
     */
    @Accessor("field_22759")
    int espectral$height();

    @Accessor("field_22765")
    float espectral$alpha();
}
