package es.belratix.menu.mixin;

import es.belratix.menu.ChatHeads;
import es.belratix.menu.Compat;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_303;
import net.minecraft.class_327;
import net.minecraft.class_338;
import net.minecraft.class_4587;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Dibuja la cabeza del remitente delante de la primera línea de cada mensaje
 *  del chat in-game. Asocia el UUID del remitente a la línea al encolarla y
 *  resuelve su skin en el momento de pintar. */
@Mixin(class_338.class)
public abstract class ChatComponentMixin {

    @Shadow @Final private List<class_303<class_5481>> field_2064;

    private class_303<class_5481> espectral$preNewest;
    private UUID espectral$addingSender;
    private class_303<class_5481> espectral$renderingLine;

    @Inject(method = "method_1815(Lnet/minecraft/class_2561;IIZ)V", at = @At("HEAD"))
    private void espectral$beforeAdd(class_2561 component, int chatLineId, int updateCounter, boolean displayOnly, CallbackInfo ci) {
        // The index of this line at RETURN is how many wrapped lines this message produced, also
        // when a full history drops its oldest lines.
        espectral$preNewest = field_2064.isEmpty() ? null : field_2064.get(0);
        // Primero el UUID que dejó ChatPacketMixin como pendiente; si no hay,
        // se busca el UUID por el texto del componente.
        UUID pending = ChatHeads.takePendingSender();
        espectral$addingSender = pending != null ? pending
                : (component == null ? null : ChatHeads.senderForText(component.getString()));
    }

    @Inject(method = "method_1815(Lnet/minecraft/class_2561;IIZ)V", at = @At("RETURN"))
    private void espectral$afterAdd(class_2561 component, int chatLineId, int updateCounter, boolean displayOnly, CallbackInfo ci) {
        UUID sender = espectral$addingSender;
        // Cleared before any return, so a sender never carries over to the next message.
        espectral$addingSender = null;
        if (sender == null) return;
        int added = espectral$preNewest == null ? field_2064.size() : field_2064.indexOf(espectral$preNewest);
        // No head is mapped when no line was added.
        if (added <= 0) return;
        // New lines go in at index 0, so the message's first wrapped line is the oldest new one,
        // at added - 1. A message that wraps to 3 lines has its first line at index 2.
        int idx = Math.min(added - 1, field_2064.size() - 1); // [0] = línea más nueva
        if (idx >= 0) ChatHeads.mapFirstLine(sender, field_2064.get(idx));
    }

    /** Captura la entrada renderizada antes de pintarla. */
    @Redirect(method = "method_1805",
            at = @At(value = "INVOKE", target = "Ljava/util/List;get(I)Ljava/lang/Object;"))
    private Object espectral$captureLine(List<?> list, int index) {
        Object entry = list.get(index);
        // Only gets from the chat line list are captured; other List.get calls in the render
        // method pass through unchanged.
        if (list == field_2064 && entry instanceof class_303) {
            @SuppressWarnings("unchecked")
            class_303<class_5481> line = (class_303<class_5481>) entry;
            espectral$renderingLine = line;
        }
        return entry;
    }

    /** Pinta la cabeza delante de la línea capturada, si tiene skin asociada, y
     *  desplaza el texto 10px. */
    @Redirect(method = "method_1805",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_327;method_27517(Lnet/minecraft/class_4587;Lnet/minecraft/class_5481;FFI)I"))
    private int espectral$drawWithHead(class_327 font, class_4587 poseStack, class_5481 text, float x, float y, int color) {
        class_303<class_5481> rendered = espectral$renderingLine;
        // Cleared on use, so a later draw without a fresh get cannot reuse this line's head.
        espectral$renderingLine = null;
        float drawX = x;
        if (rendered != null) {
            class_2960 skin = ChatHeads.skinForContent(rendered);
            if (skin != null) {
                // The head fades with the line: a top byte of 0x80 gives 0.5.
                float alpha = ((color >>> 24) & 0xFF) / 255f;
                Compat.drawChatHead(poseStack, skin, (int) x, (int) y, alpha);
                // The text moves 10 px only when a head was actually drawn.
                drawX = x + 10f;
            }
        }
        return font.method_27517(poseStack, text, drawX, y, color);
    }
}
