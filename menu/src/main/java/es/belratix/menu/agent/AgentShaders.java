/*
 * Drives the Iris shader mod through reflection, so the code still loads when the mod is absent.
 * apply queues applyNow on the client thread. applyNow checks the requested pack against the
 * shaderpacks directory listing and edits the config; it saves and reloads only when something
 * changed. After a change, the reply waits a few frames before complete reads the enabled flag,
 * current pack and available names back into JSON. Every failure ends up in the returned future as
 * an AgentException, with other errors wrapped as FAILED using the deepest cause's text.
 */
package es.belratix.menu.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.class_310;

/** Shaderpack selection via Iris's config API, reflectively (optional mod). */
public final class AgentShaders {

    /**
     * Looked up by name instead of imported, so a missing mod surfaces as NO_IRIS from irisClass
     * rather than as a linkage error.
     */
    private static final String IRIS = "net.irisshaders.iris.Iris";

    /** Frames to wait after a shaderpack change before reporting the result. */
    private static final int SETTLE_FRAMES = 3;

    private AgentShaders() {}

    public static CompletableFuture<JsonObject> apply(class_310 client, AgentArgs args) {
        CompletableFuture<JsonObject> future = new CompletableFuture<>();
        if (client == null) {
            future.completeExceptionally(new AgentException("FAILED", "no client"));
            return future;
        }
        // The future is returned at once; all config reads and writes happen later inside the
        // client's executor, which completes the future from there.
        client.execute(() -> {
            try {
                boolean changed = applyNow(args);
                if (changed) {
                    // The reported state is read SETTLE_FRAMES frames after the save and reload,
                    // not immediately.
                    AgentFrames.after(SETTLE_FRAMES, () -> complete(future));
                } else {
                    complete(future);
                }
            } catch (AgentException e) {
                future.completeExceptionally(e);
            } catch (Throwable t) {
                future.completeExceptionally(new AgentException("FAILED", "shaders: " + rootMessage(t)));
            }
        });
        return future;
    }

    /** Applies the request; true if the shader config changed. */
    static boolean applyNow(AgentArgs args) throws Exception {
        Class<?> iris = irisClass();
        Object config = iris.getMethod("getIrisConfig").invoke(null);
        boolean changed = false;

        if (args.has("pack")) {
            String pack = args.requiredString("pack");
            // Keeps the name a plain directory entry; for example "../x" or ".hidden" fail here
            // before the directory is even listed.
            if (pack.contains("/") || pack.contains("\\") || pack.startsWith(".")) {
                throw new AgentException("BAD_ARGS", "pack must be a file name from 'available'");
            }
            List<String> available = available(iris);
            if (!available.contains(pack)) {
                throw new AgentException("BAD_ARGS", "no shader pack '" + pack + "'; available: " + available);
            }
            // currentPack gives null when no pack is set, so equals is false and the name is
            // written.
            if (!pack.equals(currentPack(config))) {
                config.getClass().getMethod("setShaderPackName", String.class).invoke(config, pack);
                changed = true;
            }
            // Choosing a pack also enables shaders unless "enabled" was given explicitly.
            if (!args.has("enabled") && !enabled(config)) {
                config.getClass().getMethod("setShadersEnabled", boolean.class).invoke(config, true);
                changed = true;
            }
        }
        // This block runs after the pack block, so pack plus enabled=false selects the pack but
        // leaves shaders off.
        if (args.has("enabled")) {
            boolean wanted = args.bool("enabled", true);
            if (wanted != enabled(config)) {
                // currentPack rereads the config, so a pack set earlier in this same call
                // satisfies this check.
                if (wanted && currentPack(config) == null) {
                    throw new AgentException("BAD_ARGS", "no shader pack selected; pass pack as well");
                }
                config.getClass().getMethod("setShadersEnabled", boolean.class).invoke(config, wanted);
                changed = true;
            }
        }
        // Saving and reloading happen once, after all edits; a request that matches the current
        // state returns false and completes without waiting any frames.
        if (changed) {
            config.getClass().getMethod("save").invoke(config);
            iris.getMethod("reload").invoke(null);
        }
        return changed;
    }

    /**
     * Builds the reply from a fresh read of Iris rather than from the request, so it reflects what
     * actually took effect.
     */
    private static void complete(CompletableFuture<JsonObject> future) {
        try {
            Class<?> iris = irisClass();
            Object config = iris.getMethod("getIrisConfig").invoke(null);
            JsonObject result = new JsonObject();
            result.addProperty("enabled", enabled(config));
            String pack = currentPack(config);
            if (pack != null) result.addProperty("pack", pack);
            JsonArray available = new JsonArray();
            for (String name : available(iris)) available.add(name);
            result.add("available", available);
            future.complete(result);
        } catch (AgentException e) {
            future.completeExceptionally(e);
        } catch (Throwable t) {
            future.completeExceptionally(new AgentException("FAILED", "shaders: " + rootMessage(t)));
        }
    }

    private static Class<?> irisClass() throws AgentException {
        try {
            return Class.forName(IRIS);
        } catch (ClassNotFoundException e) {
            throw new AgentException("NO_IRIS", "Iris is not installed in this instance "
                    + "(enable capture tools for it in the launcher)");
        }
    }

    private static boolean enabled(Object config) throws Exception {
        return (Boolean) config.getClass().getMethod("areShadersEnabled").invoke(config);
    }

    @SuppressWarnings("unchecked")
    private static String currentPack(Object config) throws Exception {
        Object name = config.getClass().getMethod("getShaderPackName").invoke(config);
        // Only an Optional result yields a name; any other type, or null, counts as no pack
        // selected.
        return name instanceof Optional<?> optional ? ((Optional<String>) optional).orElse(null) : null;
    }

    private static List<String> available(Class<?> iris) throws Exception {
        Path dir = (Path) iris.getMethod("getShaderpacksDirectory").invoke(null);
        List<String> names = new ArrayList<>();
        // A missing directory gives an empty list, so any pack request then fails with BAD_ARGS
        // listing [].
        if (dir == null || !Files.isDirectory(dir)) return names;
        try (Stream<Path> entries = Files.list(dir)) {
            // Keeps subdirectories and files ending in .zip in any case, so "Pack.ZIP" is kept and
            // "notes.txt" dropped; sorting keeps the reported list stable.
            entries
                    .filter(p -> Files.isDirectory(p)
                            || p.getFileName().toString().toLowerCase().endsWith(".zip"))
                    .map(p -> p.getFileName().toString())
                    .sorted()
                    .forEach(names::add);
        }
        return names;
    }

    private static String rootMessage(Throwable t) {
        Throwable cause = t;
        // Follows causes to the innermost one, stopping at a cause that points to itself; an
        // InvocationTargetException wrapping IllegalStateException("x") reports
        // "java.lang.IllegalStateException: x".
        while ((cause instanceof InvocationTargetException || cause.getCause() != null)
                && cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.toString();
    }
}
