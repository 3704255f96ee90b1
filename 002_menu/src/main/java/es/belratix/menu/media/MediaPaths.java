package es.belratix.menu.media;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Location of the player's music folder: {@code music} inside the game
 * directory. A {@code espectral.music.dir} system property redirects it.
 *
 * The folder is created on first use and the resolved path is cached.
 */
public final class MediaPaths {

    public static final String MUSIC_DIR_PROPERTY = "espectral.music.dir";

    private static final Logger LOGGER = LogManager.getLogger("espectral-media");

    private static Path cached;

    private MediaPaths() {}

    /** The resolved music folder, created if it does not exist yet. */
    public static synchronized Path musicDir() {
        // Resolved once; a later change to the property has no effect.
        if (cached != null) return cached;
        Path dir = null;
        String property = System.getProperty(MUSIC_DIR_PROPERTY);
        if (property != null && !property.trim().isEmpty()) {
            try {
                // A malformed path throws here and falls back to the game directory.
                dir = Paths.get(property);
            } catch (Exception e) {
                LOGGER.warn("Ignoring invalid {}={}: {}", MUSIC_DIR_PROPERTY, property, e.toString());
            }
        }
        if (dir == null) {
            dir = Minecraft.func_71410_x().field_71412_D.toPath().resolve("music");
        }
        try {
            Files.createDirectories(dir);
        } catch (Exception e) {
            // best effort: a missing folder only means an empty library
            LOGGER.warn("Could not create music folder {}: {}", dir, e.toString());
        }
        // Cached even if creation failed, so it is never retried.
        cached = dir;
        return dir;
    }

    /**
     * Opens the folder in the OS file browser where the desktop supports it;
     * failures are only logged.
     */
    public static void openFolder() {
        Path dir = musicDir();
        try {
            // Where the desktop is unsupported this does nothing and logs nothing.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dir.toFile());
            }
        } catch (Throwable e) {
            LOGGER.warn("Could not open music folder {}: {}", dir, e.toString());
        }
    }
}
