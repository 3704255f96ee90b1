/*
 * Replaces the static connection factory when Ruta has a pending decision for this connect. The
 * connection can be refused outright or sent through the relay over a Netty channel. Every failure
 * path first calls Ruta.recordFailure with the server key and a code. Setup errors then surface as
 * a thrown RutaHandshakeException. Handshake errors instead disconnect the returned connection
 * with a hinted message.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ruta.Ruta;
import es.belratix.menu.ruta.RutaHandshakeException;
import es.belratix.menu.ruta.RutaHandshakeHandler;
import es.belratix.menu.ruta.RutaMessages;
import es.belratix.menu.ruta.RutaSink;
import es.belratix.menu.ruta.RutaTarget;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelException;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.minecraft.class_2535;
import net.minecraft.class_2543;
import net.minecraft.class_2545;
import net.minecraft.class_2550;
import net.minecraft.class_2552;
import net.minecraft.class_2598;
import net.minecraft.class_3528;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/* ================================================================
 *  Ruta connection + handshake.
 *
 *  HEAD @Inject on method_10753(InetAddress, int, boolean). When a pending
 *  decision was set ({@link Ruta#takePending()}):
 *  - {@link Ruta.State#NONE} or no decision → vanilla connection.
 *  - {@link Ruta.State#BLOCKED} → record the failure and throw
 *    {@link RutaHandshakeException}; no socket is opened.
 *  - otherwise → connect to the Ruta relay instead, with a
 *    {@link RutaHandshakeHandler} placed before the vanilla pipeline handlers.
 *    A missing or unresolvable relay throws {@link RutaHandshakeException}
 *    with code "unreachable".
 * ================================================================ */

@Mixin(class_2535.class)
public abstract class RutaConnectionMixin {

    @Inject(method = "method_10753", at = @At("HEAD"), cancellable = true)
    private static void espectral$routeViaRuta(
            InetAddress address, int serverPort, boolean useEpoll,
            CallbackInfoReturnable<class_2535> cir) {

        // The decision is fetched once, before any branch, so the refused path and the relay path
        // both act on the same value.
        Ruta.Decision decision = Ruta.takePending();
        if (decision == null || decision.state == Ruta.State.NONE) return;

        if (decision.state == Ruta.State.BLOCKED) {
            Ruta.recordFailure(decision.key, decision.code);
            throw new RutaHandshakeException(decision.code,
                    RutaMessages.failureWithHint(decision.code).getString());
        }

        // A zero or negative port means no relay is available and is reported with the same
        // "unreachable" code as a failed address lookup.
        int rutaPort = Ruta.relayPort();
        if (rutaPort <= 0) {
            Ruta.recordFailure(decision.key, "unreachable");
            throw new RutaHandshakeException("unreachable",
                    RutaMessages.failureWithHint("unreachable").getString());
        }
        InetAddress rutaAddress;
        try {
            // Any exception from the lookup, such as an unknown host, becomes that same
            // "unreachable" handshake exception.
            rutaAddress = Ruta.relayAddress();
        } catch (Exception e) {
            Ruta.recordFailure(decision.key, "unreachable");
            throw new RutaHandshakeException("unreachable",
                    RutaMessages.failureWithHint("unreachable").getString());
        }

        // The target pairs the decision with the server address the caller asked for. It is final
        // so the initializer can capture it, and it is both stored on the channel and given to the
        // handshake handler.
        final RutaTarget target = Ruta.target(decision,
                new InetSocketAddress(address, serverPort));
        // This single instance is the pipeline's packet handler, the object disconnected on
        // handshake failure, and the value returned to the caller.
        final class_2535 connection = new class_2535(class_2598.field_11942);
        final Class<? extends SocketChannel> channelClass;
        final class_3528<? extends EventLoopGroup> eventLoop;
        // Epoll is used only when it is both available and requested; otherwise NIO is used. Each
        // channel class is paired with its matching event loop group.
        if (Epoll.isAvailable() && useEpoll) {
            channelClass = EpollSocketChannel.class;
            eventLoop = class_2535.field_11657;
        } else {
            channelClass = NioSocketChannel.class;
            eventLoop = class_2535.field_11650;
        }

        // syncUninterruptibly blocks the calling thread until the relay connect completes and
        // rethrows the cause if the connect failed.
        new Bootstrap()
                .group(eventLoop.method_15332())
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        // Failing to set TCP_NODELAY is ignored, because some transports reject
                        // the option, and the connection still works without it.
                        try {
                            channel.config().setOption(ChannelOption.TCP_NODELAY, true);
                        } catch (ChannelException ignore) {
                            // Best-effort.
                        }
                        // Stash target on channel
                        channel.attr(Ruta.TARGET).set(target);
                        // The handshake handler is added first. Inbound bytes therefore reach it
                        // before the splitter and decoder, and outbound packets reach it only
                        // after the encoder and prepender have framed them. The read timeout is 30
                        // seconds.
                        channel.pipeline()
                                .addLast("espectral_ruta", new RutaHandshakeHandler(target, new RutaSink() {
                                    @Override
                                    public void rutaFailed(Channel ch, RutaTarget t, String code) {
                                        Ruta.recordFailure(t.serverKey, code);
                                        // The vanilla connection is disconnected with the hinted
                                        // failure text, so the failure is shown like an ordinary
                                        // disconnect.
                                        connection.method_10747(RutaMessages.failureWithHint(code));
                                    }
                                }))
                                .addLast("timeout", new ReadTimeoutHandler(30))
                                .addLast("splitter", new class_2550())
                                .addLast("decoder", new class_2543(class_2598.field_11942))
                                .addLast("prepender", new class_2552())
                                .addLast("encoder", new class_2545(class_2598.field_11941))
                                .addLast("packet_handler", connection);
                    }
                })
                .channel(channelClass)
                .connect(rutaAddress, rutaPort)
                .syncUninterruptibly();

        // Setting a return value cancels the vanilla method, so vanilla's own connect never runs,
        // and the caller gets a connection already attached to the relay.
        cir.setReturnValue(connection);
    }
}
