package es.belratix.menu.agent;

import es.belratix.menu.BridgeAuth;

/**
 * Static flags and values for the agent runtime, read from JVM system properties and the
 * environment. Nothing here talks to the network — it only tells the client whether it is
 * being driven by the agent and where to reach the bridge.
 */
public final class AgentRuntime {

    /**
     * True only when {@code espectral.agent} is set to {@code "1"}; otherwise every agent code
     * path stays inert.
     */
    private static final boolean ENABLED = "1".equals(System.getProperty("espectral.agent"));

    /**
     * True when {@code espectral.agent.hidden} is also set to {@code "1"}; only honoured while
     * the agent is enabled.
     */
    private static final boolean HIDDEN =
            ENABLED && "1".equals(System.getProperty("espectral.agent.hidden"));

    /** Directory name used for captures. */
    public static final String CAPTURES_DIR = "espectral-captures";

    private AgentRuntime() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    /** Whether the agent was asked to run hidden. */
    public static boolean hidden() {
        return HIDDEN;
    }

    /** The bridge URL without a trailing slash, or {@code null} if unset. */
    public static String bridgeUrl() {
        // Read on every call, unlike the flags, which are fixed when the class loads.
        String url = System.getProperty("espectral.bridge.url");
        if (url == null || url.isEmpty()) {
            return null;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** The bridge token from the environment, or {@code null} if it is not available. */
    public static String bridgeToken() {
        return BridgeAuth.tokenFromEnv();
    }
}
