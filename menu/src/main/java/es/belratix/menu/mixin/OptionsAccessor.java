/*
 * Generated getter and setter for the options' key mapping array.
 */
package es.belratix.menu.mixin;

import net.minecraft.class_304;
import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes Options' keyMappings array for reading and replacing.
 */
@Mixin(class_315.class)
public interface OptionsAccessor {

    @Accessor("field_1839")
    class_304[] espectral$getKeyMappings();

    @Mutable
    @Accessor("field_1839")
    void espectral$setKeyMappings(class_304[] keyMappings);
}
