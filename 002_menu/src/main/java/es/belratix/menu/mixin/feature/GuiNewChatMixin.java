/*
 * Attaches a sender to chat lines and draws that sender's head beside them. setChatLine first
 * resolves the sender from the message text. Only its first List.add call site is redirected, and
 * a one-shot flag records the mapping for the first inserted line only. During drawChat, every
 * List.get is redirected to remember the line just fetched, and the following drawStringWithShadow
 * call uses it to look up the sender. Clearing the chat clears ChatHeads.
 */
package es.belratix.menu.mixin.feature;

import es.belratix.menu.ChatHeads;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.ChatLine;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiNewChat;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.util.IChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pinta la cabeza del remitente junto a las lineas de chat. El remitente se resuelve a partir del texto del mensaje y
 * solo se asocia al primer {@code ChatLine} insertado por mensaje.
 */
@Mixin(GuiNewChat.class)
public abstract class GuiNewChatMixin {

	/**
	 * The line most recently returned by List.get in drawChat. The draw redirect relies on each
	 * line being fetched before its text is drawn.
	 */
	@Unique
	private ChatLine espectral$drawing;

	/**
	 * Set at the start of each setChatLine and cleared by the first insertion, so later additions
	 * for the same message get no mapping.
	 */
	@Unique
	private boolean espectral$firstLine;

	@Unique
	private UUID espectral$sender;

	@Inject(method = "setChatLine", at = @At("HEAD"))
	private void espectral$resolveSender(IChatComponent chatComponent, int chatLineId, int updateCounter,
			boolean displayOnly, CallbackInfo ci) {
		espectral$sender = ChatHeads.senderForText(chatComponent.func_150260_c());
		espectral$firstLine = true;
	}

	@Redirect(method = "setChatLine",
			at = @At(value = "INVOKE", ordinal = 0, target = "Ljava/util/List;add(ILjava/lang/Object;)V"))
	private void espectral$mapFirstLine(List list, int index, Object chatLine) {
		// Insertion happens before the mapping, so the line is already in the list when ChatHeads
		// records it.
		list.add(index, chatLine);
		if (espectral$firstLine) {
			espectral$firstLine = false;
			ChatHeads.mapFirstLine((ChatLine) chatLine, espectral$sender);
		}
	}

	@Redirect(method = "drawChat",
			at = @At(value = "INVOKE", target = "Ljava/util/List;get(I)Ljava/lang/Object;"))
	private Object espectral$trackLine(List list, int index) {
		Object chatLine = list.get(index);
		espectral$drawing = (ChatLine) chatLine;
		return chatLine;
	}

	@Redirect(method = "drawChat",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/client/gui/FontRenderer;drawStringWithShadow(Ljava/lang/String;FFI)I"))
	private int espectral$drawWithHead(FontRenderer font, String text, float x, float y, int color) {
		// A null result means no head, and the text is drawn unchanged at its original x.
		NetworkPlayerInfo sender = ChatHeads.infoFor(espectral$drawing);
		if (sender == null) {
			return font.func_175063_a(text, x, y, color);
		}

		// The unsigned shift keeps alpha within 0..255. For example, 0x80FFFFFF yields 128, while
		// a signed shift would give a negative value for alphas of 0x80 or more.
		int alpha = color >>> 24;
		ChatHeads.drawHead(sender, (int) x, (int) y, alpha);
		// El texto se desplaza 10 px para dejar sitio a la cabeza
		return font.func_175063_a(text, x + 10, y, color);
	}

	@Inject(method = "clearChatMessages", at = @At("HEAD"))
	private void espectral$clear(CallbackInfo ci) {
		ChatHeads.clear();
	}

}
