/*
 * Replaces GuiSlot's list background and its top and bottom overlay bands with the menu skin,
 * cancelling the stock drawing, whenever MenuSkin.skinWidgets() is true; otherwise the stock
 * methods run unchanged.
 */
package es.belratix.menu.mixin.ui;

import es.belratix.menu.ui.MenuSkin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiSlot;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.Tessellator;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skins GuiSlot lists: the container background becomes list glass and the
 * top and bottom overlay bands show the menu backdrop with a hairline.
 */
@Mixin(GuiSlot.class)
public abstract class GuiSlotMixin {

    @Shadow public int width, height, top, bottom, left, right;

    @Inject(method = "drawContainerBackground", at = @At("HEAD"), cancellable = true, remap = false)
    private void espectral$glass(Tessellator tessellator, CallbackInfo ci) {
        if (!MenuSkin.skinWidgets()) return;
        MenuSkin.paintListGlass(left, top, right, bottom);
        ci.cancel();
    }

    @Inject(method = "overlayBackground", at = @At("HEAD"), cancellable = true)
    private void espectral$mask(int startY, int endY, int startAlpha, int endAlpha, CallbackInfo ci) {
        if (!MenuSkin.skinWidgets()) return;
        // The full-screen backdrop is painted, scissored to this band's rows.
        Minecraft mc = Minecraft.getMinecraft();
        ScaledResolution res = new ScaledResolution(mc);
        int scale = res.getScaleFactor();
        int x0 = 0;
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // glScissor takes window pixels counted from the bottom, so scaled rows are multiplied by
        // the scale factor and flipped: with scale 2, displayHeight 480 and a band from 0 to 32, y
        // is 416 and the height is 64.
        GL11.glScissor(x0, mc.displayHeight - endY * scale, mc.displayWidth, (endY - startY) * scale);
        MenuSkin.paintBackdrop(res.getScaledWidth(), res.getScaledHeight());
        // Turned off at once so that later drawing is not clipped to this band.
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        // The line sits on the band's inner edge: its last row endY-1 when the band starts at row
        // 0, otherwise its first row startY.
        MenuSkin.hairline(left, startY == 0 ? endY - 1 : startY, right);
        ci.cancel();
    }
}
