/*
 * Adds extras to each row after ServerListEntryNormal.drawEntry draws it. Rows that qualify get
 * RowExtras drawing, using a layout object kept per entry, followed by the Ruta route column. Each
 * non-null tooltip returned is passed to the owning GuiMultiplayer.
 */
package es.belratix.menu.mixin.feature;

import es.belratix.menu.ruta.RutaIcon;
import es.belratix.menu.serverlist.RowExtras;
import es.belratix.menu.serverlist.RowExtrasLayout;

import net.minecraft.client.gui.GuiMultiplayer;
import net.minecraft.client.gui.ServerListEntryNormal;
import net.minecraft.client.multiplayer.ServerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pinta los extras de cada fila y la columna de ruta al final de {@code drawEntry}, y pasa sus <i>tooltips</i> a
 * {@code GuiMultiplayer}.
 */
@Mixin(ServerListEntryNormal.class)
public abstract class ServerListEntryNormalMixin {

	@Shadow
	private ServerData field_148301_e;

	@Shadow
	private GuiMultiplayer field_148303_c;

	/**
	 * One layout per entry instance, reused on every draw of that row.
	 */
	@Unique
	private RowExtrasLayout espectral$layout = new RowExtrasLayout();

	@Inject(method = "drawEntry", at = @At("TAIL"))
	private void espectral$rowExtras(int slotIndex, int x, int y, int listWidth, int slotHeight, int mouseX, int mouseY,
			boolean isSelected, CallbackInfo ci) {
		// Solo servidores que no son LAN y con version de protocolo 47.
		if (field_148301_e == null || field_148301_e.func_181041_d()
				|| field_148301_e.field_82821_f != RowExtras.PROTOCOL) {
			return;
		}

		String flagToolTip = RowExtras.draw(espectral$layout, field_148301_e.field_78844_e,
				field_148301_e.field_78846_c, field_148301_e.field_78845_b,
				x, y, listWidth, mouseX, mouseY);
		if (flagToolTip != null) {
			field_148303_c.func_146793_a(flagToolTip);
		}

		// The route column is painted after the extras. When both tooltips are non-null, the route
		// tip is the one passed last.
		String routeTip = RutaIcon.paintColumn(field_148301_e, x, y, listWidth, mouseX, mouseY);
		if (routeTip != null) {
			field_148303_c.func_146793_a(routeTip);
		}
	}

}
