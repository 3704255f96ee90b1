package es.belratix.menu.media;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The choosable music: every playable file under {@link MediaPaths#musicDir()}.
 * Tags are read once at scan time so list rendering never touches disk.
 *
 * The walk runs on its own daemon thread so a large tree does not stutter the
 * menu. {@link #tracks} is swapped whole, lock-free: readers keep whatever
 * list they grabbed and never see a half-built one.
 */
public final class MediaLibrary {

    private static final Logger LOGGER = LogManager.getLogger("espectral-media");

    /** Nesting levels walked below the music folder. */
    private static final int MAX_DEPTH = 6;
    /** Tracks catalogued per scan. */
    private static final int MAX_TRACKS = 4000;

    private volatile List<MediaTrack> tracks = Collections.emptyList();
    private volatile boolean scanning;
    private Thread worker;

    /** Live snapshot, ordered by id. Never null, possibly empty; keeps the previous list mid-scan. */
    public List<MediaTrack> tracks() {
        return tracks;
    }

    public boolean isScanning() {
        return scanning;
    }

    public MediaTrack byId(String id) {
        for (MediaTrack t : tracks) {
            if (t.id().equals(id)) return t;
        }
        return null;
    }

    /**
     * Rescans {@code musicDir} on a daemon thread, then calls {@code onChange}
     * once. A no-op while a scan is running.
     */
    public synchronized void scanAsync(Runnable onChange) {
        // The flag is checked under the lock but cleared by the worker without it; volatile makes
        // that clear visible.
        if (scanning) return;
        scanning = true;
        Thread t = new Thread(() -> {
            try {
                tracks = scan(MediaPaths.musicDir());
            } finally {
                // Cleared in finally so a failed scan does not block later ones.
                scanning = false;
            }
            // Runs on the scan thread, not the caller's, and is skipped if scan() throws.
            if (onChange != null) onChange.run();
        }, "espectral-media-scan");
        t.setDaemon(true);
        worker = t;
        t.start();
    }

    /**
     * Walks {@code dir} and returns its playable files ordered by id.
     * Negative durations are stored as 0.
     */
    static List<MediaTrack> scan(Path dir) {
        if (dir == null || !Files.isDirectory(dir)) return Collections.emptyList();
        List<MediaTrack> out = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir, MAX_DEPTH)) {
            List<Path> files = walk
                    .filter(Files::isRegularFile)
                    .filter(p -> Mp3Header.isPlayableName(p.getFileName().toString()))
                    .limit(MAX_TRACKS)
                    .collect(Collectors.toList());
            for (Path p : files) {
                // Ids are paths relative to the music folder with forward slashes, so they match
                // across operating systems.
                String id = dir.relativize(p).toString().replace('\\', '/');
                String[] tags = Mp3Header.readTags(p);
                long duration = Mp3Header.durationMs(p);
                out.add(new MediaTrack(p, id, tags[0], tags[1], Math.max(0L, duration)));
            }
        } catch (IOException | UncheckedIOException e) {
            // The walk reports an unreadable subfolder as an UncheckedIOException. The tracks
            // built before the failure are still sorted and returned.
            LOGGER.warn("Could not scan music folder {}: {}", dir, e.toString());
        }
        // Case-insensitive, so "a.mp3" and "B.mp3" sort alphabetically.
        out.sort(Comparator.comparing(MediaTrack::id, String.CASE_INSENSITIVE_ORDER));
        return Collections.unmodifiableList(out);
    }
}
