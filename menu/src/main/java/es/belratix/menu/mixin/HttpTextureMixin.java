package es.belratix.menu.mixin;

import es.belratix.menu.SkinModelCache;

import net.minecraft.class_1011;
import net.minecraft.class_1046;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/* ================================================================
 *  Captures the pixels of downloaded skin textures into SkinModelCache
 *  so the 3D skin model can be built from them.
 *
 *  Hooked at HEAD of upload so we see the NativeImage before vanilla uses it.
 * ================================================================ */

@Mixin(class_1046.class)
public abstract class HttpTextureMixin {
    /**
     * HEAD runs before the image is used by the method body, so the cache sees the same pixels.
     */
    @Inject(method = "method_4531", at = @At("HEAD"))
    private void espectral$captureSkinPixels(class_1011 image, CallbackInfo ci) {
        // A null image or a texture with no location cannot be keyed in the cache, so capture is
        // skipped.
        if (image == null) return;
        // SimpleTextureAccessor exposes the SimpleTexture.location field,
        // which HttpTexture inherits.
        class_2960 location = ((SimpleTextureAccessor) this).espectral$location();
        if (location == null) return;
        SkinModelCache.captureSkin(location, image);
    }
}
