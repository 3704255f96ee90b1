package es.belratix.menu.mixin.feature;

import es.belratix.menu.ClientConfig;

import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.ItemRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Baja el fuego en primera persona desplazando la matriz en Y mientras se pinta {@code renderFireInFirstPerson}.
 */
@Mixin(ItemRenderer.class)
public abstract class ItemRendererMixin {

	/**
	 * Cuanto baja el fuego. Negativo: hacia abajo.
	 */
	@Unique
	private static final float FIRE_Y_OFFSET = -0.25f;

	/**
	 * Si se empujo la matriz en HEAD, para quitarla en RETURN.
	 */
	@Unique
	private boolean espectral$lowered;

	/**
	 * The config is read once here, and the flag records whether a push actually happened.
	 * Toggling the option mid-frame can't leave the push and pop unpaired.
	 */
	@Inject(method = "renderFireInFirstPerson", at = @At("HEAD"))
	private void espectral$lowerFire(float partialTicks, CallbackInfo ci) {
		espectral$lowered = ClientConfig.getInstance().isFeatureEnabled("lowfire");
		if (espectral$lowered) {
			GlStateManager.func_179094_E();
			GlStateManager.func_179109_b(0.0f, FIRE_Y_OFFSET, 0.0f);
		}
	}

	@Inject(method = "renderFireInFirstPerson", at = @At("RETURN"))
	private void espectral$restoreFire(float partialTicks, CallbackInfo ci) {
		// The pop happens only if a push did; the flag is then cleared for the next call.
		if (espectral$lowered) {
			GlStateManager.func_179121_F();
			espectral$lowered = false;
		}
	}

}
