package es.belratix.menu.ruta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The client half of ERT1 on an embedded channel that plays the relay, with a hand-made target. */
class RutaHandshakeTest {

    private static final RutaTarget TARGET = new RutaTarget("mc.test", "127.0.0.1", 25566, "grant.jws.sig");

    /** What one handshake came to, seen from both ends. */
    private record Outcome(String line, String afterLine, String sinkCode, String passedOn, Throwable heldWrite,
            boolean handlerLeft) {}

    /** The relay's side of the channel: the line, the answer (null: the channel closes), what follows. */
    private static Outcome handshake(byte[] answer) {
        String[] code = new String[1];
        EmbeddedChannel ch = new EmbeddedChannel(new RutaHandshakeHandler(TARGET, (p, t, c) -> code[0] = c));
        ByteBuf line = ch.readOutbound();
        ChannelFuture held = ch.writeAndFlush(Unpooled.copiedBuffer("hello", StandardCharsets.US_ASCII));
        if (answer == null) ch.close();
        else ch.writeInbound(Unpooled.wrappedBuffer(answer));
        ByteBuf after = ch.readOutbound();
        ByteBuf passed = ch.readInbound();
        return new Outcome(line.toString(StandardCharsets.US_ASCII).trim(),
                after == null ? "" : after.toString(StandardCharsets.US_ASCII), code[0],
                passed == null ? null : passed.toString(StandardCharsets.US_ASCII), held.cause(),
                ch.pipeline().get(RutaHandshakeHandler.class) == null);
    }

    @Test
    void okReleasesTheHeldBytesAndPassesOnWhatFollowsIt() throws Exception {
        Outcome o = handshake("OK\r\nMCDATA".getBytes(StandardCharsets.US_ASCII));
        assertEquals("ERT1 grant.jws.sig 127.0.0.1 25566", o.line());
        assertEquals("hello", o.afterLine(), "held write reaches the relay after OK");
        assertEquals("MCDATA", o.passedOn(), "bytes after OK go on to the game's handlers");
        assertNull(o.sinkCode());
        assertTrue(o.handlerLeft());
    }

    @Test
    void eachRefusalFailsTheHeldWriteClosesAndReportsItsCode() throws Exception {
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
        EmbeddedChannel silent = new EmbeddedChannel(new RutaHandshakeHandler(TARGET, (p, t, c) -> code[0] = c));
        ByteBuf line = silent.readOutbound();
        assertEquals("ERT1 grant.jws.sig 127.0.0.1 25566\n", line.toString(StandardCharsets.US_ASCII));
        line.release();
        silent.advanceTimeBy(RutaProtocol.HANDSHAKE_TIMEOUT_MS - 1000, TimeUnit.MILLISECONDS);
        silent.runScheduledPendingTasks();
        assertNull(code[0]);
        silent.advanceTimeBy(1000, TimeUnit.MILLISECONDS);
        silent.runScheduledPendingTasks();
        assertEquals("timeout", code[0]);
        assertFalse(silent.isOpen());
    }
}
