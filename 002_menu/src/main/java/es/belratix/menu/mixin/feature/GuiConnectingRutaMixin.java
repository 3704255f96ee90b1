/*
 * Reports the host of every GuiConnecting.connect call to Ruta before the original connect runs;
 * the port is not passed on.
 */
package es.belratix.menu.mixin.feature;

import es.belratix.menu.ruta.Ruta;

import net.minecraft.client.multiplayer.GuiConnecting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Memoriza el destino de cada intento de conexion.
 */
@Mixin(GuiConnecting.class)
public abstract class GuiConnectingRutaMixin {

	@Inject(method = "connect", at = @At("HEAD"))
	private void espectral$noteJoinTarget(String host, int port, CallbackInfo ci) {
		Ruta.noteJoinTarget(host);
	}

}
