/* Stand-in for Minecraft's packet encoder: byte buffers pass on as they are. */
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class class_2545 extends MessageToByteEncoder<ByteBuf> {

    /**
     * The side is ignored here; Minecraft encodes packets for that side.
     */
    public class_2545(class_2598 side) {}

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
        out.writeBytes(msg);
    }
}
