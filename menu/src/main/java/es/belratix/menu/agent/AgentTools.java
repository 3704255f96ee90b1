package es.belratix.menu.agent;

import com.google.gson.JsonObject;

import es.belratix.menu.Compat;
import es.belratix.menu.ui.SuiteScreen;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.class_310;

/**
 * The tool registry: maps a tool name to an operation and runs it.
 *
 * <p>{@code screenshot} and {@code capture} are handed to {@link AgentCapture}; {@code state}
 * and {@code screen_tree} read the client; {@code click}, {@code key} and {@code open_suite}
 * act on the game and are gated by the pause and the current context.
 */
public final class AgentTools {

    private AgentTools() {
    }

    // ===== executor =====

    /**
     * Starts a tool and returns a future for its result. Captures are handed to
     * {@link AgentCapture}; every other tool runs on the client thread.
     */
    public static CompletableFuture<JsonObject> dispatch(final class_310 minecraft,
            final String tool, final JsonObject args, long timeoutMs) {
        final CompletableFuture<JsonObject> out = new CompletableFuture<>();
        if (minecraft == null) {
            // Completed exceptionally, not thrown, so await reports it as NO_CLIENT.
            out.completeExceptionally(new AgentException("NO_CLIENT", "client unavailable"));
            return out;
        }
        if ("screenshot".equals(tool) || "capture".equals(tool)) {
            // Captures skip requireAct and the client-thread hop, and do not receive timeoutMs.
            return AgentCapture.capture(minecraft, args);
        }
        // Queued onto the client thread; if that thread never runs it, await ends with TIMEOUT.
        minecraft.execute(new Runnable() {
            public void run() {
                try {
                    out.complete(runOnClient(minecraft, tool, args));
                } catch (AgentException e) {
                    out.completeExceptionally(e);
                } catch (Throwable t) {
                    // Any other failure is wrapped as FAILED, so await only sees AgentException
                    // causes from here.
                    out.completeExceptionally(new AgentException("FAILED", String.valueOf(t)));
                }
            }
        });
        return out;
    }

    /** Client-thread side. Throws {@link AgentException} for a non-success error code. */
    private static JsonObject runOnClient(class_310 minecraft, String tool,
            JsonObject rawArgs) throws AgentException {
        if ("state".equals(tool)) {
            // A fresh snapshot rather than the periodically published one.
            return AgentStates.snapshot(minecraft).toJson();
        }
        if ("screen_tree".equals(tool)) {
            return AgentScreens.screenTree(minecraft);
        }

        // Everything below acts on the game, so it is gated by the pause and by the context.
        requireAct(minecraft);

        AgentArgs args = new AgentArgs(rawArgs);
        if ("click".equals(tool)) {
            // Clicks at a screen position; no widget has to exist there.
            int x = args.optInt("x", -1);
            int y = args.optInt("y", -1);
            int button = args.optInt("button", 0);
            if (x < 0 || y < 0) {
                throw new AgentException("INVALID_ARGS", "x and y required");
            }
            AgentInput.clickAt(minecraft, x, y, button);
            return new JsonObject();
        }
        if ("key".equals(tool)) {
            int code = args.optInt("code", -1);
            // Read through optInt, so hold_ms stays within int range; the default 0 means no hold.
            long holdMs = args.optInt("hold_ms", 0);
            if (code < 0) {
                throw new AgentException("INVALID_ARGS", "code required");
            }
            AgentInput.pressKey(minecraft, code, holdMs);
            return new JsonObject();
        }
        if ("open_suite".equals(tool)) {
            // Opens the suite with the current screen as its parent.
            Compat.open(minecraft, new SuiteScreen(Compat.getScreen(minecraft)));
            return new JsonObject();
        }
        throw new AgentException("UNKNOWN_TOOL", "unsupported tool: " + tool);
    }

    /**
     * Gate for everything that acts on the game: refused while paused, and in the
     * {@code ESPECTRAL} and {@code SERVER} contexts.
     */
    private static void requireAct(class_310 minecraft) throws AgentException {
        if (AgentPause.paused()) {
            throw new AgentException("PAUSED", "agent paused by user (F8)");
        }
        AgentPolicy.Context ctx = AgentPolicy.classify(minecraft);
        // Contexts other than these two pass this gate.
        if (ctx == AgentPolicy.Context.ESPECTRAL || ctx == AgentPolicy.Context.SERVER) {
            throw new AgentException("FORBIDDEN", "action not permitted in context " + ctx.wireName());
        }
    }

    /** Bounded wait for a future, so a stuck client thread cannot hang the relay. */
    public static JsonObject await(CompletableFuture<JsonObject> future, long timeoutMs)
            throws AgentException {
        try {
            // Never waits less than 1s: a timeout_ms of 200, or 0, still waits 1000ms.
            return future.get(Math.max(1_000L, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The future is not cancelled, so the tool may still run after TIMEOUT has been
            // reported.
            throw new AgentException("TIMEOUT", "tool timed out");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AgentException("INTERRUPTED", "tool interrupted");
        } catch (ExecutionException e) {
            // Unwrapped so the tool's own error code reaches the bridge.
            if (e.getCause() instanceof AgentException) {
                throw (AgentException) e.getCause();
            }
            throw new AgentException("FAILED", String.valueOf(e.getCause()));
        }
    }

}
