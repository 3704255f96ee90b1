package es.belratix.menu.agent;

import es.belratix.menu.Compat;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_642;

/**
 * Samples a coarse {@link AgentState} from the live client.
 *
 * <p>This reads the game only.
 */
public final class AgentStates {

    private AgentStates() {
    }

    /** Snapshots the current client state. */
    public static AgentState snapshot(class_310 minecraft) {
        if (minecraft == null) {
            return new AgentState(AgentState.LOADING, null, null, null, AgentPolicy.Context.MENU, false, false);
        }
        class_437 screen = Compat.getScreen(minecraft);
        // Full class name of the open screen, unfiltered.
        String screenClass = screen != null ? screen.getClass().getName() : null;
        // Needs both world and player; AgentTick's transition check looks at the world only.
        boolean inWorld = minecraft.field_1687 != null && minecraft.field_1724 != null;

        // Phase: in a world, on some screen, or still loading.
        String phase;
        // Any open screen outside a world counts as TITLE, whatever screen it is; no world and no
        // screen counts as LOADING.
        if (inWorld) {
            phase = AgentState.IN_WORLD;
        } else if (screen != null) {
            phase = AgentState.TITLE;
        } else {
            phase = AgentState.LOADING;
        }

        class_642 serverEntry = minecraft.method_1558();
        String server = serverEntry != null ? serverEntry.field_3761 : null;
        String world = Compat.singleplayerWorldName(minecraft);
        AgentPolicy.Context ctx = AgentPolicy.classify(minecraft);

        return new AgentState(phase, screenClass, server, world, ctx, AgentPause.paused(),
                AgentRecorder.recording());
    }
}
