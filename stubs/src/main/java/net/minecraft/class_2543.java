/* Stand-in for Minecraft's packet decoder: frames pass on as they are (no game protocol here). */
package net.minecraft;

import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

public class class_2543 extends ByteToMessageDecoder {

    /**
     * The side is ignored in this stub; Minecraft uses it to choose which packets it decodes.
     */
    public class_2543(class_2598 side) {}

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        out.add(in.readRetainedSlice(in.readableBytes()));
    }
}
