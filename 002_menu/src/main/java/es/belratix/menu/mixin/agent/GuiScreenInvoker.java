package es.belratix.menu.mixin.agent;

import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accesor de la lista de botones e invocadores de {@code mouseClicked}, {@code mouseReleased} y {@code keyTyped} de
 * {@link GuiScreen}.
 */
@Mixin(GuiScreen.class)
public interface GuiScreenInvoker {

	/**
	 * This returns the screen's own list object, so changes to it affect the screen's buttons
	 * directly.
	 */
	@Accessor("buttonList")
	List<GuiButton> espectral$buttons();

	@Invoker("mouseClicked")
	void espectral$mouseClicked(int mouseX, int mouseY, int mouseButton);

	@Invoker("mouseReleased")
	void espectral$mouseReleased(int mouseX, int mouseY, int mouseButton);

	@Invoker("keyTyped")
	void espectral$keyTyped(char typedChar, int keyCode);

}
