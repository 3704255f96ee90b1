/*
 * Runs RutaHandshakeHandler on a real Netty client channel against a loopback ServerSocket that
 * plays the relay. handshake() connects once, lets the relay read the line and answer, and gathers
 * what each side saw into an Outcome: the line, what reached the relay after it, the sink's code,
 * the bytes passed on, how the first write ended, and whether the handler left the pipeline. All
 * connections share a one-thread event loop group, shut down after the tests. The silent-relay
 * case uses an EmbeddedChannel whose clock is moved by hand.
 */
package es.belratix.menu.ruta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The client half of ERT1 against a relay peer on loopback, with a hand-made target. */
class RutaHandshakeTest {

    private static final NioEventLoopGroup GROUP = new NioEventLoopGroup(1);
    private static final RutaTarget TARGET = new RutaTarget("mc.test", "127.0.0.1", 25566, "grant.jws.sig");

    @AfterAll
    static void stop() {
        GROUP.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }

    /** What one handshake came to, seen from both ends. */
    private record Outcome(String line, String afterLine, String sinkCode, String passedOn, Throwable heldWrite,
            boolean handlerLeft) {}

    /** The relay reads the line, answers (null: closes without a word), then reads what follows. */
    private static Outcome handshake(byte[] answer) throws Exception {
        // Port 0 takes a free port, and the relay accepts one connection only.
        try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String[]> peer = CompletableFuture.supplyAsync(() -> {
                try (Socket s = relay.accept()) {
                    // The 3-second read timeout bounds every read below, so a client that never
                    // sends a line end or held bytes cannot hang the peer.
                    s.setSoTimeout(3000);
                    InputStream in = s.getInputStream();
                    String line = readLine(in);
                    // With a null answer the socket closes as soon as the line is read, so
                    // afterLine is empty.
                    if (answer == null) return new String[] {line, ""};
                    s.getOutputStream().write(answer);
                    s.getOutputStream().flush();
                    ByteArrayOutputStream after = new ByteArrayOutputStream();
                    try {
                        // At most 5 bytes are read, the length of "hello", so an OK case returns
                        // as soon as the held write arrives instead of waiting out the timeout.
                        for (int b; after.size() < 5 && (b = in.read()) >= 0; ) after.write(b);
                    } catch (java.net.SocketTimeoutException quiet) {
                        // nothing followed the line
                    }
                    return new String[] {line, after.toString(StandardCharsets.US_ASCII)};
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            CompletableFuture<String> sink = new CompletableFuture<>();
            CompletableFuture<String> passedOn = new CompletableFuture<>();
            CompletableFuture<ChannelFuture> firstWrite = new CompletableFuture<>();
            Channel ch = new Bootstrap().group(GROUP).channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<Channel>() {
                        @Override
                        protected void initChannel(Channel c) {
                            // The handler is added by name so the Outcome can check whether it
                            // removed itself; the sink gets three values, and only the code is
                            // kept.
                            c.pipeline().addLast("espectral_ruta", new RutaHandshakeHandler(TARGET, (p, t, code) -> sink.complete(code)))
                                    .addLast(new ChannelInboundHandlerAdapter() {
                                        @Override
                                        public void channelActive(ChannelHandlerContext ctx) {
                                            // The game's first bytes, written as the channel opens: held until OK.
                                            firstWrite.complete(ctx.channel().writeAndFlush(
                                                    Unpooled.copiedBuffer("hello", StandardCharsets.US_ASCII)));
                                        }

                                        @Override
                                        public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                            // This is the last handler, so it releases the buffer
                                            // after copying it out.
                                            passedOn.complete(((ByteBuf) msg).toString(StandardCharsets.US_ASCII));
                                            ((ByteBuf) msg).release();
                                        }
                                    });
                        }
                    })
                    .connect(relay.getLocalSocketAddress()).sync().channel();
            // channelActive runs once the connection is up, so the write future exists shortly
            // after connect; awaiting it lets it end, successfully on OK and with a failure on a
            // refusal.
            ChannelFuture held = firstWrite.get(5, TimeUnit.SECONDS);
            held.await(5, TimeUnit.SECONDS);
            String[] seen = peer.get(5, TimeUnit.SECONDS);
            if (!held.isSuccess()) ch.closeFuture().await(5, TimeUnit.SECONDS);
            // Nothing reaches the next handler after a refusal, so passedOn is only waited on when
            // it is already done or the write succeeded; otherwise it is null with no delay.
            String passed = passedOn.isDone() || held.isSuccess() ? passedOn.get(5, TimeUnit.SECONDS) : null;
            // A failed handshake reaches the sink from the event loop, possibly after the write failed.
            String code = held.isSuccess() ? sink.getNow(null) : sink.get(5, TimeUnit.SECONDS);
            Outcome o = new Outcome(seen[0], seen[1], code, passed, held.cause(),
                    ch.pipeline().get("espectral_ruta") == null);
            ch.close().await(5, TimeUnit.SECONDS);
            return o;
        }
    }

