/*
 * Stand-in for the Fabric loader's launcher (Knot) and the game's start: it reads fabric.mod.json from
 * the class path, starts Mixin with the mod's mixin configs, weaves the game's and the mod's classes
 * through GameClassLoader, calls each "client" entrypoint's onInitializeClient(), then starts the
 * stand-in game (net.minecraft.client.main.Main), which shows the title screen and runs the loop.
 *
 * Arguments: --gameDir <dir> (default ./run), --world (start in the plain world).
 */
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class StandInLauncher {

    private static final Logger LOG = LogManager.getLogger("stand-in launcher");

    private static volatile IMixinTransformer transformer;
    private static volatile boolean starting;
    private static final List<String> clientEntrypoints = new ArrayList<>();
    private static boolean entrypointsRun;

    private StandInLauncher() {}

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            if ("--gameDir".equals(args[i]) && i + 1 < args.length) {
                FabricLoaderImpl.INSTANCE.setGameDir(Paths.get(args[++i]));
            }
        }
        GameClassLoader loader = gameLoader();
        Thread.currentThread().setContextClassLoader(loader);
        runEntrypoints();
        Class<?> main = Class.forName("net.minecraft.client.main.Main", true, loader);
        Method m = main.getMethod("main", String[].class);
        m.invoke(null, (Object) args);
    }

    /** The game class loader: the system class loader when the JVM was told to use one. */
    public static GameClassLoader gameLoader() {
        if (ClassLoader.getSystemClassLoader() instanceof GameClassLoader g) return g;
        synchronized (StandInLauncher.class) {
            if (StandInMixinService.loader == null) {
                StandInMixinService.loader = new GameClassLoader(StandInLauncher.class.getClassLoader());
            }
            return StandInMixinService.loader;
        }
    }

    /** Calls each mod's client entrypoint once. */
    public static synchronized void runEntrypoints() throws ReflectiveOperationException {
        if (entrypointsRun) return;
        entrypointsRun = true;
        GameClassLoader loader = gameLoader();
        mixinTransformer(loader);
        for (String name : clientEntrypoints) {
            LOG.info("Calling client entrypoint {}", name);
            // The value is taken as a plain class name and built with its no-argument constructor;
            // Fabric's default language adapter also accepts Class::member references.
            Object entry = Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
            ((ClientModInitializer) entry).onInitializeClient();
        }
    }

    /** Called by GameClassLoader for every game or mod class it defines. */
    static byte[] transform(GameClassLoader loader, String name, byte[] bytes) {
        IMixinTransformer t = mixinTransformer(loader);
        return t == null ? bytes : t.transformClassBytes(name, name, bytes);
    }

    /** The bytes of a class Mixin generates (a mixin's anonymous class), or null when it has none. */
    static byte[] generate(GameClassLoader loader, String name) {
        IMixinTransformer t = mixinTransformer(loader);
        return t == null ? null : t.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
    }

    private static IMixinTransformer mixinTransformer(GameClassLoader loader) {
        if (transformer != null || starting) return transformer;
        synchronized (StandInLauncher.class) {
            if (transformer != null || starting) return transformer;
            starting = true;
            StandInMixinService.loader = loader;
            if (System.getProperty("mixin.debug.verbose") == null) System.setProperty("mixin.debug.verbose", "true");
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            try {
                readModJsons(loader);
                Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
                gotoPhase.setAccessible(true);
                gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("Mixin could not start", e);
            }
            transformer = StandInMixinService.transformerFactory.createTransformer();
            starting = false;
            return transformer;
        }
    }

    private static void readModJsons(GameClassLoader loader) throws IOException {
        Enumeration<URL> mods = loader.getParent().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            URL url = mods.nextElement();
            JsonObject mod;
            try (InputStream in = url.openStream()) {
                mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            LOG.info("Loading mod {} from {}", mod.get("id").getAsString(), url);
            if (mod.has("mixins")) {
                for (JsonElement e : mod.getAsJsonArray("mixins")) {
                    // An object entry's "environment" is ignored here, so every config is added;
                    // Fabric's loader skips configs meant for the other side.
                    String config = e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString();
                    LOG.info("Adding mixin config {}", config);
                    Mixins.addConfiguration(config);
                }
            }
            JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
            // Only "client" entrypoints are collected here; Fabric's loader also runs every "main"
            // entrypoint's onInitialize before the client ones.
            if (entrypoints.has("client")) {
                for (JsonElement e : entrypoints.getAsJsonArray("client")) {
                    clientEntrypoints.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                }
            }
        }
    }
}
