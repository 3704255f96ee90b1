/*
 * Stand-in for the Iris shaders mod, as far as the agent's shaders tool reaches it: the config, the
 * shader packs folder (<gameDir>/shaderpacks) and a reload that takes the saved choice. Nothing is
 * rendered. It is on the class path only when stubs/target/mods-classes is added to it.
 */
package net.irisshaders.iris;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.irisshaders.iris.config.IrisConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Iris {

    private static final Logger LOGGER = LogManager.getLogger("iris stand-in");
    private static IrisConfig config;

    public static synchronized IrisConfig getIrisConfig() {
        if (config == null) {
            config = new IrisConfig(FabricLoader.getInstance().getConfigDir().resolve("iris.properties"));
            config.load();
        }
        return config;
    }

    public static Path getShaderpacksDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve("shaderpacks");
    }

    /** Reloads the shader pipeline from the saved config. */
    public static void reload() throws IOException {
        IrisConfig current = getIrisConfig();
        current.load();
        // This stub only logs the saved choice, unlike Iris, which rebuilds the shader pipeline on
        // reload.
        LOGGER.info("shaders {} (pack {})", current.areShadersEnabled() ? "on" : "off",
                current.getShaderPackName().orElse("none"));
    }
}
