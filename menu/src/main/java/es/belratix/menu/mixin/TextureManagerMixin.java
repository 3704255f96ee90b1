/*
 * Hooks the reload method method_25931 of class_1060 at HEAD, so SkinModelCache is emptied before
 * any of that reload's work starts. The barrier, resource manager, profilers and executors are all
 * ignored, and the returned future is left untouched.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.SkinModelCache;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.class_1060;
import net.minecraft.class_3300;
import net.minecraft.class_3302;
import net.minecraft.class_3695;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Clears the cached skin models when the texture manager starts a resource reload. */
@Mixin(class_1060.class)
public abstract class TextureManagerMixin {

    @Inject(method = "method_25931", at = @At("HEAD"))
    private void espectral$clearSkinModels(class_3302.class_4045 barrier, class_3300 resourceManager,
                                           class_3695 prepProfiler, class_3695 reloadProfiler,
                                           Executor bgExecutor, Executor gameExecutor,
                                           CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        // The outcome of the reload is not checked here, so the cache is already empty even if
        // that reload later fails.
        SkinModelCache.clear();
    }
}
