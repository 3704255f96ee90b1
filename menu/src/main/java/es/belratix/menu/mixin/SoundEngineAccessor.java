package es.belratix.menu.mixin;

import net.minecraft.class_1140;
import net.minecraft.class_4235;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/// Exposes the sound engine's private channel access.
@Mixin(class_1140.class)
public interface SoundEngineAccessor {

    /**
     * Reached from the sound manager through SoundManagerAccessor, then this accessor.
     */
    @Accessor("field_18949")
    class_4235 espectral$channelAccess();
}
