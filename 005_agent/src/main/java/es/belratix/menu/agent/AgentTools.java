/*
 * Routes named agent tool requests to handlers and returns a CompletableFuture of a JSON result.
 * dispatch answers clip_status and replays at once, and refuses every other tool with BUSY while
 * AgentReplay reports a clip in progress. It sends screenshot, shaders, capture and record_stop
 * down their own asynchronous paths and queues the rest through mc.execute into run. run gates
 * each acting or capturing tool by AgentTier against the current policy context, and acting tools
 * also against AgentPause. Errors travel as AgentException codes such as BAD_ARGS or TIER_REFUSED,
 * either thrown or set on the future, and await turns a future back into a JSON object within a
 * bounded wait.
 */
package es.belratix.menu.agent;

import com.google.gson.JsonObject;

import es.belratix.menu.Compat;
import es.belratix.menu.EspectralClient;
import es.belratix.menu.ui.SuiteScreen;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_424;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_638;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches agent tool calls: {@code clip_status}, {@code replays},
 * {@code screenshot}, {@code shaders} and {@code record_stop} are answered
 * directly, and every other tool runs on the render thread.
 */
public final class AgentTools {
    /**
     * Receives a warning with stack trace for unexpected tool failures, info lines for held keys
     * and sent chat, and debug lines for clicks.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("espectral-client");

    /**
     * Only static members are used, so no instance is ever created.
     */
    private AgentTools() {
    }

    // ------------------------------------------------------------------
    // Dispatch
    // ------------------------------------------------------------------

