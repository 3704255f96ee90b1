/*
 * Forces every entry of the int array field_78504_Q to 0xFFFFFFFF at the end of updateLightmap and
 * scales the value returned by getFOVModifier by ZoomEngine.fovScale(). The HEAD hook of
 * updateLightmap copies field_78536_aa into a per-renderer flag, and the TAIL hook reads that
 * flag. The fill therefore happens only on calls that entered with field_78536_aa set and while
 * the "fullbright" feature is enabled.
 */
package es.belratix.menu.mixin.feature;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.ZoomEngine;

import java.util.Arrays;

import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fullbright y zoom sobre {@link EntityRenderer}.
 * <p>
 * Fullbright deja el mapa de luz a {@code 0xFFFFFFFF} solo cuando el {@code updateLightmap} original acaba de
 * recalcularlo en ese frame.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererFeatureMixin {

	@Shadow
	@Final
	private int[] field_78504_Q;

	@Shadow
	@Final
	private DynamicTexture field_78513_d;

	@Shadow
	private boolean field_78536_aa;

	/**
	 * The value of field_78536_aa as it was on entry to updateLightmap. The TAIL hook reads this
	 * copy rather than the field, so it still sees the entry value even if the original body
	 * changes the field.
	 */
	@Unique
	private boolean espectral$lightmapRecomputed;

	@Inject(method = "updateLightmap", at = @At("HEAD"))
	private void espectral$lightmapHead(float partialTicks, CallbackInfo ci) {
		espectral$lightmapRecomputed = field_78536_aa;
	}

	@Inject(method = "updateLightmap", at = @At("TAIL"))
	private void espectral$fullbright(float partialTicks, CallbackInfo ci) {
		if (espectral$lightmapRecomputed && ClientConfig.getInstance().isFeatureEnabled("fullbright")) {
			// The fill comes before func_110564_a so that the call sees the filled array. When the
			// flag was false on entry, the array is left exactly as the original method set it.
			Arrays.fill(field_78504_Q, 0xFFFFFFFF);
			field_78513_d.func_110564_a();
		}
	}

	@Inject(method = "getFOVModifier", at = @At("RETURN"), cancellable = true)
	private void espectral$zoom(float partialTicks, boolean useFOVSetting, CallbackInfoReturnable<Float> cir) {
		// Calls made with useFOVSetting false keep the original value unscaled.
		if (!useFOVSetting) {
			return;
		}

		float scale = ZoomEngine.fovScale();
		// A scale of exactly 1.0 leaves the return value untouched. Otherwise, for example, a
		// returned 70.0 with scale 0.25 becomes 17.5.
		if (scale != 1.0f) {
			cir.setReturnValue(cir.getReturnValue() * scale);
		}
	}

}
