/*
 * Injects at HEAD, so ChatHeads.clear() runs before any of the target method's own code and
 * whatever the details argument holds.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ChatHeads;

import net.minecraft.class_8673;
import net.minecraft.class_9812;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Drops every resolved chat head when the connection is lost. */
@Mixin(class_8673.class)
public abstract class ChatDisconnectMixin {
    @Inject(method = "method_10839(Lnet/minecraft/class_9812;)V", at = @At("HEAD"))
    private void espectral$clearChatHeads(class_9812 details, CallbackInfo ci) {
        ChatHeads.clear();
    }
}