    public static CompletableFuture<JsonObject> dispatch(
            class_310 mc, String tool, JsonObject params, long timeoutMs) {
        // Status and replay listing are answered even while a clip renders.
        if ("clip_status".equals(tool)) return AgentReplay.status(new AgentArgs(params));
        // The listing runs synchronously on the caller's thread, and an AgentException from it
        // becomes a failed future rather than a throw.
        if ("replays".equals(tool)) {
            try {
                return CompletableFuture.completedFuture(AgentReplay.list(mc));
            } catch (AgentException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
        // While a clip renders, every other tool is refused.
        if (AgentReplay.busy()) {
            // Because this check comes after clip_status and replays, those two still answer
            // mid-render, while screenshot, shaders, capture and record_stop get BUSY like every
            // other tool.
            return CompletableFuture.failedFuture(new AgentException("BUSY",
                    "a clip is rendering; follow it with clip_status, other tools wait until it is done"));
        }
        if ("screenshot".equals(tool)) return screenshotAsync(mc, new AgentArgs(params), timeoutMs);
        if ("shaders".equals(tool)) return AgentShaders.apply(mc, new AgentArgs(params));
        // capture waits for a frame end; it is queued from the render thread, like the other tools.
        if ("capture".equals(tool) && mc != null) {
            // The caller gets this future immediately, before the queued task has started; the
            // inner capture future is then copied into it, success or failure.
            CompletableFuture<JsonObject> shot = new CompletableFuture<>();
            mc.execute(() -> AgentCapture.capture(mc, params).whenComplete((json, err) -> {
                if (err != null) shot.completeExceptionally(err);
                else shot.complete(json);
            }));
            return shot;
        }
        // record_stop is called directly, without going through the render thread.
        if ("record_stop".equals(tool)) {
            // With no client object there is nothing to stop, so the failure is returned at once
            // instead of reaching AgentRecorder.
            if (mc == null) {
                return CompletableFuture.failedFuture(new AgentException("FAILED", "no client"));
            }
            return AgentRecorder.stop(mc);
        }
        // Everything else runs on the render thread and answers through the
        // supplied future.
        CompletableFuture<JsonObject> future = new CompletableFuture<>();
        // Every result or failure reaches the caller only through the future; nothing thrown
        // inside the task escapes to the executor.
        Runnable task = () -> {
            try {
                future.complete(run(mc, tool, new AgentArgs(params), timeoutMs));
            } catch (AgentException e) {
                future.completeExceptionally(e);
            } catch (Throwable t) {
                LOGGER.warn("agent: tool '{}' failed", tool, t);
                // Non-agent throwables are logged and wrapped as FAILED with the tool name, so
                // callers see one exception type; AgentExceptions pass through above with their
                // own codes.
                future.completeExceptionally(new AgentException("FAILED", tool + ": " + t));
            }
        };
        // With no client the task runs inline on the caller's thread, where run fails immediately
        // with FAILED "no client".
        if (mc == null) task.run();
        else mc.execute(task);
        return future;
    }

    /** Render-thread tools; returns the result object or throws. */
    private static JsonObject run(class_310 mc, String tool, AgentArgs args, long timeoutMs)
            throws AgentException {
        if (mc == null) throw new AgentException("FAILED", "no client");
        // Trimming lets " click " match; a null tool becomes "" and ends in the default arm as
        // unknown tool ''.
        String name = tool == null ? "" : tool.trim();
        return switch (name) {
            // dispatch sends screenshot to screenshotAsync before this switch is reached; this arm
            // refuses it if it arrives here anyway.
            case "screenshot" -> throw new AgentException("FAILED",
                    "screenshot must not run on the render thread");
            case "screen_tree" -> AgentScreens.tree(mc);
            // A fresh snapshot rather than the periodically published one.
            case "state" -> AgentStates.snapshot(mc).toJson();
            case "open_suite" -> {
                // The gates map as ACT for open_suite, click, key, type, chat and command, CAPTURE
                // for hud and record_start, and CAMERA for clip_render; screen_tree, state and
                // disconnect have no check.
                requireTier(mc, AgentTier.ACT, name);
                // Opens the suite with the current screen as its parent.
                Compat.open(mc, new SuiteScreen(Compat.getScreen(mc)));
                yield new JsonObject();
            }
            case "click" -> {
                requireTier(mc, AgentTier.ACT, name);
                yield click(mc, args);
            }
            case "key" -> {
                requireTier(mc, AgentTier.ACT, name);
                yield key(mc, args);
            }
            case "type" -> {
                requireTier(mc, AgentTier.ACT, name);
                yield type(mc, args);
            }
            case "chat" -> {
                requireTier(mc, AgentTier.ACT, name);
                yield chat(mc, args, false);
            }
            case "command" -> {
                requireTier(mc, AgentTier.ACT, name);
                yield chat(mc, args, true);
            }
            // Deliberately ungated: this only ever ends the session.
            case "disconnect" -> disconnect(mc);
            case "hud" -> {
                requireTier(mc, AgentTier.CAPTURE, name);
                yield hud(mc, args);
            }
            case "record_start" -> {
                requireTier(mc, AgentTier.CAPTURE, name);
                yield AgentRecorder.start(mc, args);
            }
            case "clip_render" -> {
                requireTier(mc, AgentTier.CAMERA, name);
                yield AgentReplay.start(mc, args);
            }
            // record_stop is answered from dispatch, never from this path.
            default -> throw new AgentException("UNSUPPORTED", "unknown tool '" + name + "'");
        };
    }

    // ------------------------------------------------------------------
    // Tier gating
    // ------------------------------------------------------------------

    private static AgentPolicy.Context context(class_310 mc) {
        try {
            // Takes a fresh snapshot for every gated call; if building it throws for any reason,
            // the context falls back to ESPECTRAL instead of failing the tool.
            return AgentStates.snapshot(mc).context();
        } catch (Throwable t) {
            return AgentPolicy.Context.ESPECTRAL;
        }
    }

    private static void requireTier(class_310 mc, AgentTier tier, String tool)
            throws AgentException {
        AgentPolicy.Context ctx = context(mc);
        // The tier decides which contexts pass; the listed allowed contexts appear only in the
        // message text.
        if (!tier.allows(ctx)) {
            throw new AgentException("TIER_REFUSED", "'" + tool + "' is "
                    + tier.name().toLowerCase(Locale.ROOT) + "-tier and the current context is '"
                    + ctx.wireName() + "' (allowed: singleplayer, replay, localhost, "
                    + "allowlisted server, menu)");
        }
        // Acting tools are refused while the agent is paused.
        if (tier == AgentTier.ACT && AgentPause.paused()) {
            // Only ACT tools check the pause flag, so CAPTURE and CAMERA tools still run while
            // paused.
            throw new AgentException("PAUSED", "the agent is paused (F8); press F8 in the game to resume");
        }
    }

    // ------------------------------------------------------------------
    // screenshot
    // ------------------------------------------------------------------

    /**
     * Validates the request, checks the tier and resolves the reply future once
     * the capture completes.
     */
    private static CompletableFuture<JsonObject> screenshotAsync(
            class_310 mc, AgentArgs args, long timeoutMs) {
        CompletableFuture<JsonObject> out = new CompletableFuture<>();
        final int maxWidth;
        final int maxHeight;
        final boolean includeHud;
        final boolean includePreview;
        try {
            // Absent width and height default to 0, meaning no custom size; hud and preview
            // default to true.
            maxWidth = args.optInt("width", 0);
            maxHeight = args.optInt("height", 0);
            includeHud = args.bool("hud", true);
            includePreview = args.bool("preview", true);
            screenshotSize(maxWidth, maxHeight, args);
        } catch (AgentException e) {
            // An invalid request is rejected before any capture is requested.
            out.completeExceptionally(e);
            return out;
        }
        // A custom size or a hidden HUD needs CAPTURE; a plain screenshot only OBSERVE.
        AgentTier tier = (maxWidth <= 0 && includeHud) ? AgentTier.OBSERVE : AgentTier.CAPTURE;
        // Unlike requireTier, this reads the last published state rather than taking a fresh
        // snapshot; if none is published yet, the context counts as MENU.
        AgentState state = AgentStatePublisher.current();
        AgentPolicy.Context ctx = state != null ? state.context() : AgentPolicy.Context.MENU;
        // screenshotSize has already forced any given width to at least 64, so maxWidth <= 0 means
        // no size was given; for example {"hud": false} alone still needs CAPTURE, while a request
        // with no arguments needs only OBSERVE.
        if (!tier.allows(ctx)) {
            out.completeExceptionally(new AgentException("TIER_REFUSED",
                    "'screenshot' is refused in context '" + ctx.wireName() + "'"));
            return out;
        }
        // The capture future is mapped to JSON by AgentCapture.toJson; a failed capture fails the
        // reply with the same error.
        CompletableFuture<AgentCapture.Grabbed> shot =
                AgentCapture.request(includePreview, maxWidth, maxHeight, includeHud);
        shot.whenComplete((image, err) -> {
            if (err != null) out.completeExceptionally(err);
            else out.complete(AgentCapture.toJson(image));
        });
        return out;
    }

    /** A capture size is optional, but if given it needs both sides and must be bounded. */
    private static void screenshotSize(int width, int height, AgentArgs args) throws AgentException {
        // Width without height, or the reverse, is rejected before any range check.
        if (args.contains("width") != args.contains("height")) {
            throw new AgentException("BAD_ARGS", "give both width and height, or neither");
        }
        if (!args.contains("width")) return;
        // Each side must lie in 64..7680 inclusive, so 63x100 fails here.
        if (width < 64 || width > 7680 || height < 64 || height > 7680) {
            throw new AgentException("BAD_ARGS", "width and height must be 64\u20267680 px");
        }
        // The product is computed in long; 7680x4320 gives 33,177,600 and passes, while 7680x7680
        // gives 58,982,400 and is rejected.
        if ((long) width * (long) height > 33_200_000L) {
            throw new AgentException("BAD_ARGS", width + "x" + height + " exceeds 33200000 pixels");
        }
    }

    // ------------------------------------------------------------------
    // hud — set, never toggle
    // ------------------------------------------------------------------

    private static JsonObject hud(class_310 mc, AgentArgs args) throws AgentException {
        // Presence is checked first, so the false default below never decides the value.
        if (!args.has("hidden")) throw new AgentException("BAD_ARGS", "hidden (boolean) is required");
        boolean hidden = args.bool("hidden", false);
        Compat.setHudHidden(mc, hidden);
        // Report the state as read back through Compat.
        JsonObject r = new JsonObject();
        // The reply reflects whatever Compat.hudHidden reports after the set, not just the
        // requested value.
        r.addProperty("hidden", Compat.hudHidden(mc));
        return r;
    }

    // ------------------------------------------------------------------
    // click — resolve widget -> GUI coords -> window coords
    // ------------------------------------------------------------------

    private static JsonObject click(class_310 mc, AgentArgs args) throws AgentException {
        // Clicks need an open screen; both the widget lookup and the coordinate scaling depend on
        // it.
        class_437 screen = Compat.getScreen(mc);
        if (screen == null) throw new AgentException("NO_SCREEN", "no screen is open to click in");
        int guiW = screen.field_22789;
        int guiH = screen.field_22790;

        double guiX;
        double guiY;
        // When id and x/y are both given, id wins and x/y are ignored.
        if (args.has("id")) {
            String id = args.requiredString("id");
            AgentScreens.Bounds b = AgentScreens.boundsFor(mc, id);
            if (b == null) {
                throw new AgentException("UNKNOWN_WIDGET", "no widget '" + id + "' on "
                        + screen.getClass().getSimpleName() + " (call screen_tree again)");
            }
            // Clicks land on the widget's centre; for x=10, w=21 the GUI x is 20.5.
            guiX = b.x() + b.w() / 2.0;
            guiY = b.y() + b.h() / 2.0;
        } else if (args.has("x") && args.has("y")) {
            // Raw coordinates are taken as integer GUI coordinates, the same space as screen_tree
            // bounds.
            guiX = args.requiredInt("x");
            guiY = args.requiredInt("y");
        } else {
            throw new AgentException("BAD_ARGS", "click needs either {id} or {x, y}");
        }
        String btn = args.string("button", "left");
        // Matching ignores case, but the reply echoes btn as given, so "LEFT" is returned as
        // "LEFT".
        int button = switch (btn.toLowerCase(Locale.ROOT)) {
            case "left" -> GLFW.GLFW_MOUSE_BUTTON_LEFT;
            case "right" -> GLFW.GLFW_MOUSE_BUTTON_RIGHT;
            case "middle" -> GLFW.GLFW_MOUSE_BUTTON_MIDDLE;
            default -> throw new AgentException("BAD_ARGS", "'button' must be left, right or middle");
        };
        boolean dbl = args.bool("double", false);

        // Widgets speak scaled GUI coordinates; the click is injected in window
        // coordinates, so convert whenever the window is larger than the GUI.
        double[] window = toWindow(mc, screen, guiX, guiY);
        // The injected click uses window coordinates from toWindow, while logging and the reply
        // keep the GUI values.
        AgentInput.click(mc, window[0], window[1], button, dbl);
        LOGGER.debug("agent: click {} {} at gui ({}, {}) -> window ({}, {})",
                args.string("id", ""), btn, guiX, guiY, window[0], window[1]);
        JsonObject r = new JsonObject();
        // Coordinates are rounded for the reply, so the 20.5 centre above is reported as 21.
        r.addProperty("x", Math.round(guiX));
        r.addProperty("y", Math.round(guiY));
        r.addProperty("button", btn);
        return r;
    }

    /**
     * Converts a GUI coordinate (what widgets and screen_tree speak) into a
     * window coordinate; falls back to identity when the window or screen size
     * is unavailable.
     */
    private static double[] toWindow(class_310 mc, class_437 screen, double guiX, double guiY) {
        // Without the object from method_22683, window size equals screen size, which makes both
        // scale factors 1.
        double winW = mc.method_22683() != null ? (double) mc.method_22683().method_4480() : screen.field_22789;
        double winH = mc.method_22683() != null ? (double) mc.method_22683().method_4507() : screen.field_22790;
        // A zero GUI size would divide by zero, so the factor falls back to 1.0; for a 427-wide
        // screen in an 854-wide window sx is 2.0 and GUI x 100 becomes 200.
        double sx = screen.field_22789 > 0 ? winW / screen.field_22789 : 1.0;
        double sy = screen.field_22790 > 0 ? winH / screen.field_22790 : 1.0;
        return new double[]{guiX * sx, guiY * sy};
    }

    // ------------------------------------------------------------------
    // key
    // ------------------------------------------------------------------

    private static JsonObject key(class_310 mc, AgentArgs args) throws AgentException {
        String raw = args.requiredString("key");
        // A negative code means the name could not be resolved.
        int code = AgentInput.resolveKey(raw);
        if (code < 0) {
            throw new AgentException("BAD_ARGS", "unknown key '" + raw
                    + "' (use a key.keyboard.* name or a short form like e, escape, f3)");
        }
        // This runs before the action is read, so press, down and up are all refused for the pause
        // key.
        if (isPauseKey(code)) {
            throw new AgentException("TIER_REFUSED", "'" + raw
                    + "' is bound to the agent pause key; only the human can press it");
        }
        String action = args.string("action", "press").toLowerCase(Locale.ROOT);
        // The request time is passed only to keyDown, which the log line ties to a lease of
        // AgentInput.KEY_LEASE_MS.
        long requested = System.currentTimeMillis();
        switch (action) {
            case "press" -> AgentInput.pressKey(mc, code, 0);
            case "down" -> {
                AgentInput.keyDown(mc, code, 0, requested);
                LOGGER.info("agent: key {} held (lease {} ms)", raw, AgentInput.KEY_LEASE_MS);
            }
            case "up" -> AgentInput.keyUp(mc, code, 0);
            default -> throw new AgentException("BAD_ARGS", "'action' must be press, down or up");
        }
        JsonObject r = new JsonObject();
        r.addProperty("key", raw);
        r.addProperty("action", action);
        return r;
    }

    /** The pause key itself is reserved to the human. */
    private static boolean isPauseKey(int code) {
        class_304 binding = EspectralClient.AGENT_PAUSE_KEY;
        if (binding == null) return false;
        try {
            // Compares the key code resolved from the binding with the requested code; any failure
            // in that lookup counts as not the pause key, letting the press through.
            return class_3675.method_15981(binding.method_1428()).method_1444() == code;
        } catch (Throwable t) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // type / chat / command
    // ------------------------------------------------------------------

    private static JsonObject type(class_310 mc, AgentArgs args) throws AgentException {
        // Only a missing text is rejected; an empty string passes and reports 0 chars.
        String text = args.string("text", null);
        if (text == null) throw new AgentException("BAD_ARGS", "'text' is required");
        if (Compat.getScreen(mc) == null) {
            // Never type into gameplay hotkeys.
            throw new AgentException("NO_SCREEN",
                    "nothing has focus to type into; open a screen (e.g. press E after clicking the world)");
        }
        AgentInput.typeText(mc, text);
        JsonObject r = new JsonObject();
        // Counts code points, not chars, so a surrogate-pair emoji counts as 1 while text.length()
        // would give 2.
        r.addProperty("chars", text.codePointCount(0, text.length()));
        return r;
    }

    private static JsonObject chat(class_310 mc, AgentArgs args, boolean command)
            throws AgentException {
        String text = args.requiredString("text");
        // The slash rule is checked before the connection, so a bad chat text fails as BAD_ARGS
        // even outside a world.
        if (!command && text.startsWith("/")) {
            throw new AgentException("BAD_ARGS",
                    "chat text must not start with '/'; use the command tool for that");
        }
        // Both the field_1724 member and the method_1562 result must be non-null before anything
        // is sent.
        if (mc.field_1724 == null || mc.method_1562() == null) {
            throw new AgentException("NOT_IN_WORLD", "not in a world/server; chat needs a live connection");
        }
        // A leading slash is optional for command: "/say hi" and "say hi" both become body "say
        // hi" and are sent as "/say hi".
        String body = command && text.startsWith("/") ? text.substring(1) : text;
        // A lone "/" command or an empty chat text ends up empty here and is refused.
        if (body.isEmpty()) throw new AgentException("BAD_ARGS", "text is empty");
        Compat.sendChat(mc, command ? "/" + body : body);
        // The logged and reported length is the body without the slash, so "/say hi" reports 6.
        LOGGER.info("agent: {} sent ({} chars)", command ? "command" : "chat", body.length());
        JsonObject r = new JsonObject();
        r.addProperty("sent", command ? "command" : "chat");
        r.addProperty("length", body.length());
        return r;
    }

    // ------------------------------------------------------------------
    // disconnect
    // ------------------------------------------------------------------

    /**
     * Ends the session through the vanilla disconnect path; outside a world it
     * does nothing and says so.
     */
    private static JsonObject disconnect(class_310 mc) throws AgentException {
        // Release every held input first so nothing stays pressed after leaving.
        AgentInput.releaseAll(mc);
        // Any one of the three signals counts as connected.
        boolean connected = mc.method_1562() != null
                || mc.method_1496()
                || mc.field_1687 != null;
        if (connected) {
            mc.method_18096(new class_424(class_638.field_61021), false);
            // As the vanilla pause menu does: the title screen follows the "Saving world" one.
            mc.method_1507(new class_442());
        }
        JsonObject result = new JsonObject();
        // disconnected is false only when none of the signals held; releaseAll above runs in both
        // cases.
        result.addProperty("disconnected", connected);
        if (!connected) result.addProperty("note", "not in a world");
        return result;
    }

    // ------------------------------------------------------------------
    // await
    // ------------------------------------------------------------------

    /** Bounded wait for a future, so a stuck client thread cannot hang the relay. */
    public static JsonObject await(CompletableFuture<JsonObject> future, long timeoutMs)
            throws AgentException {
        try {
            // The wait never drops below one second, so a 200 ms timeout waits 1000 ms while 5000
            // ms stays 5000 ms.
            return future.get(Math.max(1_000L, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new AgentException("TIMEOUT", "tool timed out");
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the error is thrown, so callers up the stack
            // still see it.
            Thread.currentThread().interrupt();
            throw new AgentException("INTERRUPTED", "tool interrupted");
        } catch (ExecutionException e) {
            // A tool's own AgentException is rethrown unwrapped, keeping its code for the caller.
            if (e.getCause() instanceof AgentException) {
                throw (AgentException) e.getCause();
            }
            // Any other cause becomes FAILED with its string form, or "null" if the exception has
            // no cause.
            throw new AgentException("FAILED", String.valueOf(e.getCause()));
        }
    }
}
