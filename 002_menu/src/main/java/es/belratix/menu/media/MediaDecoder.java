package es.belratix.menu.media;

import fr.delthas.javamp3.Sound;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Streams one MP3 into the ring on a dedicated decode thread.
 *
 * The ID3v2 tag is skipped before the stream is handed to {@link Sound}.
 *
 * The decoder ends in three ways: EOF (decoded every frame), failure
 * ({@link #error} set), or {@link #stop} via {@code running=false} and an
 * interrupt. {@link #open} replaces a decode that is still running.
 */
final class MediaDecoder {

    private static final Logger LOGGER = LogManager.getLogger("espectral-media");

    private final MediaRing ring;

    private volatile Thread thread;
    /** "Should keep decoding" — the loop predicate. */
    private volatile boolean running;

    /** Decode hit EOF or failed: the audio pump may end without a sample left. */
    private volatile boolean eof;
    private volatile String error;
    private volatile AudioFormat format;

    MediaDecoder(MediaRing ring) {
        this.ring = ring;
    }

    /**
     * Starts decoding {@code path} into the ring, replacing any decode already
     * running. Clears the ring first: the old track's PCM must not drain out
     * ahead of the new one.
     */
    synchronized void open(Path path) {
        // The old thread is joined before the ring is cleared, so it cannot write stale PCM after
        // the clear.
        stop();
        ring.clear();
        eof = false;
        error = null;
        format = null;
        // Set before the thread starts, so the loop's first check already sees it.
        running = true;
        Thread t = new Thread(() -> decodeLoop(path), "espectral-media-decode");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** Stops and joins the decode thread. Safe to call repeatedly or before open(). */
    synchronized void stop() {
        // Cleared before the interrupt, so decodeLoop treats the resulting exceptions as expected
        // and leaves eof unset.
        running = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
            try {
                // Bounded wait of 400 ms; a thread that has not exited by then stops at its next
                // running check.
                t.join(400L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** True the moment decoding ended, for EOF and failure alike. */
    boolean atEof() { return eof; }

    /** Non-null when decoding failed. */
    String error() { return error; }

    /** Null until the decoder reports its format. */
    AudioFormat format() { return format; }

    private void decodeLoop(Path path) {
        byte[] chunk = new byte[16 * 1024];
        try (InputStream raw = Files.newInputStream(path)) {
            try (InputStream in = new BufferedInputStream(raw, 32 * 1024)) {
                try (Sound sound = new Sound(Mp3Header.skipId3v2(in))) {
                    // Published before any PCM; the audio pump polls this before opening its line.
                    if (live()) format = sound.getAudioFormat();
                    while (live()) {
                        // Waits at most 250 ms for room and loops, so a stop is noticed even while
                        // the ring stays full.
                        if (ring.awaitRoom(250) <= 0) continue;
                        int n = sound.read(chunk, 0, chunk.length);
                        // A negative read is end of stream, the only path that marks a clean EOF.
                        if (n < 0) {
                            if (live()) eof = true;
                            break;
                        }
                        int written = 0;
                        while (written < n && live()) {
                            int w = ring.write(chunk, written, n - written);
                            written += w;
                            // A full ring makes the writer wait instead of spinning on zero-byte
                            // writes.
                            if (w == 0) {
                                ring.awaitRoom(250);
                            }
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            // a failure after stop() is expected and not reported
            if (live()) {
                error = e.toString();
                LOGGER.warn("MP3 decode failed for {}: {}", path.getFileName(), e.toString());
            }
        } finally {
            // every unrequested end counts as EOF so the audio pump can finish
            if (live()) eof = true;
        }
    }

    /**
     * True while the calling decode thread is still the current one: a thread that outlived
     * the join in stop() must not write into the next track's ring or set its eof, error or
     * format.
     */
    private boolean live() {
        return running && thread == Thread.currentThread();
    }
}
