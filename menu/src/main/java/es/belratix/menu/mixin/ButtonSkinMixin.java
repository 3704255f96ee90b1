package es.belratix.menu.mixin;

import es.belratix.menu.Compat;
import es.belratix.menu.ui.MenuSkin;
import es.belratix.menu.ui.SuiteTheme;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_4264;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reviste los botones y los deslizadores vanilla: pinta fondo y texto propios
 *  y cancela el pintado vanilla.
 *
 *  El valor del deslizador (0.0–1.0) se lee vía {@link SliderValueAccess}.
 *
 *  La interpolación de hover se guarda por instancia. */
@Mixin(class_339.class)
public abstract class ButtonSkinMixin {

    @Shadow public int field_22760;
    @Shadow public int field_22761;
    @Shadow protected int field_22758;
    @Shadow protected int field_22759;
    @Shadow public boolean field_22763;
    @Shadow protected float field_22765;
    @Shadow public abstract boolean method_25367();
    @Shadow public abstract class_2561 method_25369();

    /** hover para el TINTE del texto. */
    private float espectral$hover;
    private long espectral$lastMs = -1L;

    @Inject(method = "method_48579(Lnet/minecraft/class_332;IIF)V", at = @At("HEAD"), cancellable = true)
    private void espectral$skinButton(class_332 gfx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        class_339 self = (class_339) (Object) this;
        // Only class_4264 and class_357 instances are skinned; any other widget, or skinning
        // turned off, keeps vanilla painting.
        if (!MenuSkin.skinWidgets() || !(self instanceof class_4264 || self instanceof class_357)) return;

        long nowMs = class_156.method_658();
        // dt is 0 on the first paint and capped at 0.1 s, so a long gap between paints cannot make
        // the hover ease jump.
        float dt = espectral$lastMs < 0 ? 0f : Math.min(0.1f, (nowMs - espectral$lastMs) / 1000f);
        espectral$lastMs = nowMs;
        boolean hot = field_22763 && method_25367();
        espectral$hover = MenuSkin.easeHover(espectral$hover, hot, dt);

        if (self instanceof class_357) {
            // Deslizador: raíl completo y después el tirador de 8 px en la posición del valor.
            MenuSkin.paintSlider(gfx, field_22760, field_22761, field_22758, field_22759, false, field_22763, hot, field_22765);
            double value = ((SliderValueAccess) self).espectral$value();
            // The 8 px handle travels over width - 8. For example, width 150 and value 0.5 place
            // it 71 px from the left edge.
            int handleX = field_22760 + (int) (value * (field_22758 - 8));
            MenuSkin.paintSlider(gfx, handleX, field_22761, 8, field_22759, true, field_22763, hot, field_22765);
        } else {
            MenuSkin.paintButton(gfx, field_22760, field_22761, field_22758, field_22759, field_22763, espectral$hover, field_22765);
        }

        // Texto centrado + tinte por hover; la opacidad sigue a `alpha` del widget.
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        int color = field_22763 ? SuiteTheme.lerpArgb(0xFFE8E6E1, SuiteTheme.accentBright(), espectral$hover) : 0xFF9AA0A8;
        // Text alpha stays within 4–255; an alpha of 0.5 gives 128.
        int a = Math.max(4, Math.min(255, Math.round(field_22765 * 255f)));
        color = (a << 24) | (color & 0xFFFFFF);
        int tx = field_22760 + field_22758 / 2;
        // Centres 8 px tall text, so a height of 20 gives y + 6.
        int ty = field_22761 + (field_22759 - 8) / 2;
        Compat.uiTextCentered(gfx, font, method_25369(), tx, ty, color, true);
        // Cancelling at HEAD stops the vanilla background and label from being drawn over this.
        ci.cancel();
    }
}
