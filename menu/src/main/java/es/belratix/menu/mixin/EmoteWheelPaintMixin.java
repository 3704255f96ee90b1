/*
 * Hooks the end of the class_437 method that takes a class_332, two ints and a float, so that an
 * EmoteWheelScreen paints its wheel over whatever that method drew. Other screens pass through
 * unchanged.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ui.EmoteWheelScreen;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Paints the radial wheel after the emote wheel screen has rendered.
 */
@Mixin(class_437.class)
public abstract class EmoteWheelPaintMixin {

    @Inject(method = "method_25394(Lnet/minecraft/class_332;IIF)V", at = @At("TAIL"))
    private void espectral$paintEmoteWheel(class_332 gfx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if ((Object) this instanceof EmoteWheelScreen wheel) {
            class_310 minecraft = class_310.method_1551();
            // When method_1551 returns no client, null is passed in place of field_1772, so paint
            // must accept a null there.
            wheel.paint(gfx, wheel.field_22789, wheel.field_22790, mouseX, mouseY,
                    minecraft != null ? minecraft.field_1772 : null);
        }
    }
}
