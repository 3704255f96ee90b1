package es.belratix.menu.mixin;

import es.belratix.menu.ui.EspectralTitleScreen;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Swaps the vanilla title screen for {@link EspectralTitleScreen} at the screen-change funnel ({@code class_310#method_1507}), so every path that opens
 * the title screen gets ours.
 */
@Mixin(class_310.class)
public class TitleSwapMixin {

    @ModifyVariable(method = "method_1507(Lnet/minecraft/class_437;)V", at = @At("HEAD"), argsOnly = true)
    private static class_437 espectral$swap(final class_437 s) {
        // Runs at HEAD on the argument, so method_1507 continues with the replacement. Any
        // class_442 instance, subclasses included, becomes a new EspectralTitleScreen.
        return s instanceof class_442 ? new EspectralTitleScreen() : s;
    }

}
