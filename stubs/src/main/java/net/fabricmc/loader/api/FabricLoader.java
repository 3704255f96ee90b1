/*
 * Stand-in for the Fabric loader's FabricLoader: the game directory, the config directory and the
 * development flag, answered by the stand-in launcher's FabricLoaderImpl.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {

    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Path getGameDir();

    Path getConfigDir();

    boolean isDevelopmentEnvironment();
}
