/*
 * Takes over three class_437 background steps with MenuSkin drawing. The first hook always paints
 * the backdrop and cancels vanilla. The second cancels vanilla only when
 * MenuSkin.consumeBackdrop() returns true. The third substitutes MenuSkin's dim only while
 * outOfWorld() holds.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ui.MenuSkin;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the screen background with the menu art. */
@Mixin(class_437.class)
public abstract class MenuBackdropMixin {

    @Inject(method = "method_57728(Lnet/minecraft/class_332;F)V", at = @At("HEAD"), cancellable = true)
    private void espectral$menuArt(class_332 gfx, float partialTick, CallbackInfo ci) {
        class_437 screen = (class_437) (Object) this;
        // There is no condition here: every call of method_57728 on any screen is replaced by
        // paintBackdrop.
        MenuSkin.paintBackdrop(gfx, screen.field_22789, screen.field_22790);
        ci.cancel();
    }

    @Inject(method = "method_57734(Lnet/minecraft/class_332;)V", at = @At("HEAD"), cancellable = true)
    private void espectral$noBlurOverArt(class_332 gfx, CallbackInfo ci) {
        // This is checked on each call; when it returns false, the vanilla method runs as usual.
        if (MenuSkin.consumeBackdrop()) {
            ci.cancel();
        }
    }

    /** Out of a world: the skin's own dim instead of the vanilla one. */
    @Inject(method = "method_57736(Lnet/minecraft/class_332;IIII)V", at = @At("HEAD"), cancellable = true)
    private void espectral$menuDim(class_332 gfx, int x, int y, int width, int height, CallbackInfo ci) {
        if (MenuSkin.outOfWorld()) {
            MenuSkin.paintMenuDim(gfx, x, y, width, height);
            ci.cancel();
        }
    }
}
