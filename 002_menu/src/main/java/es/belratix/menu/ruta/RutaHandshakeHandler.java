package es.belratix.menu.ruta;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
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
 * Sends the ERT1 handshake line as soon as the connection is active and holds
 * outbound writes until the relay answers {@code OK} or the handshake fails.
 *
 * A 12-second timeout fails a handshake that gets no answer. On failure the held
 * writes are released and their promises failed, the sink is notified and the
 * channel is closed. After {@code OK} the handler removes itself and passes the
 * held writes on in order.
 */
public final class RutaHandshakeHandler extends ChannelDuplexHandler {

    /** Pipeline name of this handler. */
    public static final String NAME = "espectral_ruta";

    private final RutaTarget target;

    /** Notified on failure. May be {@code null}. */
    private final RutaSink sink;

    /** Held outbound writes, in order, each with its promise. */
    private final Queue<Pending> pending = new ArrayDeque<>(8);

    /** Bytes of the relay's reply received before its newline. */
    private final StringBuilder reply = new StringBuilder(64);

    private ScheduledFuture<?> timeout;

    /** Between installation and {@code OK} or failure. */
    private boolean waiting = true;

    /** Whether the handshake line has been written. */
    private boolean sent;

    public RutaHandshakeHandler(RutaTarget target, RutaSink sink) {
        this.target = target;
        this.sink = sink;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        // The timeout runs from installation, not from activation. The executor refuses the task
        // with IllegalStateException while shutting down, and the handshake then has no timeout.
        super.handlerAdded(ctx);
        try {
            timeout = ctx.executor().schedule(new Runnable() {
                public void run() {
                    fail(ctx, "timeout");
                }
            }, RutaProtocol.HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (IllegalStateException alreadyClosing) {
        }
        // A channel that is already active when the handler is added gets no further
        // channelActive, so the line is sent here. The sent flag in sendLine stops a second send.
        if (ctx.channel().isActive()) sendLine(ctx);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The line is sent before the event is passed on. Anything later handlers write in
        // response is held by write until OK.
        sendLine(ctx);
        super.channelActive(ctx);
    }

    private void sendLine(ChannelHandlerContext ctx) {
        if (sent || !waiting) return;
        sent = true;
        String line = target.handshakeLine();
        // ctx.writeAndFlush starts at the next outbound handler, so the line bypasses this
        // handler's own write and flush and is never held.
        ctx.writeAndFlush(Unpooled.copiedBuffer(line, StandardCharsets.US_ASCII));
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        cancelTimeout();
        super.handlerRemoved(ctx);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // While waiting, the event becomes a failure and is not passed on. fail closes the channel
        // and reports through the sink.
        if (waiting) fail(ctx, "unreachable");
        else super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // During the handshake, any exception counts as unreachable and stops here.
        if (waiting) fail(ctx, "unreachable");
        else super.exceptionCaught(ctx, cause);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Held messages are owned here until answer writes them or fail releases them.
        if (waiting) pending.add(new Pending(msg, promise));
        else ctx.write(msg, promise);
    }

    @Override
    public void flush(ChannelHandlerContext ctx) throws Exception {
        // Flushes while waiting are dropped. answer flushes once after passing on the held writes.
        if (waiting) return;
        ctx.flush();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!waiting) {
            ctx.fireChannelRead(msg);
            return;
        }

        ByteBuf leftover = null;
        try {
            // Anything but a ByteBuf is released and dropped while waiting.
            if (!(msg instanceof ByteBuf)) return;
            ByteBuf buf = (ByteBuf) msg;
            while (buf.isReadable()) {
                byte b = buf.readByte();
                if (b == '\n') {
                    // Leading carriage returns are removed, so "\r\rOK" reads as OK. Trailing ones
                    // are left to parseReply.
                    int start = 0;
                    while (start < reply.length() && reply.charAt(start) == '\r') start++;
                    if (start > 0) reply.delete(0, start);
                    answer(ctx);
                    // Retained because the finally block releases msg. After an OK answer this
                    // handler has already been removed by now.
                    if (buf.isReadable()) leftover = buf.retain();
                    return;
                }
                // At most MAX_REPLY_BYTES characters come before the newline. With 64, the 65th
                // byte fails with proto and the rest of the buffer is discarded.
                if (reply.length() >= RutaProtocol.MAX_REPLY_BYTES) {
                    fail(ctx, "proto");
                    return;
                }
                // Each byte becomes one char in the range 0 to 255.
                reply.append((char) (b & 0xff));
            }
        } finally {
            // Bytes after the reply line go back through the pipeline.
            ReferenceCountUtil.release(msg);
            if (leftover != null) {
                ByteBuf rest = leftover;
                leftover = null;
                // Fired from the pipeline head, so handlers before this one also see the leftover
                // bytes.
                ctx.channel().pipeline().fireChannelRead(rest);
            }
        }
    }

    private void answer(ChannelHandlerContext ctx) {
        String line = reply.toString();
        RutaProtocol.Reply parsed = RutaProtocol.parseReply(line);
        if (!parsed.ok) {
            fail(ctx, parsed.code);
            return;
        }
        // Cleared before removal so writes made from here on pass straight through instead of
        // being queued again.
        waiting = false;
        cancelTimeout();
        // Skips removal when the handler has already left the pipeline.
        if (ctx.pipeline().context(this) != null) ctx.pipeline().remove(this);
        // Held writes keep their order and go through ctx, starting at the next outbound handler.
        // One flush follows.
        Pending p;
        while ((p = pending.poll()) != null) ctx.write(p.message, p.promise);
        ctx.flush();
    }

    private void fail(ChannelHandlerContext ctx, String code) {
        // Runs at most once and never after OK, so a timeout, a close and an exception together
        // fail only once.
        if (!waiting) return;
        waiting = false;
        cancelTimeout();
        String message;
        // When the message lookup throws, the text is built from the code alone.
        try {
            message = RutaMessages.failureWithHint(code);
        } catch (Throwable noMinecraft) {
            message = "Ruta Espectral: " + code;
        }
        RutaHandshakeException error = new RutaHandshakeException(code, message);
        Pending p;
        while ((p = pending.poll()) != null) {
            // Held messages are never written, so each is released here. tryFailure leaves an
            // already completed promise as it is.
            ReferenceCountUtil.release(p.message);
            if (p.promise != null) {
                try {
                    p.promise.tryFailure(error);
                } catch (Throwable ignored) {
                }
            }
        }
        if (sink != null) {
            try {
                // A throwing sink does not stop the close below.
                sink.rutaFailed(ctx.channel(), target, code);
            } catch (Throwable ignored) {
            }
        }
        if (ctx.channel().isOpen()) ctx.close();
    }

    private void cancelTimeout() {
        if (timeout != null) {
            // false means a running timeout task is not interrupted.
            timeout.cancel(false);
            timeout = null;
        }
    }

    public boolean isWaiting() {
        return waiting;
    }

    public RutaTarget target() {
        return target;
    }

    /** A user write captured before the relay answered. */
    private static final class Pending {
        final Object message;
        final ChannelPromise promise;

        Pending(Object message, ChannelPromise promise) {
            this.message = message;
            this.promise = promise;
        }
    }
}
