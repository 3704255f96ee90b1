package es.belratix.menu.mixin;

import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes Keyboard's private {@code keyPress} callback.
 */
@Mixin(class_309.class)
public interface KeyboardHandlerInvoker {

    /**
     * Forwards all five arguments to the private method_1466 as given.
     */
    @Invoker("method_1466")
    void espectral$keyPress(long window, int key, int scancode, int action, int modifiers);

    /** The private character callback, through which typed text reaches the screen. */
    @Invoker("method_1457")
    void espectral$charTyped(long window, int codePoint, int modifiers);
}
