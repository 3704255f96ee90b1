package es.belratix.menu.mixin.ui;

import es.belratix.menu.ui.Gfx;
import es.belratix.menu.ui.MenuSkin;
import es.belratix.menu.ui.SuiteTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Repaints every button with the menu skin and cancels the stock
 * {@code drawButton} body while the skin is active.
 */
@Mixin(GuiButton.class)
public abstract class GuiButtonMixin {

    @Shadow public int width, height, xPosition, yPosition;
    @Shadow public String displayString;
    @Shadow public boolean enabled, visible;
    /** Kept up to date here, the same way the stock body sets it. */
    @Shadow protected boolean hovered;
    /** Custom text colour; not remapped. */
    @Shadow(remap = false) public int packedFGColour;

    @Unique private float espectral$hover;
    @Unique private long espectral$lastMs = -1;

    @Shadow
    protected abstract void mouseDragged(Minecraft mc, int mouseX, int mouseY);

    @Inject(method = "drawButton", at = @At("HEAD"), cancellable = true)
    private void espectral$skin(Minecraft mc, int mouseX, int mouseY, CallbackInfo ci) {
        // A hidden button or an inactive skin returns without cancelling, so the stock drawButton
        // body runs as usual.
        if (!visible || !MenuSkin.skinWidgets()) return;

        // Vanilla's hover test
        hovered = mouseX >= xPosition && mouseY >= yPosition
            && mouseX < xPosition + width && mouseY < yPosition + height;
        long now = Minecraft.getSystemTime();
        // Frame time in seconds, capped at 0.1 so a long pause (say 2 s) eases only one tenth of a
        // second. The first frame has lastMs -1 and uses 0.
        float dt = espectral$lastMs < 0 ? 0f : Math.min(0.1f, (now - espectral$lastMs) / 1000f);
        espectral$lastMs = now;
        espectral$hover = MenuSkin.easeHover(espectral$hover, hovered && enabled, dt);

        MenuSkin.paintButton(xPosition, yPosition, width, height, enabled, espectral$hover, 1f);
        // mouseDragged still has to run: the stock slider updates its value in it.
        mouseDragged(mc, mouseX, mouseY);

        // Text: packedFGColour when set, grey when disabled, otherwise eased
        // toward the bright accent as the hover grows.
        int color = packedFGColour != 0 ? (packedFGColour | 0xFF000000)
            : !enabled ? 0xFF8A8F98
            : SuiteTheme.lerpArgb(0xFFE8E6E1, SuiteTheme.accentBright(), espectral$hover);
        // Treats the label as 8 pixels tall, so a 20-high button puts the text 6 pixels down.
        Gfx.textCentered(displayString, xPosition + width / 2, yPosition + (height - 8) / 2, color, true);
        // Cancelling only after painting keeps the stock body from drawing over the skin.
        ci.cancel();
    }
}
