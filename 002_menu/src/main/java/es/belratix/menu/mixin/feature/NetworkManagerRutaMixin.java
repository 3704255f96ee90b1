/*
 * Replaces the Bootstrap.connect call in createNetworkManagerAndConnect. With no Ruta decision,
 * the connection goes straight to the server. With a decision, the target is validated, the
 * connection is opened to the relay address and port, and RutaHandshakeHandler is installed at the
 * front of the channel pipeline once the connection succeeds. Every failure along the way is
 * recorded through Ruta.recordFailure under a code, and before the connection is opened it also
 * raises RutaHandshakeException.
 */
package es.belratix.menu.mixin.feature;

import es.belratix.menu.ruta.Ruta;
import es.belratix.menu.ruta.RutaHandshakeException;
import es.belratix.menu.ruta.RutaHandshakeHandler;
import es.belratix.menu.ruta.RutaMessages;
import es.belratix.menu.ruta.RutaSink;
import es.belratix.menu.ruta.RutaTarget;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.io.IOException;
import java.net.InetAddress;

import net.minecraft.network.NetworkManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Envia la conexion por el relevo cuando {@link Ruta} lo decide, y añade al pipeline de <b>Netty</b> el manejador del
 * <i>handshake</i> del relevo.
 */
@Mixin(NetworkManager.class)
public abstract class NetworkManagerRutaMixin {

	/**
	 * A single shared sink for all handlers. It forwards handshake failures to Ruta, using a null
	 * server key when no target is given.
	 */
	private static final RutaSink SINK = new RutaSink() {

		@Override
		public void rutaFailed(Channel channel, RutaTarget target, String code) {
			Ruta.recordFailure(target == null ? null : target.serverKey, code);
		}

	};

	@Redirect(method = "createNetworkManagerAndConnect",
			at = @At(value = "INVOKE", remap = false,
					target = "Lio/netty/bootstrap/Bootstrap;connect(Ljava/net/InetAddress;I)Lio/netty/channel/ChannelFuture;"))
	private ChannelFuture espectral$routeThroughRelay(Bootstrap bootstrap, InetAddress address, int serverPort) {
		Ruta.Decision decision = Ruta.decisionFor(address, serverPort);
		if (decision == null) {
			return bootstrap.connect(address, serverPort);
		}

		// Any state other than ROUTE aborts before a socket is opened and reports the decision's
		// own code.
		if (decision.state != Ruta.State.ROUTE) {
			throw new RutaHandshakeException(decision.code, RutaMessages.failureWithHint(decision.code));
		}

		RutaTarget target;
		try {
			target = Ruta.target(decision, address, serverPort);
			// Its result is unused here; calling it before connecting means any RuntimeException
			// is caught below and turned into a recorded failure.
			target.handshakeLine();
		} catch (RuntimeException e) {
			// The failure is coded "proto" when Ruta reports itself available and "nogrant"
			// otherwise.
			String code = Ruta.isAvailable() ? "proto" : "nogrant";
			Ruta.recordFailure(decision.key, code);
			throw new RutaHandshakeException(code, RutaMessages.failureWithHint(code));
		}

		int relayPort = Ruta.relayPort();
		InetAddress relayAddress;
		try {
			// A relay port of 0 skips the address lookup. That case and a lookup IOException both
			// end as "unreachable".
			relayAddress = relayPort == 0 ? null : Ruta.relayAddress();
		} catch (IOException e) {
			relayAddress = null;
		}
		if (relayAddress == null) {
			Ruta.recordFailure(decision.key, "unreachable");
			throw new RutaHandshakeException("unreachable", RutaMessages.failureWithHint("unreachable"));
		}

		ChannelFuture future = bootstrap.connect(relayAddress, relayPort);
		RutaTarget routed = target;
		future.addListener(new ChannelFutureListener() {

			@Override
			public void operationComplete(ChannelFuture connected) throws Exception {
				// Se usa el destino fijado antes de conectar.
				if (!connected.isSuccess()) {
					Ruta.recordFailure(routed.serverKey, "unreachable");
					return;
				}
				Channel channel = connected.channel();
				// Skips adding the handler if one with this name is already present; Netty refuses
				// two handlers with the same name in one pipeline.
				if (channel.pipeline().context(RutaHandshakeHandler.NAME) != null) {
					return;
				}
				channel.pipeline().addFirst(RutaHandshakeHandler.NAME, new RutaHandshakeHandler(routed, SINK));
			}

		});
		// The original caller receives the relay connection's future and continues its setup on
		// that channel.
		return future;
	}

}
