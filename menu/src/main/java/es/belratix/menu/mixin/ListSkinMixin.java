/*
 * Reskins class_350 lists while MenuSkin.skinWidgets() is true. Two HEAD hooks paint MenuSkin's
 * glass and edge lines over the list's bounds and then cancel the vanilla drawing. Two ModifyArg
 * hooks recolor the selected entry's outline and fill. When skinWidgets() is false, every hook
 * leaves vanilla behavior as it is.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ui.MenuSkin;

import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_350;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_350.class)
public abstract class ListSkinMixin {

    /** Glass fill in place of the vanilla list background. */
    @Inject(method = "method_57715(Lnet/minecraft/class_332;)V", at = @At("HEAD"), cancellable = true)
    private void espectral$glassList(class_332 gfx, CallbackInfo ci) {
        if (!MenuSkin.skinWidgets()) return;
        // The list's position and size come from its class_339 getters; cancelling afterwards
        // means only MenuSkin's paint shows.
        class_339 list = (class_339) (Object) this;
        MenuSkin.paintListGlass(gfx, list.method_46426(), list.method_46427(),
                list.method_55442(), list.method_55443());
        ci.cancel();
    }

    /** Accent edge lines in place of the vanilla list separators. */
    @Inject(method = "method_57713(Lnet/minecraft/class_332;)V", at = @At("HEAD"), cancellable = true)
    private void espectral$accentEdges(class_332 gfx, CallbackInfo ci) {
        if (!MenuSkin.skinWidgets()) return;
        class_339 list = (class_339) (Object) this;
        MenuSkin.paintListEdges(gfx, list.method_46426(), list.method_46427(),
                list.method_55442(), list.method_55443());
        ci.cancel();
    }

    /** Outline of the box behind the selected entry. */
    @ModifyArg(method = "method_44398(Lnet/minecraft/class_332;Lnet/minecraft/class_350$class_351;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25294(IIIII)V", ordinal = 0),
            index = 4)
    private int espectral$selectionOutline(int color) {
        // Ordinal 0 picks the first method_25294 call in method_44398, and index 4 picks its fifth
        // argument; selectionOutline receives the vanilla color and derives the new one from it.
        return MenuSkin.skinWidgets() ? MenuSkin.selectionOutline(color) : color;
    }

    /** Fill behind the selected entry: a translucent dark tint. */
    @ModifyArg(method = "method_44398(Lnet/minecraft/class_332;Lnet/minecraft/class_350$class_351;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_25294(IIIII)V", ordinal = 1),
            index = 4)
    private int espectral$selectionFill(int color) {
        // Unlike the outline, the fill ignores the vanilla color and uses the fixed SELECT_FILL;
        // ordinal 1 is the second method_25294 call.
        return MenuSkin.skinWidgets() ? MenuSkin.SELECT_FILL : color;
    }
}
