/*
 * Tells GeoIp and Ruta which host a server-list ping is for when the ping starts, passing null for
 * a null server. The address lookup inside ping goes through the same InetAddress.getByName, and
 * its result is then handed to GeoIp.
 */
package es.belratix.menu.mixin.feature;

import es.belratix.menu.geoip.GeoIp;
import es.belratix.menu.ruta.Ruta;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.network.OldServerPinger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Avisa a {@link GeoIp} y a {@link Ruta} del host al empezar el <i>ping</i>, y a {@link GeoIp} de la direccion
 * resuelta.
 */
@Mixin(OldServerPinger.class)
public abstract class OldServerPingerMixin {

	@Inject(method = "ping", at = @At("HEAD"))
	private void espectral$pingStarted(ServerData server, CallbackInfo ci) {
		GeoIp.getInstance().resolveStarted(server == null ? null : server.field_78845_b);
		Ruta.noteTypedHost(server == null ? null : server.field_78845_b);
	}

	@Redirect(method = "ping",
			at = @At(value = "INVOKE", remap = false,
					target = "Ljava/net/InetAddress;getByName(Ljava/lang/String;)Ljava/net/InetAddress;"))
	private InetAddress espectral$pingResolved(String hostName) throws UnknownHostException {
		// An UnknownHostException propagates unchanged, and in that case GeoIp is not told of any
		// address.
		InetAddress resolved = InetAddress.getByName(hostName);
		GeoIp.getInstance().resolved(resolved);
		return resolved;
	}

}
