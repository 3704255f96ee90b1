package es.belratix.menu.media;

import java.nio.file.Path;

/**
 * A single discovered track: the file path plus the id the library keys on
 * and display metadata. Immutable value.
 */
public final class MediaTrack {

    private final Path path;
    private final String id;
    private final String title;
    private final String artist;
    private final long durationMs;

    MediaTrack(Path path, String id, String title, String artist, long durationMs) {
        this.path = path;
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.durationMs = durationMs;
    }

    public Path path() {
        return path;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public String artist() {
        return artist;
    }

    /** Total length in milliseconds, or 0 when unknown. */
    public long durationMs() {
        return durationMs;
    }

    /** Display label: title — artist when an artist is set, otherwise title. */
    public String displayName() {
        // artist must be non-null. An empty artist shows the title alone.
        if (artist.isEmpty()) {
            return title;
        }
        return title + " — " + artist;
    }
}
