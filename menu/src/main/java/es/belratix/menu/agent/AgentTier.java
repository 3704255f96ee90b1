package es.belratix.menu.agent;

/**
 * The four capability tiers of the agent runtime.
 */
public enum AgentTier {
    OBSERVE,
    CAPTURE,
    CAMERA,
    ACT;

    /**
     * Decides if this tier can work under a given context:
     * <ul>
     *   <li>observe and capture: allowed in every context.</li>
     *   <li>camera and act: only in the menu, singleplayer, replay, localhost and allowlisted
     *       contexts.</li>
     * </ul>
     * A {@code null} context allows nothing.
     *
     * @param context the context to check
     * @return whether the tier is permitted in that context
     */
    public boolean allows(AgentPolicy.Context context) {
        if (context == null) {
            return false;
        }
        if (this == OBSERVE || this == CAPTURE) {
            return true;
        }
        // Any context not listed here, including a null one, refuses CAMERA and ACT.
        switch (context) {
            case MENU:
            case SINGLEPLAYER:
            case REPLAY:
            case LOCALHOST:
            case ALLOWLISTED:
                return true;
            default:
                return false;
        }
    }
}
