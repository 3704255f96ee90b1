/*
 * Stand-in for Minecraft's client connection. It is the pipeline's packet handler, so that the mod can
 * place its handlers before it; method_10753 opens no connection (the stand-in plays no network game)
 * and hands back an unconnected connection to the address.
 */
package net.minecraft;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

public class class_2535 extends SimpleChannelInboundHandler<Object> {

    public static final class_3528<NioEventLoopGroup> field_11650 = new class_3528<>(() -> new NioEventLoopGroup(0));
    public static final class_3528<EpollEventLoopGroup> field_11657 = new class_3528<>(() -> new EpollEventLoopGroup(0));

    private SocketAddress field_11645;

    public class_2535(class_2598 side) {}

    /**
     * No socket is opened here, unlike Minecraft, which connects a Netty channel to the address
     * and returns that live connection.
     */
    public static class_2535 method_10753(InetAddress address, int port, boolean useEpoll) {
        class_2535 connection = new class_2535(class_2598.field_11942);
        connection.field_11645 = new InetSocketAddress(address, port);
        return connection;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object packet) {}

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        field_11645 = ctx.channel().remoteAddress();
    }

    public SocketAddress method_10755() {
        return field_11645;
    }

    public boolean method_10771() {
        return false;
    }

    /** Closes the connection with a reason. */
    public void method_10747(class_2561 reason) {}
}
