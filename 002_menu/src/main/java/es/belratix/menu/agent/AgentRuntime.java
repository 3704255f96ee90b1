package es.belratix.menu.agent;

import es.belratix.menu.BridgeAuth;

/**
 * Where the bridge lives and how to reach it.
 *
 * <p>Every value is <b>handed over by the launcher</b> — never a default:
 *
 * <ul>
 *   <li>{@code -Despectral.agent=1}          — the agent runs for this launch (gates everything);</li>
 *   <li>{@code -Despectral.agent.hidden=1}   — the launch was issued by the agent;</li>
 *   <li>{@code espectral.bridge.url} — base URL of the bridge's launcher port;</li>
 *   <li>{@code ESPECTRAL_BRIDGE_TOKEN} (env) — the session bearer secret, read through
 *       {@link BridgeAuth#tokenFromEnv()}.</li>
 * </ul>
 *
 * Idle failure: if the property or the token is absent the relay simply stays off
 * ({@link AgentRelay#start()} no-ops) — the agent is strictly opt-in.
 */
public final class AgentRuntime {

    /** The single captures root under the game directory. */
    public static final String CAPTURES_DIR = "espectral-captures";

    private AgentRuntime() {
    }

    /** True when the launcher enabled the agent for this launch. */
    public static boolean enabled() {
        // Only the exact string "1" enables the agent. "true", "yes" or an empty value leave it
        // off.
        return "1".equals(prop("espectral.agent"));
    }

    /** True when the launch was issued by the agent rather than a human. */
    public static boolean hidden() {
        return "1".equals(prop("espectral.agent.hidden"));
    }

    /** The bridge's launcher-port base URL (no trailing slash), or {@code null} if absent. */
    public static String bridgeUrl() {
        final String url = prop("espectral.bridge.url");
        // An empty property is treated as absent, which keeps the relay off.
        if (url == null || url.isEmpty()) {
            return null;
        }
        String base = url;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /** The session bearer secret from the environment, or {@code null} if absent. */
    public static String bridgeToken() {
        return BridgeAuth.tokenFromEnv();
    }

    private static String prop(final String name) {
        try {
            return System.getProperty(name);
        } catch (final SecurityException e) {
            return null;
        }
    }

}
