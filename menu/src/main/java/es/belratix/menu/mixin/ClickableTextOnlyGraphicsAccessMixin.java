/*
 * Wraps the per-line handleMessage call in a pair of pose translations. HEAD shifts the pose 10
 * units right and TAIL shifts it 10 back, but only when ChatHeads.skinForContent finds a skin for
 * the line's content. Each hook repeats the lookup, so the pair stays balanced only if
 * skinForContent gives the same answer for the same content at HEAD and at TAIL.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ChatHeads;

import java.util.function.Consumer;

import net.minecraft.class_5481;

import org.joml.Matrix3x2f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shifts any line with a mapped skin right by the head's width while the line is
 * handled, and translates back afterwards.
 */
@Mixin(targets = "net/minecraft/client/gui/components/ChatComponent$ClickableTextOnlyGraphicsAccess")
public abstract class ClickableTextOnlyGraphicsAccessMixin {

    /**
     * Shadowed so the hooks can call the target's own updatePose with a lambda that changes the
     * pose matrix.
     */
    @Shadow
    public abstract void updatePose(Consumer<Matrix3x2f> updater);

    @Inject(method = "handleMessage(IFLnet/minecraft/class_5481;)Z", at = @At("HEAD"))
    private void espectral$shiftForChatHead(int y, float alpha, class_5481 content,
                                            CallbackInfoReturnable<Boolean> cir) {
        if (ChatHeads.skinForContent(content) == null) {
            return;
        }
        // For example, a line with a mapped skin is handled with its x offset raised by 10, and
        // the TAIL hook subtracts the same 10 afterwards.
        updatePose(pose -> pose.translate(10.0F, 0.0F));
    }

    @Inject(method = "handleMessage(IFLnet/minecraft/class_5481;)Z", at = @At("TAIL"))
    private void espectral$unshiftForChatHead(int y, float alpha, class_5481 content,
                                              CallbackInfoReturnable<Boolean> cir) {
        if (ChatHeads.skinForContent(content) == null) {
            return;
        }
        updatePose(pose -> pose.translate(-10.0F, 0.0F));
    }
}
