package es.belratix.menu.agent;

import es.belratix.menu.Compat;

import net.minecraft.class_327;

/**
 * Draws the "AGENT PAUSED (F8)" indicator in the top-left corner while the
 * agent is enabled and paused. The graphics object is passed untyped and
 * handed to {@link Compat}.
 */
public final class AgentHud {

	private static final int PAD = 3;
	private static final int BG = 0xCC1A1210; // translucent dark panel
	private static final int FG = 0xFFFFD479; // light yellow

	private AgentHud() {}

	public static void render(Object graphics, class_327 font) {
		if (!AgentRuntime.enabled() || font == null) {
			return;
		}
		String label = AgentPause.indicator();
		if (label == null) {
			return;
		}
		// Text width plus PAD on each side: a 60 px label gives a 66 px panel, spanning x = 4 to
		// 70.
		int width = font.method_1727(label) + PAD * 2;
		int height = 15;
		Compat.uiFill(graphics, 4, 4, 4 + width, 4 + height, BG);
		Compat.uiText(graphics, font, Compat.literal(label), 4 + PAD, 4 + PAD, FG, true);
	}
}
