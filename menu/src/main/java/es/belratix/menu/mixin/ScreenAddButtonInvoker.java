package es.belratix.menu.mixin;

import net.minecraft.class_339;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Lets code outside a screen add a widget to it. */
@Mixin(class_437.class)
public interface ScreenAddButtonInvoker {

    /**
     * Typed on T, so the caller gets its own widget type back without a cast.
     */
    @Invoker("method_25411")
    <T extends class_339> T espectral$addButton(T button);
}
