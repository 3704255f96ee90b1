/*
 * Stand-in for Minecraft's sound source: a stream, volume and play state. While it plays (not paused,
 * not stopped) a source with a stream queues the stream's 16-bit PCM on an OpenAL source when the
 * sound library has a context; without one it reads the PCM at the stream's own rate, as the sound
 * device would drain it, and nothing is heard. It counts the bytes it read and logs them when it stops.
 */
package net.minecraft;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import javax.sound.sampled.AudioFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.openal.AL10;

public class class_4224 {

    private static final Logger LOG = LogManager.getLogger("stand-in sound");

    public class_4234 stream;
    public volatile float volume = 1.0f;
    public volatile boolean playing;
    public volatile boolean paused;
    public volatile boolean stopped;
    /** The PCM bytes read from the stream so far. */
    public volatile long bytesRead;
    private Thread reader;
    private final boolean openAl;

    class_4224(boolean openAl) {
        this.openAl = openAl;
    }

    public void method_19643(class_4234 stream) {
        this.stream = stream;
    }

    /**
     * Ignored here; the game's source sets whether its position is relative to the listener.
     */
    public void method_19649(boolean relative) {}

    public void method_19657() {}

    /**
     * Only stored here, for the reader thread to apply as gain on its next pass; the game's source
     * sets the gain on its OpenAL source at once.
     */
    public void method_19647(float volume) {
        this.volume = volume;
    }

    public synchronized void method_19650() {
        playing = true;
        paused = false;
        if (stream != null && reader == null && !stopped) {
            AudioFormat f = stream.method_19719();
            LOG.info("Streaming source plays {} Hz, {} channel(s)", (int) f.getSampleRate(), f.getChannels());
            // Each playing source gets its own reader thread here; in the game the sound engine's
            // tick refills the streaming source's buffers.
            reader = new Thread(openAl ? this::play : this::drain, "stand-in sound source");
            reader.setDaemon(true);
            reader.start();
        }
    }

    public void method_19653() {
        paused = true;
    }

    public void method_19654() {
        paused = false;
    }

    public void method_19655() {
        stopped = true;
        playing = false;
    }

    public boolean method_19656() {
        return stopped;
    }

    /** Queues the stream's PCM on an OpenAL source, in four buffers of a quarter second, while playing; ends when stopped. */
    private void play() {
        AudioFormat f = stream.method_19719();
        int format = f.getChannels() == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        ByteBuffer chunk = ByteBuffer.allocateDirect((int) f.getFrameRate() / 4 * f.getFrameSize());
        int source = AL10.alGenSources();
        int[] buffers = new int[4];
        AL10.alGenBuffers(buffers);
        ArrayDeque<Integer> free = new ArrayDeque<>();
        for (int buffer : buffers) free.add(buffer);
        try {
            while (!stopped) {
                for (int n = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED); n > 0; n--) {
                    free.add(AL10.alSourceUnqueueBuffers(source));
                }
                while (playing && !paused && !free.isEmpty()) {
                    ByteBuffer pcm = stream.method_19720(chunk.remaining());
                    if (pcm == null) break;
                    bytesRead += pcm.remaining();
                    chunk.put(pcm);
                    if (chunk.hasRemaining()) continue;
                    int buffer = free.poll();
                    AL10.alBufferData(buffer, format, chunk.flip(), (int) f.getSampleRate());
                    AL10.alSourceQueueBuffers(source, buffer);
                    chunk.clear();
                }
                AL10.alSourcef(source, AL10.AL_GAIN, volume);
                boolean sounding = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING;
                if (paused && sounding) AL10.alSourcePause(source);
                if (!paused && !sounding && AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED) > 0) {
                    AL10.alSourcePlay(source);
                }
                Thread.sleep(50);
            }
            stream.close();
        } catch (Exception e) {
            LOG.warn("Streaming source failed: {}", e.toString());
        }
        AL10.alSourceStop(source);
        AL10.alDeleteSources(source);
        AL10.alDeleteBuffers(buffers);
        LOG.info("Streaming source stopped after reading {} bytes of PCM ({} s)", bytesRead,
                String.format(java.util.Locale.ROOT, "%.1f", bytesRead / (f.getFrameRate() * f.getFrameSize())));
    }

    /** Reads what the stream's rate says is due every 50 ms while playing; ends when stopped. */
    private void drain() {
        AudioFormat f = stream.method_19719();
        double bytesPerMs = f.getFrameRate() * f.getFrameSize() / 1000.0;
        long last = System.nanoTime();
        double due = 0;
        try {
            while (!stopped) {
                Thread.sleep(50);
                long now = System.nanoTime();
                if (playing && !paused) due += (now - last) / 1_000_000.0 * bytesPerMs;
                last = now;
                int want = (int) due - (int) due % Math.max(1, f.getFrameSize());
                if (want <= 0) continue;
                ByteBuffer pcm = stream.method_19720(want);
                int got = pcm == null ? 0 : pcm.remaining();
                bytesRead += got;
                due = got < want ? 0 : due - got;
            }
            stream.close();
        } catch (Exception e) {
            LOG.warn("Streaming source failed: {}", e.toString());
        }
        LOG.info("Streaming source stopped after reading {} bytes of PCM ({} s)", bytesRead,
                String.format(java.util.Locale.ROOT, "%.1f", bytesRead / bytesPerMs / 1000.0));
    }
}
