package es.belratix.menu.media;

import es.belratix.menu.Compat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolves the folder the player imports MP3s from. It is the {@code music}
 * directory inside the game directory by default, and the
 * {@code espectral.music.dir} system property overrides it.
 *
 * The folder is created on first resolve so "open folder" always has a target.
 */
public final class MediaPaths {

    /** System property that overrides the music folder. */
    public static final String MUSIC_DIR_PROPERTY = "espectral.music.dir";

    private static final Logger LOGGER = LogManager.getLogger("espectral-media");

    private static Path cached;

    private MediaPaths() {}

    /** The folder to scan and import from; created on first call. */
    public static synchronized Path musicDir() {
        // The first result is kept for the process, so later changes to the property are ignored.
        if (cached != null) return cached;
        Path dir = null;
        final String override = System.getProperty(MUSIC_DIR_PROPERTY);
        // A blank property value counts as unset.
        if (override != null && !override.trim().isEmpty()) {
            try {
                // An unparsable path is logged and the default folder is used instead. A relative
                // path resolves against the working directory.
                dir = Paths.get(override);
            } catch (final Exception e) {
                LOGGER.warn("Ignoring invalid {}={}: {}", MUSIC_DIR_PROPERTY, override, e.toString());
            }
        }
        if (dir == null) {
            dir = FabricLoader.getInstance().getGameDir().resolve("music");
        }
        try {
            // A creation failure is only logged. The path is still cached and returned, and a scan
            // of a missing folder yields no tracks.
            Files.createDirectories(dir);
        } catch (final Exception e) {
            LOGGER.warn("Could not create music folder {}: {}", dir, e.toString());
        }
        cached = dir;
        return dir;
    }

    /** Opens the resolved music folder in the OS file manager. */
    public static void openFolder() {
        final Path dir = musicDir();
        try {
            Compat.openPath(dir);
        } catch (final Throwable t) {
            LOGGER.warn("Could not open music folder {}: {}", dir, t.toString());
        }
    }
}
