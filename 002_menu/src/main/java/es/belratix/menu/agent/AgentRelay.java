package es.belratix.menu.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.belratix.menu.BridgeAuth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps a single conversation with the bridge that serves this client:
 *
 * <ul>
 *   <li><b>state</b> — posts {@link AgentState} to {@code /agent/state}, on change and at
 *       least every {@value #STATE_INTERVAL_MS}ms, sampled cheaply from the tick;</li>
 *   <li><b>poll</b> — long-polls {@code /agent/poll}; each returned command is handed to
 *       {@link AgentTools} and the answer posted to {@code /agent/result}.</li>
 * </ul>
 *
 * <p><b>Idle failure.</b> Everything here is strictly opt-in — nothing runs unless the
 * launcher passed {@code espectral.agent=1} — and <b>fail-silent</b>: a bridge that is down,
 * slow or misbehaving costs a missing capability, never a crash.
 * Any exception is swallowed with a debug log; the poll loop backs off; the worker threads
 * do all the HTTP.
 */
public final class AgentRelay {

    /**
     * Log messages below stay at debug level except the disabled-relay and unproven-answer
     * warnings, so a missing bridge does not fill the log.
     */
    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    private static final int CONNECT_TIMEOUT_MS = 5_000;
    /**
     * Read timeout for the long-poll only. Every other POST reuses CONNECT_TIMEOUT_MS as its read
     * timeout. A poll that runs past this throws, and the loop treats it like any other failure
     * and backs off.
     */
    private static final int POLL_READ_TIMEOUT_MS = 35_000;
    /**
     * Backoff doubles from here up to BACKOFF_MAX_MS: 1s, 2s, 4s, 8s, 16s, then 30s, because 32s
     * is capped. Any usable reply resets it to 1s.
     */
    private static final long BACKOFF_START_MS = 1_000L;
    private static final long BACKOFF_MAX_MS = 30_000L;
    /**
     * Keep-alive: an unchanged state is posted again once this long has passed since the last
     * post.
     */
    private static final long STATE_INTERVAL_MS = 10_000L;
    /** Floor between two state POSTs on rapid bursts (a transition storm). */
    private static final long STATE_MIN_GAP_MS = 250L;

    /**
     * Set once by start(). While it is non-null, later start() calls return early and TickHook
     * samples state.
     */
    private static AgentRelay instance;
    /**
     * Both worker loops check this before each pass. start() clears it before launching them.
     */
    private static volatile boolean stopping;

    private final String base;
    private final BridgeAuth auth;
    /**
     * Limits the unproven-answer warning to once per relay. Later unproven replies are dropped
     * without a log line.
     */
    private volatile boolean warnedUnproven;
    /**
     * Written only by postState on the state thread. It is compared against each new sample to
     * detect a change.
     */
    private volatile AgentState lastState;
    private volatile long lastStateAt;

    private AgentRelay(final String base, final String token) {
        this.base = base;
        this.auth = new BridgeAuth(token);
    }

    /** Starts the relay if the launcher enabled the agent and handed over the credentials. */
    public static synchronized void start() {
        // The method is synchronized and returns here on a repeat call, so at most one pair of
        // worker threads is ever started.
        if (instance != null) {
            return;
        }
        if (!AgentRuntime.enabled()) {
            return;
        }
        final String base = AgentRuntime.bridgeUrl();
        final String token = AgentRuntime.bridgeToken();
        // Both values are required and neither has a default. Without both, the relay stays off
        // for the whole launch.
        if (base == null || token == null) {
            LOGGER.warn(
                "agent: relay disabled (missing -Despectral.bridge.url or {})",
                "ESPECTRAL_BRIDGE_TOKEN");
            return;
        }
        // Policy setup runs before the worker threads exist, so it is in place before the first
        // poll or state post.
        AgentPolicy.noteServerFromArguments();
        AgentPolicy.startResolver();
        final AgentRelay relay = new AgentRelay(base, token);
        instance = relay;
        stopping = false;
        startThread(relay::pollLoop, "espectral-agent-relay");
        startThread(relay::stateLoop, "espectral-agent-state");
        LOGGER.info("agent: relay started ({})", base);
    }

    private static void startThread(final Runnable body, final String name) {
        final Thread thread = new Thread(body, name);
        // Daemon threads, so the relay never keeps the JVM alive after the game exits.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Samples the {@link AgentState} from the tick thread, every tenth client tick, once the
     * relay is running.
     */
    public static final class TickHook {

        private int ticks;

        @SubscribeEvent
        public void onClientTick(final TickEvent.ClientTickEvent event) {
            // Both phases raise this event on every tick. Counting only END advances the counter
            // once per tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            if (instance == null) {
                return;
            }
            // Samples on ticks 0, 10, 20, and so on. At 20 ticks per second that is two samples a
            // second.
            if ((ticks++ % 10) != 0) {
                return;
            }
            AgentStatePublisher.sample(Minecraft.func_71410_x());
        }
    }

    // ---------------------------------------------------------------- poll

    private void pollLoop() {
        long backoff = BACKOFF_START_MS;
        while (!stopping) {
            try {
                // A usable reply loops straight into the next poll with no sleep. A null reply
                // (idle, unproven, not 200, empty) backs off below.
                if (pollOnce()) {
                    backoff = BACKOFF_START_MS;
                    continue; // an answered poll goes straight into the next one
                }
                sleep(backoff);
                backoff = Math.min(BACKOFF_MAX_MS, backoff * 2);
            } catch (InterruptedException e) {
                // Restore the interrupt flag and end the loop. An interrupt is the only way this
                // thread exits other than stopping.
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                LOGGER.debug("agent: poll failed: {}", t.toString());
                try {
                    sleep(backoff);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                backoff = Math.min(BACKOFF_MAX_MS, backoff * 2);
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
                // A fixed 500ms wake-up. A change blocked by STATE_MIN_GAP_MS is picked up on the
                // next wake, because it still differs from lastState.
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static void sleep(final long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** One long-poll. Returns true if the bridge gave a usable answer. */
    private boolean pollOnce() throws IOException {
        // Even an empty body is signed and proven like any other request.
        final JsonObject reply = post("/agent/poll", new JsonObject(), POLL_READ_TIMEOUT_MS);
        if (reply == null) {
            return false;
        }
        // The poll reply may carry the current policy; apply it before running any command.
        final JsonElement policy = reply.get("policy");
        if (policy != null && policy.isJsonObject()) {
            AgentPolicy.apply(policy.getAsJsonObject());
        }
        final JsonElement commands = reply.get("commands");
        if (commands != null && commands.isJsonArray()) {
            // Commands run one at a time on this thread. Each one is answered before the next
            // starts, and the next poll waits for all of them. Entries that are not objects are
            // skipped and get no result.
            for (final JsonElement element : commands.getAsJsonArray()) {
                if (element.isJsonObject()) {
                    handleCommand(element.getAsJsonObject());
                }
            }
        }
        return true;
    }

    private void handleCommand(final JsonObject command) {
        final String id = string(command, "id");
        final String tool = string(command, "tool");
        // Without an id a result cannot be addressed, so nothing is posted back. An id sent as a
        // number rather than a string also lands here.
        if (id == null || tool == null) {
            LOGGER.debug("agent: dropping malformed command {}", command);
            return;
        }
        final JsonObject args;
        final JsonElement rawArgs = command.get("args");
        if (rawArgs != null && rawArgs.isJsonObject()) {
            args = rawArgs.getAsJsonObject();
        } else {
            // A missing or non-object args value becomes an empty object, so dispatch always
            // receives an object.
            args = new JsonObject();
        }
        // Default wait per command. Any numeric timeout_ms replaces it, and the same value bounds
        // both dispatch and await.
        long timeoutMs = 30_000L;
        final JsonElement rawTimeout = command.get("timeout_ms");
        if (rawTimeout != null && rawTimeout.isJsonPrimitive()
                && rawTimeout.getAsJsonPrimitive().isNumber()) {
            timeoutMs = rawTimeout.getAsLong();
        }

        // Dispatch to the tools; wait and answer from here (worker thread).
        final CompletableFuture<JsonObject> future =
                AgentTools.dispatch(Minecraft.func_71410_x(), tool, args, timeoutMs);
        try {
            final JsonObject data = AgentTools.await(future, timeoutMs);
            postResult(id, true, data, null, null);
        } catch (AgentException e) {
            postResult(id, false, null, e.code(), e.getMessage());
        } catch (Throwable t) {
            postResult(id, false, null, "FAILED", String.valueOf(t));
        }
    }

    private void postResult(final String id, final boolean ok, final JsonObject data,
            final String errorCode, final String errorMessage) {
        final JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("ok", Boolean.valueOf(ok));
        // On success the data key is omitted when the tool returned null.
        if (ok && data != null) {
            body.add("data", data);
        }
        if (!ok) {
            final JsonObject error = new JsonObject();
            // Fallbacks ensure an error body always carries both a code and a message.
            error.addProperty("code", errorCode != null ? errorCode : "FAILED");
            error.addProperty("message", errorMessage != null ? errorMessage : "the tool failed");
            body.add("error", error);
        }
        try {
            post("/agent/result", body, CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            LOGGER.debug("agent: could not post result {}: {}", id, e.toString());
        }
    }

    // --------------------------------------------------------------- state

    /** Reports state when it changed (rate-limited) or the keep-alive interval lapsed. */
    void reportStateIfDue() {
        // Stays null until TickHook has sampled at least once.
        final AgentState state = AgentStatePublisher.current();
        if (state == null) {
            return; // nothing sampled yet
        }
        final long now = System.currentTimeMillis();
        // sameAs(null) is false, so the first sample always counts as changed.
        final boolean changed = !state.sameAs(lastState);
        // Unchanged and last posted 4s ago: skip. Unchanged and 10s or more: keep-alive post.
        // Changed but posted only 100ms ago: skip and retry on the next 500ms wake.
        if (!changed && (now - lastStateAt) < STATE_INTERVAL_MS) {
            return;
        }
        if (changed && (now - lastStateAt) < STATE_MIN_GAP_MS) {
            return; // rate floor on a transition storm
        }
        postState(state);
    }

    private void postState(final AgentState state) {
        // Recorded before the POST, so a failed post still counts as sent. The next attempt waits
        // for a further change or for the keep-alive interval.
        lastState = state;
        lastStateAt = System.currentTimeMillis();
        try {
            post("/agent/state", state.toJson(), CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            LOGGER.debug("agent: could not post state: {}", e.toString());
        }
    }

    // ---------------------------------------------------------------- http

    /**
     * One authenticated POST, carrying the bridge id, nonce and request MAC headers.
     *
     * @return the parsed JSON object reply, or {@code null} when the reply was unproven, not a
     *     200, empty or not a JSON object (treated by callers exactly like an idle long-poll).
     */
    private JsonObject post(final String path, final JsonObject body, final int readTimeoutMs)
            throws IOException {
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(base + path);
            // These exact bytes are both MACed and sent. The fixed streaming length is also taken
            // from this array.
            final byte[] payload = body.toString().getBytes(Charset.forName("UTF-8"));
            // A fresh nonce per request. The reply proof is checked against this same nonce.
            final String nonce = BridgeAuth.newNonce();

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("x-espectral-client", "1");
            connection.setRequestProperty("x-espectral-bridge-id", auth.id());
            connection.setRequestProperty("x-espectral-nonce", nonce);
            // The MAC covers method, target, nonce and payload bytes. Altering any of them after
            // this line invalidates the request.
            connection.setRequestProperty("x-espectral-bridge-mac",
                    auth.requestMac("POST", BridgeAuth.target(url), nonce, payload));
            // A fixed length means no chunked encoding: exactly payload.length bytes must be
            // written.
            connection.setFixedLengthStreamingMode(payload.length);

            final OutputStream out = connection.getOutputStream();
            try {
                out.write(payload);
            } finally {
                out.close();
            }

            final int status = connection.getResponseCode();
            // At 400 and above the error stream is read so the reply can still be proven. A null
            // error stream reads as an empty body.
            final byte[] raw = readBytes(status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream());

            // Anti-forgery: an unproven answer is ignored exactly like an idle poll.
            if (!auth.proofOk(nonce, raw, connection.getHeaderField("x-espectral-proof"))) {
                if (!warnedUnproven) {
                    warnedUnproven = true;
                    LOGGER.warn("agent: ignoring an unproven bridge answer ({}) — is another "
                            + "program on the launcher port?", Integer.valueOf(status));
                }
                return null;
            }
            // Only exactly 200 is used. Any other status, 2xx included, returns null.
            if (status != 200) {
                LOGGER.debug("agent: {} answered {}", path, Integer.valueOf(status));
                return null;
            }
            final String text = new String(raw, Charset.forName("UTF-8"));
            if (text.isEmpty()) {
                return null;
            }
            final JsonElement parsed = new JsonParser().parse(text);
            // Valid JSON that is not an object returns null. Malformed text throws to the caller
            // instead.
            return (parsed != null && parsed.isJsonObject()) ? parsed.getAsJsonObject() : null;
        } finally {
            if (connection != null) {
                // Runs on every path, including exceptions thrown while writing or parsing.
                connection.disconnect();
            }
        }
    }

    private static byte[] readBytes(final InputStream in) throws IOException {
        // A connection may have no error stream, and that case reads as empty.
        if (in == null) {
            return new byte[0];
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Only string primitives count. Numbers, booleans, objects and JSON null all read as absent.
     */
    private static String string(final JsonObject json, final String name) {
        final JsonElement el = json.get(name);
        return (el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString())
                ? el.getAsString() : null;
    }
}
