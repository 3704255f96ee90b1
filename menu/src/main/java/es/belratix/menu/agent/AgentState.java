/*
 * Immutable snapshot of the client state: AgentStates.snapshot builds it, AgentStatePublisher
 * holds the latest one, and the relay uses sameAs to decide whether to post it and toJson to
 * serialize it. All fields are final, so one instance can be read from any thread once it is
 * published.
 */
package es.belratix.menu.agent;

import com.google.gson.JsonObject;

/**
 * A coarse snapshot of the current client state, as reported to the bridge.
 */
public final class AgentState {

    /**
     * Values for the "phase" field; AgentStates.snapshot picks loading, title or in_world.
     */
    public static final String LOADING = "loading";
    public static final String TITLE = "title";
    public static final String JOINING = "joining";
    public static final String IN_WORLD = "in_world";
    public static final String DISCONNECTED = "disconnected";

    private final String phase;
    private final String screen;
    private final String server;
    private final String world;
    private final AgentPolicy.Context context;
    private final boolean paused;
    private final boolean recording;

    public AgentState(String phase, String screen, String server, String world,
            AgentPolicy.Context context, boolean paused, boolean recording) {
        this.phase = phase;
        this.screen = screen;
        this.server = server;
        this.world = world;
        this.context = context;
        this.paused = paused;
        this.recording = recording;
    }

    public String phase() {
        return phase;
    }

    public String screen() {
        return screen;
    }

    public String server() {
        return server;
    }

    public String world() {
        return world;
    }

    public AgentPolicy.Context context() {
        return context;
    }

    public boolean paused() {
        return paused;
    }

    public boolean recording() {
        return recording;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // Phase is always written, as JSON null if unset; screen, server and world are left out
        // when null.
        json.addProperty("phase", phase);
        if (screen != null) {
            json.addProperty("screen", screen);
        }
        if (server != null) {
            json.addProperty("server", server);
        }
        if (world != null) {
            json.addProperty("world", world);
        }
        // A null context is sent as the menu context, yet sameAs still treats null and MENU as
        // different.
        json.addProperty("context", context != null ? context.wireName() : AgentPolicy.Context.MENU.wireName());
        json.addProperty("paused", paused);
        json.addProperty("recording", recording);
        return json;
    }

    /** Field-equality, used to report the state only when it actually changed. */
    public boolean sameAs(AgentState other) {
        // The relay's lastState starts out null, so the first state it sees always counts as
        // changed.
        if (other == null) {
            return false;
        }
        // Context is an enum, so identity comparison is enough.
        return eq(phase, other.phase) && eq(screen, other.screen) && eq(server, other.server)
                && eq(world, other.world) && context == other.context
                && paused == other.paused && recording == other.recording;
    }

    private static boolean eq(String first, String second) {
        // Two nulls count as equal.
        return first == null ? second == null : first.equals(second);
    }
}
