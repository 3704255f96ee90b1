package es.belratix.menu.mixin;

import net.minecraft.class_1049;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the resource location a simple texture was loaded from. */
@Mixin(class_1049.class)
public interface SimpleTextureAccessor {
    /**
     * Getter only, so the location can't be changed through this interface.
     */
    @Accessor("field_5224") class_2960 espectral$location();
}
