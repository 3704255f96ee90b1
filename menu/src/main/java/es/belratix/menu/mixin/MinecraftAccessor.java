/*
 * Generates a static getter for the client's static FPS field. Mixin replaces the body, so the
 * AssertionError fires only if the accessor is never applied.
 */
package es.belratix.menu.mixin;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/* ================================================================
 *  Exposes the client's current FPS counter.
 * ================================================================ */

@Mixin(class_310.class)
public interface MinecraftAccessor {
    @Accessor("field_1738")
    static int espectral$getFps() { throw new AssertionError(); }
}
