package es.belratix.menu.agent;

import com.google.gson.JsonObject;

import es.belratix.menu.Keys;
import es.belratix.menu.MacroEngine;
import es.belratix.menu.ui.EspectralTitleScreen;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The in-process tool catalogue for the localhost AI agent.
 *
 * <p>Each tool is queued onto the client thread through {@link ClientTasks}
 * and reports its result through a {@link CompletableFuture}; callers can
 * block on that future with {@link #await}.</p>
 *
 * <p>Enforces a tier model: each tool has an {@link AgentTier} that the
 * current {@link AgentPolicy} context must allow, and Act tools are
 * additionally refused while the agent is paused.</p>
 */
public final class AgentTools {

    /**
     * Shares its logger name with Capture and ClientTasks, so all agent output lands in one log.
     */
    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    private AgentTools() {
    }

    /**
     * Dispatches a tool. Returns a future that is completed once the work
     * has run on the client thread; callers may block on it (with a timeout).
     *
     * @param tool unknown names and not-yet-built tools complete
     *             exceptionally with {@code UNSUPPORTED}
     */
    public static CompletableFuture<JsonObject> dispatch(Minecraft mc, String tool, JsonObject args,
            long timeoutMs) {
        // Returned to the caller at once. The client thread completes it later, or Capture does
        // for screenshots.
        CompletableFuture<JsonObject> future = new CompletableFuture<JsonObject>();
        // With no client there is no thread to queue onto, so fail now instead of leaving the
        // future pending.
        if (mc == null) {
            future.completeExceptionally(new AgentException("FAILED", "no client"));
            return future;
        }
        // A null tool becomes "" and ends in the unknown-tool error rather than a
        // NullPointerException.
        final String name = tool == null ? "" : tool.trim();
        ClientTasks.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Screenshot is handled outside execute because its result arrives on a later
                    // frame. This branch returns without completing the future, and
                    // Capture.request completes it.
                    if ("screenshot".equals(name)) {
                        AgentArgs parsed = new AgentArgs(args);
                        // A custom size or a HUD-less grab needs the higher CAPTURE tier. A plain
                        // screenshot with the HUD at native size only needs OBSERVE.
                        AgentTier tier = (parsed.has("width") || !parsed.bool("hud", true))
                                ? AgentTier.CAPTURE : AgentTier.OBSERVE;
                        requireTier(mc, tier, name);
                        Capture.request(parsed, future);
                        return;
                    }
                    // Synchronous tools finish here, within the same drain pass.
                    future.complete(execute(mc, name, new AgentArgs(args)));
                } catch (AgentException e) {
                    // Agent errors keep their code, such as TIER_REFUSED or BAD_ARGS. Anything
                    // else is logged and reported as FAILED with the throwable's text.
                    future.completeExceptionally(e);
                } catch (Throwable t) {
                    LOGGER.warn("agent: tool '{}' failed", name, t);
                    future.completeExceptionally(new AgentException("FAILED", name + ": " + t));
                }
            }
        });
        return future;
    }

    /**
     * Executes one tool to completion on the calling (client) thread. Tools
     * that need to wait for a later frame go through {@link Capture}
     * instead.
     */
    private static JsonObject execute(Minecraft mc, String name, AgentArgs args) throws Exception {
        // Each Act tool checks its tier before reading any arguments, so a refused call never
        // reports BAD_ARGS.
        switch (name) {
            case "screen_tree":
                return AgentScreens.tree(mc);
            case "click":
                requireTier(mc, AgentTier.ACT, name);
                return click(mc, args);
            case "key":
                requireTier(mc, AgentTier.ACT, name);
                return key(mc, args);
            case "type":
                requireTier(mc, AgentTier.ACT, name);
                return type(mc, args);
            case "chat":
                requireTier(mc, AgentTier.ACT, name);
                return chat(mc, args, false);
            case "command":
                requireTier(mc, AgentTier.ACT, name);
                return chat(mc, args, true);
            case "disconnect":
                return disconnect(mc);
            case "hud":
                requireTier(mc, AgentTier.CAPTURE, name);
                return hud(mc, args);
            // These known names fail as UNSUPPORTED with their own message, so callers can tell
            // them apart from a misspelt tool.
            case "shaders":
            case "record_start":
            case "record_stop":
            case "replays":
            case "clip_render":
            case "clip_status":
                throw new AgentException("UNSUPPORTED",
                        "'" + name + "' is not available on Minecraft 1.8.9 yet");
            default:
                throw new AgentException("UNSUPPORTED",
                        "unknown tool '" + name + "'");
        }
    }

    // ---------------------------------------------------------------------
    // Context gate
    // ---------------------------------------------------------------------

    /**
     * Refuses the call unless the current context qualifies for the tool's
     * tier; Act additionally honours the global pause (F8).
     */
    private static void requireTier(Minecraft mc, AgentTier tier, String tool) throws AgentException {
        AgentPolicy.Context context;
        try {
            // Any failure here falls back to the ESPECTRAL context. Whether that context is
            // allowed is left to tier.allows.
            context = AgentPolicy.classify(mc);
        } catch (Throwable t) {
            // Classification must never crash the client.
            context = AgentPolicy.Context.ESPECTRAL;
        }
        // The context is checked before the pause. A call from a disallowed context reports
        // TIER_REFUSED even while paused.
        if (!tier.allows(context)) {
            throw new AgentException("TIER_REFUSED",
                    "'" + tool + "' is " + tier.name().toLowerCase(Locale.ROOT)
                            + "-tier and the current context is '" + context.wireName()
                            + "' (allowed: singleplayer, replay, localhost, allowlisted server, menu)");
        }
        // Only Act tools are stopped by the pause. Observe and capture tools keep working.
        if (tier == AgentTier.ACT && AgentPause.paused()) {
            throw new AgentException("PAUSED",
                    "the agent is paused (F8); press F8 in the game to resume");
        }
    }

    // ---------------------------------------------------------------------
    // Capture
    // ---------------------------------------------------------------------

    /**
     * {@code hud {hidden}} — hides or shows the in-game HUD by setting Minecraft's
     * own {@code hideGUI} flag.
     */
    private static JsonObject hud(Minecraft mc, AgentArgs args) throws AgentException {
        // The flag is required so that an empty call never silently shows or hides the HUD.
        if (!args.has("hidden")) {
            throw new AgentException("BAD_ARGS", "hidden (boolean) is required");
        }
        mc.field_71474_y.field_74319_N = args.bool("hidden", false);
        JsonObject out = new JsonObject();
        // Echoes the flag as read back after the write, not the argument.
        out.addProperty("hidden", mc.field_71474_y.field_74319_N);
        return out;
    }

    // ---------------------------------------------------------------------
    // Act tools (client thread)
    // ---------------------------------------------------------------------

    /**
     * {@code click {id} | {x, y, button?, double?}} — clicks the centre of a widget
     * by id, or at raw GUI coordinates. An unknown widget id fails with
     * {@code UNKNOWN_WIDGET}.
     */
    private static JsonObject click(Minecraft mc, AgentArgs args) throws Exception {
        GuiScreen screen = mc.field_71462_r;
        if (screen == null) {
            throw new AgentException("NO_SCREEN", "no screen is open to click in");
        }
        int x;
        int y;
        // An id takes precedence when both an id and x/y are given.
        if (args.has("id")) {
            String id = args.requiredString("id");
            AgentScreens.Bounds b = AgentScreens.boundsFor(mc, id);
            if (b == null) {
                throw new AgentException("UNKNOWN_WIDGET",
                        "no widget '" + id + "' on " + screen.getClass().getSimpleName()
                                + " (call screen_tree again)");
            }
            // Integer division picks the centre, rounding down. For example, x=10 and w=101 give
            // 10 + 50 = 60.
            x = b.x + b.w / 2;
            y = b.y + b.h / 2;
        } else if (args.has("x") && args.has("y")) {
            // Both keys are known to be present, so the 0 defaults only apply if a value cannot be
            // read as an int.
            x = args.optInt("x", 0);
            y = args.optInt("y", 0);
        } else {
            throw new AgentException("BAD_ARGS", "click needs either {id} or {x, y}");
        }
        String buttonName = args.string("button", "left").toLowerCase(Locale.ROOT);
        int button;
        if ("left".equals(buttonName)) {
            button = 0;
        } else if ("right".equals(buttonName)) {
            button = 1;
        } else if ("middle".equals(buttonName)) {
            button = 2;
        } else {
            throw new AgentException("BAD_ARGS",
                    "'button' must be left, right or middle");
        }
        AgentInput.click(screen, x, y, button, args.bool("double", false));
        JsonObject out = new JsonObject();
        out.addProperty("x", x);
        out.addProperty("y", y);
        out.addProperty("button", buttonName);
        return out;
    }

    /** {@code key {key, action?}} — presses, holds or releases a key by name. */
    private static JsonObject key(Minecraft mc, AgentArgs args) throws Exception {
        String raw = args.requiredString("key");
        int code = AgentInput.resolveKey(raw);
        // A code of 0 or below means the name did not resolve.
        if (code <= 0) {
            throw new AgentException("BAD_ARGS",
                    "unknown key '" + raw
                            + "' (use a key.keyboard.* name or a short form like e, escape, f3)");
        }
        // The agent pause key may only be pressed by the human.
        if (Keys.AGENT_PAUSE != null && Keys.AGENT_PAUSE.func_151463_i() == code) {
            throw new AgentException("TIER_REFUSED",
                    "'" + raw + "' is bound to the agent pause key; only the human can press it");
        }
        String action = args.string("action", "press").toLowerCase(Locale.ROOT);
        if ("press".equals(action)) {
            AgentInput.pressKey(mc, code);
        } else if ("down".equals(action)) {
            AgentInput.keyDown(mc, code);
        } else if ("up".equals(action)) {
            // Releasing a key needs no client, unlike press and down.
            AgentInput.keyUp(code);
        } else {
            throw new AgentException("BAD_ARGS",
                    "'action' must be press, down or up");
        }
        JsonObject out = new JsonObject();
        out.addProperty("key", raw);
        out.addProperty("action", action);
        return out;
    }

    /** {@code type {text}} — types into the open screen. */
    private static JsonObject type(Minecraft mc, AgentArgs args) throws Exception {
        // An empty string is accepted here, since only null is rejected.
        String text = args.string("text", null);
        if (text == null) {
            throw new AgentException("BAD_ARGS", "'text' is required");
        }
        if (mc.field_71462_r == null) {
            throw new AgentException("NO_SCREEN",
                    "nothing has focus to type into; open a screen (e.g. press t for chat)");
        }
        AgentInput.typeText(mc.field_71462_r, text);
        JsonObject out = new JsonObject();
        // Counts code points, so a surrogate pair counts as 1. The chat tool reports UTF-16 length
        // instead.
        out.addProperty("chars", text.codePointCount(0, text.length()));
        return out;
    }

    /**
     * {@code chat {text}} / {@code command {text}} — sends a message or a
     * command. Ordinary chat must not start with a slash; a command's leading
     * slash is optional.
     */
    private static JsonObject chat(Minecraft mc, AgentArgs args, boolean command) throws AgentException {
        String text = args.requiredString("text");
        // Argument errors are reported before the world check, so BAD_ARGS wins over NOT_IN_WORLD.
        if (!command && text.startsWith("/")) {
            throw new AgentException("BAD_ARGS",
                    "chat text must not start with '/'; use the command tool for that");
        }
        if (mc.field_71439_g == null || mc.func_147114_u() == null) {
            throw new AgentException("NOT_IN_WORLD", "not in a world/server; chat needs a live connection");
        }
        // Both "/say hi" and "say hi" become "say hi", and one slash is added back when sending. A
        // lone "/" becomes empty and is rejected below.
        String payload = command && text.startsWith("/") ? text.substring(1) : text;
        if (payload.isEmpty()) {
            throw new AgentException("BAD_ARGS", "text is empty");
        }
        MacroEngine.sendChat(mc, command ? "/" + payload : payload);
        LOGGER.info("agent: {} sent ({} chars)", (command ? "command" : "chat"), payload.length());
        JsonObject out = new JsonObject();
        out.addProperty("sent", command ? "command" : "chat");
        out.addProperty("length", payload.length());
        return out;
    }

    /**
     * {@code disconnect} — leaves the world and returns to the title screen.
     * Releases all held keys/mouse first so a hold can't survive the
     * session.
     */
    private static JsonObject disconnect(Minecraft mc) {
        // Runs before the world check, so held input is released even when there is nothing to
        // leave.
        AgentInput.releaseAll();
        JsonObject out = new JsonObject();
        if (mc.field_71441_e == null) {
            out.addProperty("disconnected", false);
            out.addProperty("note", "not in a world");
            return out;
        }
        mc.field_71441_e.func_72882_A();
        mc.func_71403_a(null);
        mc.func_147108_a(new EspectralTitleScreen());
        out.addProperty("disconnected", true);
        return out;
    }

    /** Blocks the calling thread on a tool future, waiting at least one second. */
    public static JsonObject await(CompletableFuture<JsonObject> future, long timeoutMs) throws AgentException {
        try {
            // Waits at least 1000 ms. A timeoutMs of 200 still waits one second.
            return future.get(Math.max(1000, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new AgentException("BUSY", "the client did not run the tool in time");
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
            throw new AgentException("FAILED", "interrupted");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Unwraps the error so the caller gets the tool's own code, not a generic FAILED.
            if (cause instanceof AgentException) {
                throw (AgentException) cause;
            }
            throw new AgentException("FAILED", String.valueOf(cause));
        }
    }
}
