/*
 * Paints the background for the mod's suite screens after the base screen background render
 * finishes. It reads the client font and the screen's width and height, then sends the screen to
 * the painter for its type: suite and confirm screens go to static SuitePainter methods, and
 * sheets paint themselves. Any other screen is left as rendered.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ui.SuiteConfirmScreen;
import es.belratix.menu.ui.SuitePainter;
import es.belratix.menu.ui.SuiteScreen;
import es.belratix.menu.ui.SuiteSheet;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives our suite screens their background at the end of the screen's background render, so no screen's own render override needs touching.
 */
@Mixin(class_437.class)
public abstract class ScreenBackgroundMixin {

    @Inject(method = "method_25420(Lnet/minecraft/class_332;IIF)V", at = @At("TAIL"))
    private void espectral$paintSuiteBackdrop(final class_332 gfx, final int mouseX, final int mouseY, final float partialTick, final CallbackInfo ci) {
        final class_437 self = (class_437) (Object) this;
        final class_310 mc = class_310.method_1551();
        final class_327 font = mc != null ? mc.field_1772 : null;

        // With no font, nothing is painted. This also covers a missing client instance, since the
        // font is null in that case.
        if (font == null) {
            return;
        }

        // The type checks run in order, so a screen that matches more than one type gets only the
        // first matching branch.
        if (self instanceof SuiteScreen suite) {
            SuitePainter.paintSuite(gfx, suite, self.field_22789, self.field_22790, font);
        } else if (self instanceof SuiteSheet sheet) {
            sheet.paintSheet(gfx, self.field_22789, self.field_22790, font);
        } else if (self instanceof SuiteConfirmScreen confirm) {
            SuitePainter.paintConfirm(gfx, confirm, self.field_22789, self.field_22790, font);
        }
    }

}
