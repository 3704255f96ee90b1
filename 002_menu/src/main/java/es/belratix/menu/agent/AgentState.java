package es.belratix.menu.agent;

import com.google.gson.JsonObject;

/**
 * The client's observable <b>state</b>, as the bridge's {@code /agent/state} body:
 * phase, current screen, server, world, context and the pause flag.
 *
 * <p>Finite, meaningful phases (never a percentage):
 * {@code loading | title | joining | in_world | disconnected}.
 *
 * <p>{@code context} is the policy classification (see {@link AgentPolicy}), defaulting to
 * {@code menu}.
 */
public final class AgentState {

    /** No screen and no world yet (or no client at all). */
    public static final String LOADING = "loading";
    /** Main menu / multiplayer list / other menus — no world. */
    public static final String TITLE = "title";
    /** Connecting to a server or downloading its terrain. */
    public static final String JOINING = "joining";
    /** A world is loaded and playable (possibly behind an overlay). */
    public static final String IN_WORLD = "in_world";
    /** A disconnect screen is showing. */
    public static final String DISCONNECTED = "disconnected";

    /**
     * phase is always written. screen, server and world may be null.
     */
    private final String phase;
    private final String screen;
    private final String server;
    private final String world;
    private final String context;
    private final boolean paused;
    private final boolean recording;

    public AgentState(final String phase, final String screen, final String server,
            final String world, final String context, final boolean paused,
            final boolean recording) {
        this.phase = phase;
        this.screen = screen;
        this.server = server;
        this.world = world;
        this.context = context;
        this.paused = paused;
        this.recording = recording;
    }

    /** The state as the bridge's wire body. */
    public JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.addProperty("phase", phase);
        // A null value is left out of the JSON rather than sent as JSON null.
        if (screen != null) {
            json.addProperty("screen", screen);
        }
        if (server != null) {
            json.addProperty("server", server);
        }
        if (world != null) {
            json.addProperty("world", world);
        }
        // sameAs compares the raw field, so a null context and "menu" count as different there,
        // although both go out on the wire as menu.
        json.addProperty("context", context != null ? context : "menu");
        json.addProperty("paused", Boolean.valueOf(paused));
        json.addProperty("recording", Boolean.valueOf(recording));
        return json;
    }

    /** True if every reported field is unchanged (no redundant POST). */
    public boolean sameAs(final AgentState other) {
        // A null previous state is never "same", so the first sample always posts.
        if (other == null) {
            return false;
        }
        // Compares every field that toJson writes. A field added to the body must be added here
        // too, or changes to it never trigger a post.
        return eq(phase, other.phase) && eq(screen, other.screen)
                && eq(server, other.server) && eq(world, other.world)
                && eq(context, other.context) && paused == other.paused
                && recording == other.recording;
    }

    private static boolean eq(final String a, final String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
