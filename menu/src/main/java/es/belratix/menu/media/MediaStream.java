package es.belratix.menu.media;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_4234;

/**
 * Streaming audio source that pulls PCM bytes from the {@link MediaRing}.
 *
 * <p>Implements the mixer's {@code class_4234}: {@code method_19719} returns
 * the format and {@code method_19720} returns up to N buffered bytes without
 * blocking (null means nothing is buffered right now).
 */
final class MediaStream implements class_4234 {

    private final MediaRing ring;
    private final AudioFormat format;

    /** Scratch buffer reused for each ring pull; ~1s of 16-bit stereo 44.1kHz PCM. */
    private final byte[] scratch = new byte[176400];

    MediaStream(MediaRing ring, AudioFormat format) {
        this.ring = ring;
        this.format = format;
    }

    @Override
    public AudioFormat method_19719() {
        return format;
    }

    /** Non-blocking read of up to {@code size} bytes. Returns null when empty. */
    @Override
    public ByteBuffer method_19720(int size) throws IOException {
        // A single read never exceeds the scratch size, whatever the mixer asks for.
        int want = Math.min(size, scratch.length);
        int got = ring.read(scratch, 0, want);
        if (got <= 0) {
            return null;
        }
        // A fresh buffer per call, so reusing scratch never changes bytes already handed out.
        ByteBuffer buf = ByteBuffer.allocateDirect(got);
        buf.put(scratch, 0, got);
        // flip sets position 0 and limit to got, ready to be read.
        buf.flip();
        return buf;
    }

    /** Read up to one scratch buffer of what is currently buffered, or null when empty. */
    public ByteBuffer readAll() throws IOException {
        return method_19720(scratch.length);
    }

    @Override
    public void close() throws IOException {
        // Nothing to release; the ring and decoder are owned by MediaPlayer.
    }
}
