package es.belratix.menu.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.belratix.menu.BridgeAuth;
import es.belratix.menu.BridgeHttp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pulls commands from the bridge, dispatches them and posts the result back. Requests are
 * signed through {@link BridgeAuth}.
 *
 * <p>Started only when the agent runtime is enabled and both a bridge url and a bridge token
 * are available.
 */
public final class AgentRelay {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    /**
     * Connect timeout for every post; result and state posts also use it as their read timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    /**
     * Read timeout used only by /agent/poll, so the bridge can hold a poll open far longer than a
     * result or state post.
     */
    private static final int POLL_READ_TIMEOUT_MS = 35_000;
    /**
     * Poll backoff doubles from here up to BACKOFF_MAX_MS: 1s, 2s, 4s, 8s, 16s, then 30s per
     * failure.
     */
    private static final long BACKOFF_START_MS = 1_000L;
    private static final long BACKOFF_MAX_MS = 30_000L;
    private static final long STATE_INTERVAL_MS = 10_000L;
    /**
     * A changed state is not posted sooner than this after the previous post.
     */
    private static final long STATE_MIN_GAP_MS = 250L;

    /**
     * Guarded by the synchronized start(); once set it is never cleared, so the loops start at
     * most once per process.
     */
    private static AgentRelay instance;
    /**
     * Read by both loops on every turn.
     */
    private static volatile boolean stopping;

    private final String base;
    private final BridgeAuth auth;
    /**
     * Set on the first unverified reply so the warning is logged only once.
     */
    private volatile boolean warnedUnproven;
    private volatile AgentState lastState;
    /**
     * Starts at 0, so the first available state always passes both timing checks in
     * reportStateIfDue.
     */
    private volatile long lastStateAt;

    private AgentRelay(String base, String token) {
        this.base = base;
        this.auth = new BridgeAuth(token);
    }

    /** Starts the poll and state loops once, only when the client is driven by the agent. */
    public static synchronized void start() {
        if (instance != null) {
            return;
        }
        if (!AgentRuntime.enabled()) {
            return;
        }
        String base = AgentRuntime.bridgeUrl();
        String token = AgentRuntime.bridgeToken();
        if (base == null || token == null) {
            LOGGER.warn("agent: relay disabled (missing bridge url or {})", "ESPECTRAL_BRIDGE_TOKEN");
            return;
        }
        AgentRelay relay = new AgentRelay(base, token);
        // Assigned before the threads start, so any later call returns at the first check.
        instance = relay;
        stopping = false;
        startThread(new Runnable() {
            @Override
            public void run() {
                relay.pollLoop();
            }
        }, "espectral-agent-relay");
        // State reports run on their own thread, independent of the poll loop.
        startThread(new Runnable() {
            @Override
            public void run() {
                relay.stateLoop();
            }
        }, "espectral-agent-state");
        LOGGER.info("agent: relay started ({})", base);
    }

    private static void startThread(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        // Daemon threads, so the loops never keep the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    private void pollLoop() {
        long backoff = BACKOFF_START_MS;
        while (!stopping) {
            try {
                // A usable reply resets the backoff; a null reply (unverified, non-200, empty or
                // not an object) sleeps, then doubles it.
                if (pollOnce()) {
                    backoff = BACKOFF_START_MS;
                } else {
                    Thread.sleep(backoff);
                    backoff = Math.min(BACKOFF_MAX_MS, backoff * 2L);
                }
            } catch (InterruptedException e) {
                // Restore the interrupt flag and leave; interruption is the only exit besides
                // stopping.
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                // Any other failure backs off and keeps the loop alive.
                LOGGER.debug("agent: poll failed: {}", t.toString());
                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                backoff = Math.min(BACKOFF_MAX_MS, backoff * 2L);
            }
        }
    }

