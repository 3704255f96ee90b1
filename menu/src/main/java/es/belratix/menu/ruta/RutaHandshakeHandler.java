package es.belratix.menu.ruta;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.ScheduledFuture;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * The client half of the relay ERT1 handshake.
 *
 * <ul>
 *   <li>Sends the ERT1 line once the channel is active.</li>
 *   <li>Holds all outgoing writes and flushes until the relay answers; on OK they are written
 *       in order, on an error they are failed and the channel is closed.</li>
 *   <li>Consumes the relay's reply line; bytes after it are passed on once the handler has
 *       removed itself.</li>
 * </ul>
 */
public final class RutaHandshakeHandler extends ChannelDuplexHandler {

    public static final String NAME = "espectral_ruta";

    private final RutaTarget target;
    private final RutaSink sink;

    private static final class Pending {
        final Object message;
        final ChannelPromise promise;

        Pending(Object message, ChannelPromise promise) {
            this.message = message;
            this.promise = promise;
        }
    }

    /** User writes held until the handshake settles. */
    private final Queue<Pending> pending = new ArrayDeque<>(8);
    /**
     * Holds the reply line received so far, one char per byte, capped at MAX_REPLY_BYTES (64).
     */
    private final StringBuilder reply = new StringBuilder(RutaProtocol.MAX_REPLY_BYTES);
    private ScheduledFuture<?> timeout;
    /** True until the relay answered (OK or an error line) or the handshake failed. */
    private boolean waiting = true;
    /** Guards against sending the handshake line twice. */
    private boolean lineSent;

    public RutaHandshakeHandler(RutaTarget target, RutaSink sink) {
        this.target = target;
        this.sink = sink;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        super.handlerAdded(ctx);
        // The timer starts when the handler is added, not when the channel becomes active, so
        // connect time counts toward the 12 s limit. fail runs on the channel's own executor.
        timeout = ctx.executor().schedule(
                () -> fail(ctx, "timeout"),
                RutaProtocol.HANDSHAKE_TIMEOUT_MS,
                TimeUnit.MILLISECONDS);
        // The channel may already be active when the handler is added.
        if (ctx.channel().isActive()) sendLine(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        sendLine(ctx);
        super.channelActive(ctx);
    }

    private void sendLine(ChannelHandlerContext ctx) {
        // Both handlerAdded and channelActive can reach this method; the flag limits the line to
        // one send.
        if (lineSent) return;
        lineSent = true;
        String line = target.handshakeLine();
        // Writing through ctx starts at the next outbound handler, so this line is not held by
        // this handler's own write hold.
        ctx.writeAndFlush(Unpooled.copiedBuffer(line, StandardCharsets.US_ASCII));
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        cancelTimeout();
        super.handlerRemoved(ctx);
    }

    /**
     * While waiting, the inactive event is not forwarded; the failure is reported through the sink
     * and the held promises instead.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // A close before the relay answered counts as an unreachable relay.
        if (waiting) fail(ctx, "unreachable");
        else super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // While waiting, the cause is dropped and reported as unreachable.
        if (waiting) fail(ctx, "unreachable");
        else super.exceptionCaught(ctx, cause);
    }

    // -- write hold: user traffic may not overtake the relay answer --

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise)
            throws Exception {
        // Each held message keeps its promise until flushHeld writes it or fail releases it and
        // fails the promise.
        if (waiting) {
            pending.add(new Pending(msg, promise));
            return;
        }
        ctx.write(msg, promise);
    }

    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {
        // Flushes are held until the relay answers.
        if (waiting) return;
        ctx.flush();
    }

    // -- read hold: the relay reply is consumed, anything after it is passed on --

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!waiting) {
            ctx.fireChannelRead(msg);
            return;
        }
        ByteBuf leftover = null;
        try {
            // A message that is not a ByteBuf is ignored while waiting, but it is still released
            // in finally.
            if (!(msg instanceof ByteBuf buf)) return;
            while (buf.isReadable()) {
                byte b = buf.readByte();
                if (b == '\n') {
                    // Strip leading carriage returns.
                    int start = 0;
                    while (start < reply.length() && reply.charAt(start) == '\r') start++;
                    reply.delete(0, start);
                    answer(ctx);
                    // Retained because finally releases msg once; the extra count keeps the unread
                    // bytes alive for the re-fire.
                    if (buf.isReadable()) leftover = buf.retain();
                    return;
                }
                // The check runs before append, so at most 64 chars are held; a 65th byte without
                // a newline fails with proto.
                if (reply.length() >= RutaProtocol.MAX_REPLY_BYTES) {
                    fail(ctx, "proto");
                    return;
                }
                // Masking with 0xFF maps bytes above 0x7F to chars 128 to 255 instead of
                // sign-extended values.
                reply.append((char) (b & 0xFF));
            }
            // Partial reply line: wait for more bytes.
        } finally {
            ReferenceCountUtil.release(msg);
            // Fired from the pipeline head after msg is released; on the OK path this handler has
            // already left the pipeline.
            if (leftover != null) ctx.channel().pipeline().fireChannelRead(leftover);
        }
    }

    private void answer(ChannelHandlerContext ctx) {
        RutaProtocol.Reply r = RutaProtocol.parseReply(reply.toString());
        if (!r.ok) {
            fail(ctx, r.code);
            return;
        }
        // Cleared first so later fail calls do nothing and writes arriving from now on pass
        // straight through.
        waiting = false;
        cancelTimeout();
        // Release the held writes in their original order, then step out of the pipeline.
        flushHeld(ctx);
        if (ctx.pipeline().context(this) != null) ctx.pipeline().remove(this);
    }

    private void fail(ChannelHandlerContext ctx, String code) {
        // The timeout, inactive, exception and reply paths can each call fail; only the first has
        // an effect.
        if (!waiting) return;
        waiting = false;
        cancelTimeout();
        RutaHandshakeException failure = new RutaHandshakeException(code,
                "Ruta Espectral: relay answered " + code);
        Pending p;
        while ((p = pending.poll()) != null) {
            // Held messages are never written, so they are released here.
            ReferenceCountUtil.release(p.message);
            if (p.promise != null) {
                try {
                    p.promise.tryFailure(failure);
                } catch (Throwable ignored) {
                }
            }
        }
        RutaSink s = sink;
        if (s != null) {
            try {
                s.rutaFailed(ctx.channel(), target, code);
            } catch (Throwable ignored) {
            }
        }
        if (ctx.channel().isOpen()) ctx.close();
    }

    private void flushHeld(ChannelHandlerContext ctx) {
        Pending p;
        while ((p = pending.poll()) != null) ctx.write(p.message, p.promise);
        ctx.flush();
    }

    private void cancelTimeout() {
        if (timeout != null) {
            timeout.cancel(false);
            timeout = null;
        }
    }
}
