/*
 * Switches a global agent pause on and off from the AGENT_PAUSE binding and draws a centred banner
 * at the top of the screen while paused.
 */
package es.belratix.menu.agent;

import es.belratix.menu.Keys;
import es.belratix.menu.Lang;
import es.belratix.menu.ui.Gfx;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AgentPause {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    private static volatile boolean paused;

    private AgentPause() {}

    public static boolean paused() {
        return paused;
    }

    public static void onTick() {
        if (Keys.AGENT_PAUSE == null) {
            return;
        }
        // Loops while the binding reports a press, so each pending press toggles once and two
        // presses in one tick cancel out.
        while (Keys.AGENT_PAUSE.func_151468_f()) {
            paused = !paused;
            LOGGER.info("agent: {}", paused ? "PAUSED (F8)" : "ACTIVE (F8)");
        }
    }

    public static void drawBanner(Minecraft mc, int screenWidth) {
        if (!paused) {
            return;
        }
        String text = Lang.tr("espectral.agent.paused");
        // The banner is the text width plus 12 px; e.g. 100 px of text on a 320 px screen gives w
        // 112 and x 104.
        int w = mc.field_71466_p.func_78256_a(text) + 12;
        int x = (screenWidth - w) / 2;
        Gfx.fill(x, 2, x + w, 16, 0xC0400000);
        Gfx.outline(x, 2, w, 14, 0xFFE0A24A);
        Gfx.textCentered(text, screenWidth / 2, 5, 0xFFFFE3A1, true);
    }
}
