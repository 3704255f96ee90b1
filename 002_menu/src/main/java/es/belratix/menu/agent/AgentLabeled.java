/*
 * Supplies the label string for a given GUI button.
 */
package es.belratix.menu.agent;

import net.minecraft.client.gui.GuiButton;

public interface AgentLabeled {

    String agentLabel(GuiButton button);
}
