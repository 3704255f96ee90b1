/*
 * Builds an AgentState from the live client. It reads the open screen, whether a world and a
 * player exist, and the current server entry, then derives one phase from these and asks
 * AgentPolicy for a context. The phase checks run in a fixed order, so a loaded world wins over
 * any screen drawn on top of it. Every branch takes paused from AgentPause and sets recording to
 * false.
 */
package es.belratix.menu.agent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiDisconnected;
import net.minecraft.client.gui.GuiDownloadTerrain;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiScreenWorking;
import net.minecraft.client.multiplayer.GuiConnecting;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Samples the {@link AgentState} from the live client by reading its fields.
 */
public final class AgentStates {

    private AgentStates() {
    }

    /** The current state. */
    public static AgentState snapshot(final Minecraft mc) {
        // With no client, the state is loading in the menu context, with no screen, server or
        // world.
        if (mc == null) {
            return new AgentState(AgentState.LOADING, null, null, null,
                    "menu", AgentPause.paused(), false);
        }
        final GuiScreen screen = mc.field_71462_r;
        final String screenName = (screen != null) ? screen.getClass().getSimpleName() : null;
        // Both the world and the player must be present to count as in a world.
        final boolean inWorld = mc.field_71441_e != null && mc.field_71439_g != null;
        final String world = inWorld ? worldName(mc) : null;

        // Server: singleplayer has none; for multiplayer take the current server entry's address.
        String server = null;
        // Only multiplayer reports a server, and an empty address counts as none.
        if (!mc.func_71356_B()) {
            final ServerData data = mc.func_147104_D();
            if (data != null && data.field_78845_b != null && !data.field_78845_b.isEmpty()) {
                server = data.field_78845_b;
            }
        }

        final String phase;
        // Examples: GuiConnecting with no world gives joining, and a pause menu over a loaded
        // world gives in_world.
        if (inWorld) {
            phase = AgentState.IN_WORLD;
        } else if (screen instanceof GuiConnecting
                || screen instanceof GuiDownloadTerrain
                || screen instanceof GuiScreenWorking) {
            phase = AgentState.JOINING;
        } else if (screen instanceof GuiDisconnected) {
            phase = AgentState.DISCONNECTED;
        } else if (screen == null) {
            // No screen and no world, such as during startup, gives loading.
            phase = AgentState.LOADING;
        } else {
            phase = AgentState.TITLE;
        }

        AgentPolicy.Context context;
        try {
            context = AgentPolicy.classify(mc);
            // On the disconnect screen classify() may read MENU; report the server just left instead.
            if (context == AgentPolicy.Context.MENU && screen instanceof GuiDisconnected
                    && AgentPolicy.lastServer() != null) {
                // Reclassifies by the last server's address and reports that server, so the
                // disconnect screen shows the server that was just left.
                context = AgentPolicy.classify(AgentPolicy.lastServer(), null);
                server = AgentPolicy.lastServer();
            }
        } catch (final Throwable t) {
            // Classification failed: report the espectral context.
            context = AgentPolicy.Context.ESPECTRAL;
        }

        return new AgentState(phase, screenName, server, world, context.wireName(),
                AgentPause.paused(), false);
    }

    private static String worldName(final Minecraft mc) {
        try {
            if (mc.func_71356_B() && mc.func_71401_C() != null) {
                // Integrated server: prefer its world name, else its folder name.
                final String name = mc.func_71401_C().func_71221_J();
                // An empty world name falls back to the folder name. Any exception in this method
                // yields a null world.
                return (name != null && !name.isEmpty()) ? name : mc.func_71401_C().func_71270_I();
            }
            if (mc.field_71441_e.func_72912_H() == null) {
                return null;
            }
            return mc.field_71441_e.func_72912_H().func_76065_j();
        } catch (final Throwable e) {
            return null;
        }
    }
}
