package es.belratix.menu.media;

import fr.delthas.javamp3.Sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decodes one MP3 on a background daemon thread into a {@link MediaRing} of PCM.
 *
 * ID3v2 tags are skipped with {@link Mp3Header#skipId3v2} so tagged files decode too.
 */
final class MediaDecoder {

    private static final Logger LOGGER = LogManager.getLogger("espectral-media");

    private final MediaRing ring;

    private volatile Thread thread;
    private volatile boolean running;
    private volatile boolean eof;
    private volatile String error;
    private volatile AudioFormat format;

    MediaDecoder(final MediaRing ring) { this.ring = ring; }

    /** Opens {@code path} and starts decoding into the ring. Stops any previous run. */
    synchronized void open(final Path path) {
        // The previous decode thread is stopped before the ring is cleared, so it cannot write
        // stale PCM into the new track.
        stop();
        ring.clear();
        eof = false;
        error = null;
        format = null;
        Sound sound;
        InputStream in = null;
        try {
            in = new BufferedInputStream(Files.newInputStream(path), 32 * 1024);
            sound = new Sound(Mp3Header.skipId3v2(in));
        } catch (final Throwable t) {
            // On an open failure no thread starts, eof stays false, and only error() reports the
            // problem. The file opened so far is closed.
            try {
                if (in != null) in.close();
            } catch (final IOException ignored) {
                // nothing more to release
            }
            error = t.toString();
            LOGGER.warn("Cannot open {}: {}", path.getFileName(), t.toString());
            return;
        }
        // Capture the decoder's output format so playback uses the rate and
        // channels it actually emits.
        format = sound.getAudioFormat();
        running = true;
        final Thread t = new Thread(() -> decodeLoop(sound, path), "espectral-media-decode");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    /** The output format of the currently-open stream, or null before {@link #open} or after a failed one. */
    AudioFormat format() { return format; }

    synchronized void stop() {
        running = false;
        final Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
            try {
                // The wait is bounded so the caller is not blocked. A thread that outlives it
                // still stops at its next check of running.
                t.join(400);
            } catch (final InterruptedException ignored) {
                // The interrupt flag is restored so the caller's thread still sees it.
                Thread.currentThread().interrupt();
            }
        }
    }

    boolean atEof() { return eof; }

    String error() { return error; }

    private void decodeLoop(final Sound sound, final Path path) {
        final byte[] chunk = new byte[16 * 1024];
        try (final Sound s = sound) {
            while (live()) {
                // A full ring loops back to the top, which rechecks running at least every 250 ms.
                if (ring.awaitRoom(250) <= 0) continue; // ring full: wait for the reader
                final int n = s.read(chunk, 0, chunk.length);
                if (n < 0) { // end of stream: the reader drains what remains then sees the flag
                    if (live()) eof = true;
                    break;
                }
                int written = 0;
                // The ring may accept part of a chunk, so this keeps writing the remainder until
                // it is all written or the decoder is stopped.
                while (written < n && live()) {
                    final int w = ring.write(chunk, written, n - written);
                    written += w;
                    if (w == 0) ring.awaitRoom(250);
                }
            }
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (final Throwable t) {
            // A broken frame ends the track rather than crashing the client.
            if (live()) {
                error = t.toString();
                LOGGER.warn("MP3 decode failed for {}: {}", path.getFileName(), t.toString());
            }
        } finally {
            // A stop clears running first, so an intentional stop never marks end of file. A
            // natural end or a decode error does.
            if (live()) eof = true; // reached EOF or errored: let the reader finish
        }
    }

    /**
     * True while the calling decode thread is still the current one: a thread that outlived the
     * join in {@link #stop} must not write into the next track's ring or set its eof or error.
     */
    private boolean live() {
        return running && thread == Thread.currentThread();
    }
}
