/*
 * Checks each mouse button event before vanilla handles it, and stops vanilla handling whenever
 * MenuBall reports it used the press.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ui.MenuBall;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards mouse button presses to {@link MenuBall}; presses it consumes are
 * not passed on to vanilla.
 */
@Mixin(class_312.class)
public abstract class MenuBallInputMixin {

    @Shadow @Final private class_310 field_1779;

    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void espectral$menuBallPress(long window, int button, int action, int mods, CallbackInfo ci) {
        if (field_1779 == null) return;
        // Events from any window other than the client's own main window pass straight to vanilla.
        if (window != field_1779.method_22683().method_4490()) return;
        // A true result cancels the callback, so vanilla never receives that button event.
        if (MenuBall.get().onMouseButton(field_1779, button, action)) {
            ci.cancel();
        }
    }
}
