/*
 * Hit-tests clicks in GuiMultiplayer against the route column of a server-list row before the
 * original mouseClicked runs. It rebuilds the row under the mouse with the same arithmetic the
 * list uses. RutaIcon first checks the button bounds and then handles the click, and the original
 * click is cancelled only when clickColumn returns true.
 */
package es.belratix.menu.mixin.feature;

import es.belratix.menu.ruta.RutaIcon;

import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.gui.ServerListEntryNormal;
import net.minecraft.client.gui.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepta una pulsacion sobre la columna de ruta de la lista de servidores; si {@link RutaIcon} la atiende, se
 * cancela el clic original.
 */
@Mixin(GuiMultiplayer.class)
public abstract class GuiMultiplayerRouteColumnMixin {

	@Shadow
	private ServerSelectionList field_146803_h;

	@Inject(method = "mouseClicked(III)V", at = @At("HEAD"), cancellable = true)
	private void espectral$routeColumnClick(int mouseX, int mouseY, int mouseButton, CallbackInfo ci) {
		ServerSelectionList list = field_146803_h;
		// The vertical range is half-open: field_148153_b is inside and field_148154_c is outside,
		// so clicks above or below the list fall through to the original handler.
		if (list == null || mouseY < list.field_148153_b || mouseY >= list.field_148154_c) {
			return;
		}

		// Misma cuenta que usa la lista para ubicar la fila bajo el raton.
		int slotWidth = list.func_148139_c();
		int contentLeft = list.field_148152_e + list.field_148155_a / 2 - slotWidth / 2 + 2;
		int relativeY = mouseY - (list.field_148153_b + 4 - list.func_148148_g() + list.field_148160_j);
		// floorDiv keeps rows above the first negative. For example, with row height 36 and
		// relativeY -5 it gives -1, which is rejected below, whereas integer division would give 0
		// and hit the first row.
		int slot = Math.floorDiv(relativeY, list.field_148149_f);
		// This is the top of the slot. For example, with field_148153_b 32, func_148148_g 0,
		// field_148160_j 0, height 36 and mouseY 80: relativeY is 44, slot is 1 and rowY is 72.
		int rowY = list.field_148153_b + 4 + slot * list.field_148149_f - list.func_148148_g() + list.field_148160_j;

		GuiMultiplayer gui = (GuiMultiplayer) (Object) this;
		if (slot < 0 || slot >= gui.func_146795_p().func_78856_c()) {
			return;
		}
		if (!RutaIcon.onButton(contentLeft, rowY, slotWidth, mouseX, mouseY)) {
			return;
		}

		Object entry = list.func_148180_b(slot);
		// Entries of other types are ignored and their click proceeds normally.
		if (!(entry instanceof ServerListEntryNormal)) {
			return;
		}
		ServerData server = ((ServerListEntryNormal) entry).func_148296_a();
		if (RutaIcon.clickColumn(server, mouseButton)) {
			ci.cancel();
		}
	}

}
