/*
 * Exposes GuiMultiplayer's refreshServerList so other code can invoke it.
 */
package es.belratix.menu.mixin.feature;

import net.minecraft.client.gui.GuiMultiplayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invocador de {@code refreshServerList} de {@link GuiMultiplayer}.
 */
@Mixin(GuiMultiplayer.class)
public interface GuiMultiplayerRutaAccessor {

	@Invoker("refreshServerList")
	void espectral$refreshServerList();

}
