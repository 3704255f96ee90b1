/*
 * After the list's render method finishes, server-selection lists get their Ruta column painted by
 * RutaRouteIcon.paintColumn, using the client font and the current mouse position.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ruta.RutaRouteIcon;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_350;
import net.minecraft.class_4267;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Paints the Ruta column after the server list has rendered, so the rows cannot hide it.
 */
@Mixin(class_350.class)
public abstract class ServerListRutaColumnMixin {

    @Inject(method = "method_48579(Lnet/minecraft/class_332;IIF)V", at = @At("TAIL"))
    private void espectral$paintRutaColumn(final class_332 gfx, final int mouseX, final int mouseY, final float partialTick, final CallbackInfo ci) {
        // Other list subclasses share this render method, so this check limits the column to
        // server-selection lists.
        if (((Object) this instanceof class_4267 selection)) {
            final class_310 minecraft = class_310.method_1551();

            // Skips painting while the client or its font is unavailable, because paintColumn
            // needs the font.
            if (minecraft == null || minecraft.field_1772 == null) {
                return;
            }

            RutaRouteIcon.paintColumn(gfx, minecraft.field_1772, selection, mouseX, mouseY);
        }
    }

}
