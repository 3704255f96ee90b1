package es.belratix.menu.mixin;

import es.belratix.menu.ui.MenuBall;
import es.belratix.menu.ui.MenuSkin;

import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4587;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Outside a world, screens paint the MenuSkin backdrop instead of the vanilla dirt background.
///
/// The MenuBall is painted on top of every screen after it has rendered.
@Mixin(class_437.class)
public abstract class ScreenSkinMixin {

    @Shadow public int field_22789;
    @Shadow public int field_22790;

    @Inject(method = "method_25434", at = @At("HEAD"), cancellable = true)
    private void espectral$skinDirtBackdrop(int vOffset, CallbackInfo ci) {
        if (MenuSkin.outOfWorld()) {
            // This method gets no pose stack, so the backdrop is painted with a fresh one.
            class_4587 poseStack = new class_4587();
            MenuSkin.paintBackdrop(poseStack, field_22789, field_22790);
            // Cancelling keeps the vanilla background from painting over the backdrop.
            ci.cancel();
        }
    }

    @Inject(method = "method_25394(Lnet/minecraft/class_332;IIF)V", at = @At("TAIL"))
    private void espectral$paintMenuBall(class_332 gfx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // TAIL so the ball is painted over everything the screen drew. The cast goes through
        // Object because the compiler sees the mixin type.
        MenuBall.get().paint(gfx, (class_437) (Object) this);
    }
}
