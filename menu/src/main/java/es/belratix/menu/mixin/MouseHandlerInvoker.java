/*
 * Generates callable bridges to the mouse handler's private button and cursor-move callbacks, so
 * other code can drive vanilla mouse handling directly.
 */
package es.belratix.menu.mixin;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes Mouse's private button/move callbacks.
 */
@Mixin(class_312.class)
public interface MouseHandlerInvoker {

    @Invoker("method_1601")
    void espectral$onPress(long window, int button, int action, int mods);

    @Invoker("method_1600")
    void espectral$onMove(long window, double x, double y);
}
