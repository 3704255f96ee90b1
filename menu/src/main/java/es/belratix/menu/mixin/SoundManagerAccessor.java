package es.belratix.menu.mixin;

import net.minecraft.class_1140;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/// Exposes the sound manager's private sound engine.
@Mixin(class_1144.class)
public interface SoundManagerAccessor {

    /**
     * First step of the chain: manager to engine, then engine to channel access.
     */
    @Accessor("field_5590")
    class_1140 espectral$soundEngine();
}