    private void stateLoop() {
        while (!stopping) {
            try {
                reportStateIfDue();
            } catch (Throwable t) {
                LOGGER.debug("agent: state report failed: {}", t.toString());
            }
            try {
                // Checked every 500ms; reportStateIfDue decides whether anything is actually
                // posted.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Polls once and applies the reply. Returns {@code true} when the bridge gave a usable reply. */
    private boolean pollOnce() throws IOException {
        JsonObject reply = post("/agent/poll", new JsonObject(), POLL_READ_TIMEOUT_MS);
        if (reply == null) {
            return false;
        }
        // The reply may carry a policy update alongside the commands.
        JsonElement policy = reply.get("policy");
        if (policy != null && policy.isJsonObject()) {
            AgentPolicy.apply(policy.getAsJsonObject());
        }
        JsonElement commands = reply.get("commands");
        if (commands != null && commands.isJsonArray()) {
            // Commands run one after another on this thread, so the next poll waits until every
            // command has finished or timed out.
            for (JsonElement el : commands.getAsJsonArray()) {
                if (el.isJsonObject()) {
                    handleCommand(el.getAsJsonObject());
                }
            }
        }
        return true;
    }

    /** Dispatches one command, waits for it and posts its result. Runs on the poll thread. */
    private void handleCommand(JsonObject command) {
        final String id = string(command, "id");
        final String tool = string(command, "tool");
        // A command without a string id or tool gets no result at all.
        if (id == null || tool == null) {
            return;
        }
        JsonObject args = new JsonObject();
        JsonElement rawArgs = command.get("args");
        if (rawArgs != null && rawArgs.isJsonObject()) {
            args = rawArgs.getAsJsonObject();
        }
        // Default wait; a numeric timeout_ms replaces it (fractions are truncated), and await
        // never waits less than 1s.
        long timeoutMs = 30_000L;
        JsonElement rawTimeout = command.get("timeout_ms");
        if (rawTimeout != null && rawTimeout.isJsonPrimitive()
                && rawTimeout.getAsJsonPrimitive().isNumber()) {
            timeoutMs = rawTimeout.getAsLong();
        }
        try {
            // Inside the try, so a tool that throws at once still gets a result and the batch
            // goes on.
            CompletableFuture<JsonObject> future = AgentTools.dispatch(
                    class_310.method_1551(), tool, args, timeoutMs);
            JsonObject data = AgentTools.await(future, timeoutMs);
            // data may be null, and the result is then posted as ok without a data field.
            postResult(id, true, data, null, null);
        } catch (AgentException e) {
            postResult(id, false, null, e.code(), e.getMessage());
        } catch (Throwable t) {
            postResult(id, false, null, "FAILED", String.valueOf(t));
        }
    }

    private void postResult(String id, boolean ok, JsonObject data, String errorCode,
            String errorMessage) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("ok", ok);
        if (ok && data != null) {
            body.add("data", data);
        }
        if (!ok) {
            JsonObject error = new JsonObject();
            // Missing code or message fall back to fixed texts, so an error object always has
            // both.
            error.addProperty("code", errorCode != null ? errorCode : "FAILED");
            error.addProperty("message", errorMessage != null ? errorMessage : "the tool failed");
            body.add("error", error);
        }
        try {
            post("/agent/result", body, CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            // The result is dropped if it cannot be posted.
            LOGGER.debug("agent: could not post result {}: {}", id, e.toString());
        }
    }

    /** Posts the current state when it changed, and at least every {@link #STATE_INTERVAL_MS}. */
    private void reportStateIfDue() {
        AgentState state = AgentStatePublisher.current();
        if (state == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // With no previous report, lastState is null and the state counts as changed.
        boolean changed = !state.sameAs(lastState);
        if (!changed && now - lastStateAt < STATE_INTERVAL_MS) {
            return;
        }
        // lastState is left as it was, so the same change is tried again on the next 500ms turn,
        // at the latest one turn later.
        if (changed && now - lastStateAt < STATE_MIN_GAP_MS) {
            return; // rate-limit changes so a flapping screen cannot flood the bridge
        }
        // Updated before the post, so a failed post is not retried until the next change or
        // interval.
        lastState = state;
        lastStateAt = now;
        try {
            post("/agent/state", state.toJson(), CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            LOGGER.debug("agent: could not post state: {}", e.toString());
        }
    }

    /**
     * Signed POST to the bridge. Only a verified, status-200 reply holding a JSON object is
     * returned; any other answer surfaces as {@code null} so callers back off.
     */
    private JsonObject post(String path, JsonObject body, int readTimeoutMs) throws IOException {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        BridgeHttp.Response res = BridgeHttp.postSigned(base + path, auth, payload,
                CONNECT_TIMEOUT_MS, readTimeoutMs);
        // A null response means the reply could not be verified.
        if (res == null) {
            if (!warnedUnproven) {
                warnedUnproven = true;
                // The answer could not be verified; warn once and ignore it.
                LOGGER.warn("agent: ignoring an unproven bridge answer");
            }
            return null;
        }
        if (res.status != 200) {
            return null;
        }
        String text = new String(res.body, StandardCharsets.UTF_8);
        if (text.isEmpty()) {
            return null;
        }
        // Malformed JSON throws here; the callers' catch blocks turn that into a backoff or a
        // logged drop.
        JsonElement parsed = new JsonParser().parse(text);
        return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
    }

    /**
     * Returns null for a missing, non-primitive or non-string value, so a numeric id counts as
     * missing.
     */
    private static String string(JsonObject json, String name) {
        JsonElement el = json.get(name);
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()
                ? el.getAsString() : null;
    }
}
