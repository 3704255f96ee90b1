package es.belratix.menu.mixin.agent;

import net.minecraft.client.gui.inventory.GuiContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accesor de la esquina superior izquierda del panel de un {@link GuiContainer}.
 */
@Mixin(GuiContainer.class)
public interface GuiContainerAccessor {

	/**
	 * Read-only access: no setter is generated, so the panel position can't be changed through
	 * here.
	 */
	@Accessor("guiLeft")
	int espectral$guiLeft();

	@Accessor("guiTop")
	int espectral$guiTop();

}