    /**
     * Reads single bytes as chars until a newline or the end of the stream; the newline is not
     * kept.
     */
    private static String readLine(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) >= 0 && b != '\n'; ) sb.append((char) b);
        return sb.toString();
    }

    @Test
    void okReleasesTheHeldBytesAndPassesOnWhatFollowsIt() throws Exception {
        // OK ends with CR LF and the game data comes in the same write, so the handler must split
        // at the line end and hand on the rest.
        Outcome o = handshake("OK\r\nMCDATA".getBytes(StandardCharsets.US_ASCII));
        assertEquals("ERT1 grant.jws.sig 127.0.0.1 25566", o.line());
        assertEquals("hello", o.afterLine(), "held write reaches the relay after OK");
        assertEquals("MCDATA", o.passedOn(), "bytes after OK go on to the game's handlers");
        assertNull(o.sinkCode());
        assertTrue(o.handlerLeft());
    }

    @Test
    void eachRefusalFailsTheHeldWriteClosesAndReportsItsCode() throws Exception {
        // Traced: a trailing space still gives busy, while an unknown word, a leading space and 65
        // bytes with no line end all give proto.
        String[][] cases = {{"ERR proto\n", "proto"}, {"ERR auth\n", "auth"}, {"ERR expired\n", "expired"},
                {"ERR notmvp\n", "notmvp"}, {"ERR dest\n", "dest"}, {"ERR limit\n", "limit"},
                {"ERR connect\n", "connect"}, {"ERR busy \n", "busy"}, {"ERR nonsense\n", "proto"},
                {" OK\n", "proto"}, {"x".repeat(65), "proto"}};
        for (String[] c : cases) {
            Outcome o = handshake(c[0].getBytes(StandardCharsets.US_ASCII));
            assertEquals(c[1], o.sinkCode(), c[0]);
            assertEquals("", o.afterLine(), "nothing held is sent after " + c[0]);
            RutaHandshakeException e = assertInstanceOf(RutaHandshakeException.class, o.heldWrite(), c[0]);
            assertEquals(c[1], e.code());
        }
    }

    @Test
    void aRelayThatClosesIsUnreachableAndOneThatStaysSilentTimesOut() throws Exception {
        Outcome closed = handshake(null);
        assertEquals("unreachable", closed.sinkCode());
        assertInstanceOf(RutaHandshakeException.class, closed.heldWrite());

        String[] code = new String[1];
        // An EmbeddedChannel is active at once, so the handler has already written its line when
        // the test reads the outbound queue.
        EmbeddedChannel silent = new EmbeddedChannel(new RutaHandshakeHandler(TARGET, (p, t, c) -> code[0] = c));
        ByteBuf line = silent.readOutbound();
        assertEquals("ERT1 grant.jws.sig 127.0.0.1 25566\n", line.toString(StandardCharsets.US_ASCII));
        line.release();
        // One second before the timeout nothing has fired; the last second fires it, reports
        // timeout and closes the channel.
        silent.advanceTimeBy(RutaProtocol.HANDSHAKE_TIMEOUT_MS - 1000, TimeUnit.MILLISECONDS);
        silent.runScheduledPendingTasks();
        assertNull(code[0]);
        silent.advanceTimeBy(1000, TimeUnit.MILLISECONDS);
        silent.runScheduledPendingTasks();
        assertEquals("timeout", code[0]);
        assertFalse(silent.isOpen());
    }
}
