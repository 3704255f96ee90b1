/*
 * Puts a player head in front of background chat lines whose content ChatHeads maps to a skin. At
 * HEAD of handleMessage it draws the head through Compat at x 0 and the line's y, then shifts the
 * pose 10 to the right so the line itself is drawn after the head. At TAIL it shifts the pose back
 * by 10.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ChatHeads;
import es.belratix.menu.Compat;

import java.util.function.Consumer;

import net.minecraft.class_332;
import net.minecraft.class_5481;
import net.minecraft.class_8685;

import org.joml.Matrix3x2f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net/minecraft/client/gui/components/ChatComponent$DrawingBackgroundGraphicsAccess")
public abstract class DrawingBackgroundGraphicsAccessMixin {

    @Shadow @Final private class_332 graphics;

    @Shadow public abstract void updatePose(Consumer<Matrix3x2f> transform);

    @Inject(method = "handleMessage(IFLnet/minecraft/class_5481;)Z", at = @At("HEAD"))
    private void espectral$drawChatHead(int y, float alpha, class_5481 content,
            CallbackInfoReturnable<Boolean> cir) {
        class_8685 skin = ChatHeads.skinForContent(content);
        if (skin == null) {
            return;
        }
        Compat.drawChatHead(graphics, skin, 0, y, 8);
        // Everything the target draws after this point lands 10 units further right.
        updatePose(pose -> pose.translate(10.0F, 0.0F));
    }

    @Inject(method = "handleMessage(IFLnet/minecraft/class_5481;)Z", at = @At("TAIL"))
    private void espectral$unshiftChatHead(int y, float alpha, class_5481 content,
            CallbackInfoReturnable<Boolean> cir) {
        // The skin is looked up again rather than remembered, so the pose is shifted back only if
        // skinForContent still returns a skin for the same content.
        if (ChatHeads.skinForContent(content) == null) {
            return;
        }
        updatePose(pose -> pose.translate(-10.0F, 0.0F));
    }
}
