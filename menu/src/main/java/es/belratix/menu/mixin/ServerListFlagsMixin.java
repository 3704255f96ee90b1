/*
 * Appends RowExtras drawing to the end of each class_4267.class_4270 entry's render, using the
 * entry's own shadowed client and server data. One RowExtrasLayout lives per entry instance and is
 * handed to every render call.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.geoip.RowExtras;
import es.belratix.menu.geoip.RowExtrasLayout;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4267;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the extra row content after each server entry; skipped while the client or the server data is null. */
@Mixin(class_4267.class_4270.class)
public abstract class ServerListFlagsMixin {

    @Shadow @Final private class_310 field_19119;
    @Shadow @Final private class_642 field_19120;

    // One layout per row, reused across frames.
    private final RowExtrasLayout espectral$layout = new RowExtrasLayout();

    /**
     * TAIL runs after the entry's own drawing, so the extras paint over it; index, height, hovered
     * and delta are accepted to match the signature but not used.
     */
    @Inject(method = "method_25343", at = @At("TAIL"))
    private void espectral$renderExtras(class_332 gfx, int index, int top, int left, int width, int height,
                                        int mouseX, int mouseY, boolean hovered, float delta, CallbackInfo ci) {
        if (field_19119 == null || field_19120 == null) return;
        // The right edge is left + width, so a row at left 10 with width 300 passes 310.
        RowExtras.render(gfx, field_19119.field_1772, espectral$layout, field_19120,
            left, top, left + width, mouseX, mouseY);
    }
}
