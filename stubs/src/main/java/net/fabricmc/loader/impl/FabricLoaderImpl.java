/*
 * Stand-in for the Fabric loader's implementation of FabricLoader. The game directory is "run" under
 * the working directory unless the launcher is told otherwise; the config directory is its "config".
 * The loader is never a development environment, unless a test's own call sets it.
 */
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {

    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private volatile Path gameDir = Paths.get("run").toAbsolutePath();
    private volatile boolean development;

    private FabricLoaderImpl() {}

    public void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }

    /** For tests only: the launcher itself never sets it. */
    public void setDevelopmentEnvironment(boolean value) {
        development = value;
    }

    @Override
    public Path getGameDir() {
        return ensure(gameDir);
    }

    @Override
    public Path getConfigDir() {
        return ensure(gameDir.resolve("config"));
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return development;
    }

    private static Path ensure(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
