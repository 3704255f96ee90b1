/*
 * Adds two buttons in one row near the top of the pause menu when the hooked screen method
 * finishes. The first button opens SuiteScreen, and the second opens the support confirmation
 * built by SuiteConfirmScreen.support. Both buttons go through ScreenAddButtonInvoker, and each
 * receives the pause menu instance so the opened screen can refer back to it.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.Compat;
import es.belratix.menu.cosmetics.Cosmetics;
import es.belratix.menu.ui.SuiteConfirmScreen;
import es.belratix.menu.ui.SuiteScreen;
import es.belratix.menu.ui.SuiteTheme;

import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds Espectral buttons to the pause menu (SuiteScreen + SuiteConfirmScreen).
 */
@Mixin(class_433.class)
public abstract class GameMenuScreenMixin {

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void espectral$addPauseButtons(CallbackInfo ci) {
        // The double cast through Object is needed because the mixin class is not a class_437 at
        // compile time; at runtime this is the injected screen.
        final class_437 self = (class_437) (Object) this;
        class_310 mc = class_310.method_1551();

        int rowX = SuiteTheme.actionRowX(self.field_22789);
        int y = 6;
        ScreenAddButtonInvoker inv = (ScreenAddButtonInvoker) this;

        inv.espectral$addButton(Compat.button(rowX, y, 120, 20,
                Cosmetics.suiteLabel("espectral.title.client"),
                new class_4185.class_4241() {
                    public void onPress(class_4185 b) {
                        Compat.open(mc, new SuiteScreen(self));
                    }
                }));

        // Placed after the 120-wide first button with a 4-pixel gap; with rowX = 10 it starts at x
        // = 134.
        inv.espectral$addButton(Compat.button(rowX + 120 + 4, y, 100, 20,
                Compat.styled(Compat.translatable("espectral.title.support"),
                        SuiteTheme.accentFormat()),
                new class_4185.class_4241() {
                    public void onPress(class_4185 b) {
                        Compat.open(mc, SuiteConfirmScreen.support(self));
                    }
                }));
    }
}
