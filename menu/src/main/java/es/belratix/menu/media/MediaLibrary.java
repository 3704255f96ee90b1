package es.belratix.menu.media;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The music folder's tracks, scanned off the render thread. A scan walks the
 * folder on a daemon thread, reads each file's tags and duration through
 * {@link Mp3Header}, and reports back over a plain {@link Runnable}. The scan
 * publishes an immutable list in one volatile swap, so a reader never sees a
 * half-built list.
 */
public final class MediaLibrary {

    private static final Logger LOGGER = LogManager.getLogger("espectral-media");

    /** The current set of tracks; replaced once per scan, never mutated. */
    private volatile List<MediaTrack> tracks = Collections.emptyList();

    /** True while a background scan is walking the folder. */
    private volatile boolean scanning;

    private Thread worker;

    /** The tracks from the last completed scan, sorted by id. */
    public List<MediaTrack> tracks() { return tracks; }

    public boolean isScanning() { return scanning; }

    /**
     * Scans the music folder on a daemon thread, then calls {@code onChange} (off
     * the render thread) so the UI can refresh.
     */
    public synchronized void scanAsync(final Runnable onChange) {
        // A call made while a scan is running is ignored, and its onChange never runs.
        if (scanning) return;
        scanning = true;
        worker = new Thread(() -> {
            try {
                // If the scan throws, the previous list stays published.
                tracks = scan(MediaPaths.musicDir());
            } catch (final Throwable t) {
                LOGGER.warn("Music scan failed: {}", t.toString());
            } finally {
                scanning = false;
            }
            // This runs on the worker thread after scanning is cleared, even after a failure.
            if (onChange != null) onChange.run();
        }, "espectral-media-scan");
        worker.setDaemon(true);
        worker.start();
    }

    private static List<MediaTrack> scan(final Path dir) {
        final List<MediaTrack> out = new ArrayList<>();
        if (dir == null || !Files.isDirectory(dir)) return Collections.emptyList();
        try (Stream<Path> walk = Files.walk(dir, 6)) {
            walk.filter(Files::isRegularFile)
                    .filter(p -> Mp3Header.isPlayableName(p.getFileName().toString()))
                    .limit(4000L) // ceiling on imported songs
                    .forEach(p -> {
                        // Ids use forward slashes on every platform, so the same relative path
                        // always gives the same id.
                        final String id = dir.relativize(p).toString().replace('\\', '/');
                        final String[] tags = Mp3Header.readTags(p);   // title, artist
                        final long ms = Mp3Header.durationMs(p);
                        // A negative duration is stored as 0.
                        out.add(new MediaTrack(p, id, tags[0], tags[1], Math.max(0L, ms)));
                    });
        } catch (final Exception e) {
            // Tracks collected before a walk failure are still sorted and returned.
            LOGGER.warn("Music folder walk failed: {}", e.toString());
        }
        out.sort(Comparator.comparing(MediaTrack::id, String.CASE_INSENSITIVE_ORDER));
        return Collections.unmodifiableList(out);
    }

    /** Looks up a track by its relative id in the last scan, or null if absent. */
    public MediaTrack byId(final String id) {
        if (id == null || id.isEmpty()) return null;
        // This is a linear search over at most 4000 tracks.
        for (final MediaTrack t : tracks) if (t.id().equals(id)) return t;
        return null;
    }
}
