/* Stand-in for Minecraft's frame splitter: varint-length frames in, frame bodies out. */
package net.minecraft;

import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

public class class_2550 extends ByteToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        in.markReaderIndex();
        int length = 0;
        for (int i = 0; i < 3; i++) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }
            byte b = in.readByte();
            length |= (b & 0x7F) << (7 * i);
            if (b >= 0) {
                if (in.readableBytes() < length) {
                    in.resetReaderIndex();
                    return;
                }
                out.add(in.readRetainedSlice(length));
                return;
            }
        }
        // Minecraft throws Netty's CorruptedFrameException for a length wider than three bytes;
        // this stub throws IllegalStateException instead.
        throw new IllegalStateException("length wider than 21-bit");
    }
}
