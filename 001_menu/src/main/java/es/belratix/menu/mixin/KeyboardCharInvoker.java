package es.belratix.menu.mixin;

import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes Keyboard's private character callback, through which typed text reaches the screen.
 */
@Mixin(class_309.class)
public interface KeyboardCharInvoker {

    @Invoker("method_1457")
    void espectral$charTyped(long window, int codePoint, int modifiers);
}
