package es.belratix.menu.mixin;

import es.belratix.menu.ChatHeads;
import es.belratix.menu.cosmetics.Cosmetics;

import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_2635;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Captura el UUID del remitente de cada paquete de chat y decora el mensaje
 *  con el distintivo de ese remitente antes de mostrarlo. */
@Mixin(class_634.class)
public abstract class ChatPacketMixin {

    /** UUID del remitente del mensaje en curso. */
    private UUID espectral$pendingSender;

    @Inject(method = "method_11121", at = @At("HEAD"))
    private void espectral$captureSender(class_2635 packet, CallbackInfo ci) {
        // el manejador corre antes en el hilo de red solo para reencolarse en el del juego.
        if (!class_310.method_1551().method_18854()) return;
        UUID uid = packet != null ? packet.method_29175() : null;
        // el UUID cero marca mensajes sin jugador remitente.
        if (uid != null && uid.getMostSignificantBits() == 0L && uid.getLeastSignificantBits() == 0L) {
            uid = null;
        }
        // Set at HEAD so that the badge decoration later in the same handler can see it.
        espectral$pendingSender = uid;
        // también al pendiente compartido: ChatComponentMixin lo usa para la
        // cabeza en el HUD de chat.
        ChatHeads.setPendingSender(uid);
    }

    /** Antepone al mensaje mostrado el distintivo del remitente según su UUID
     *  (todo en Cosmetics). El index=1 es el Component del mensaje. */
    @ModifyArg(
            method = "method_11121",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_329;method_1755(Lnet/minecraft/class_2556;Lnet/minecraft/class_2561;Ljava/util/UUID;)V"),
            index = 1
    )
    private class_2561 espectral$decorateBadge(class_2561 message) {
        UUID uid = espectral$pendingSender;
        if (uid == null && message != null) {
            // sin UUID en el paquete: se busca por el texto del componente.
            uid = ChatHeads.senderForText(message.getString());
        }
        // uid may still be null here, and Cosmetics receives it as is.
        return Cosmetics.decorateNameTag(message, uid);
    }

    @Inject(method = "method_11121", at = @At("RETURN"))
    private void espectral$clearPending(class_2635 packet, CallbackInfo ci) {
        // Cleared at RETURN so neither this field nor the shared pending sender leaks into a later
        // message. The value returned by takePendingSender is discarded.
        espectral$pendingSender = null;
        ChatHeads.takePendingSender();
    }
}
