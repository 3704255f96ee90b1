package es.belratix.menu.mixin;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import es.belratix.menu.ui.MenuSkin;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Paints sliders as our own glass bar + handle when the widget skin is on, replacing the sprite draw entirely. The caller's alpha is passed on as opacity;
 * when the skin is off the original sprite draw runs unchanged.
 */
@Mixin(class_357.class)
public abstract class SliderSkinMixin {

    @Redirect(
            method = "method_48579(Lnet/minecraft/class_332;IIF)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_52707(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/class_2960;IIIII)V")
    )
    private void espectral$glassSlider(final class_332 gfx, final RenderPipeline pipeline, final class_2960 sprite, final int x, final int y, final int width, final int height, final int color) {
        // Skin off: the original draw runs with exactly the same arguments.
        if (!MenuSkin.skinWidgets()) {
            gfx.method_52707(pipeline, sprite, x, y, width, height, color);
            return;
        }

        final class_339 widget = (class_339) (Object) this;
        // The sprite path alone separates handle from bar. Any path starting with
        // "widget/slider_handle" counts as the handle.
        final boolean handle = sprite.method_12832().startsWith("widget/slider_handle");

        // Alpha is the top byte of the colour: 0x80FFFFFF >>> 24 = 128, giving 128/255 ≈ 0.5
        // opacity. The unsigned shift keeps 0xFF from turning negative.
        MenuSkin.paintSlider(gfx, x, y, width, height, handle, widget.method_37303(), widget.method_25367(), (color >>> 24) / 255F);
    }

}
