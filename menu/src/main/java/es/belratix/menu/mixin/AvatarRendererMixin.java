/*
 * Two hand-rendering methods are each bracketed by a HEAD and a TAIL injection. HEAD clears the
 * backup, asks Compat.voxelForHand for a model using the skin argument and the latched slim flag,
 * and when one comes back saves the current model and installs the voxel. TAIL restores the saved
 * model. The backup field is the only state linking HEAD to TAIL, and swapOut is called only from
 * the two TAIL hooks.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.Compat;

import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_583;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swaps the renderer's model for a custom voxel model while a first-person hand
 * renders, and restores it afterwards. The voxel model is looked up by the skin
 * and the slim flag latched at construction time.
 */
@Mixin(class_1007.class)
public abstract class AvatarRendererMixin {

    /** The renderer's own model while the custom voxel is standing in for it. */
    @Unique private class_583<?> espectral$voxelBackup;

    /**
     * Holds the constructor's slim argument and stays false until the constructor's RETURN
     * injection has run.
     */
    @Unique private boolean espectral$slimModel;

    /** Latches the slim flag passed to the constructor. */
    @Inject(method = "<init>(Lnet/minecraft/class_5617$class_5618;Z)V",
            at = @At("RETURN"))
    private void espectral$captureSlim(class_5617.class_5618 context,
                                       boolean slim, CallbackInfo ci) {
        espectral$slimModel = slim;
    }

    @Unique
    private void espectral$swapIn(class_591 voxel) {
        LivingEntityRendererAccessor renderer =
                (LivingEntityRendererAccessor) (Object) this;
        // The model is read through the accessor before it is replaced, so swapOut can reinstall
        // this exact instance.
        espectral$voxelBackup = renderer.espectral$getModel();
        renderer.espectral$setModel(voxel);
    }

    @Unique
    private void espectral$swapOut() {
        // Null means no voxel was installed since the last HEAD, or it was already restored, so
        // the renderer's model is left as it is.
        if (espectral$voxelBackup != null) {
            ((LivingEntityRendererAccessor) (Object) this)
                    .espectral$setModel(espectral$voxelBackup);
            // Cleared after restoring, so a repeated swapOut cannot reinstall the same saved model
            // over a later state.
            espectral$voxelBackup = null;
        }
    }

    @Inject(method = "method_4220(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_2960;Z)V", at = @At("HEAD"))
    private void espectral$rightHandHead(class_4587 pose, class_11659 collector, int light,
                                         class_2960 skin, boolean sleeve, CallbackInfo ci) {
        // Cleared before the lookup, so this call's TAIL restores only a model saved during this
        // same call. When no voxel is found, the TAIL then does nothing.
        espectral$voxelBackup = null;
        // A null result means no voxel applies to this skin and slim flag, and the hand renders
        // with the renderer's own model.
        class_591 voxel = Compat.voxelForHand(skin, espectral$slimModel);
        if (voxel == null) {
            return;
        }
        espectral$swapIn(voxel);
    }

    @Inject(method = "method_4220(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_2960;Z)V", at = @At("TAIL"))
    private void espectral$rightHandTail(class_4587 pose, class_11659 collector, int light,
                                         class_2960 skin, boolean sleeve, CallbackInfo ci) {
        espectral$swapOut();
    }

    @Inject(method = "method_4221(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_2960;Z)V", at = @At("HEAD"))
    private void espectral$leftHandHead(class_4587 pose, class_11659 collector, int light,
                                        class_2960 skin, boolean sleeve, CallbackInfo ci) {
        // Follows the same steps as the right-hand HEAD. Both hands share one backup field, so
        // this holds only while one hand's HEAD and TAIL are not interleaved with the other
        // hand's.
        espectral$voxelBackup = null;
        class_591 voxel = Compat.voxelForHand(skin, espectral$slimModel);
        if (voxel == null) {
            return;
        }
        espectral$swapIn(voxel);
    }

    @Inject(method = "method_4221(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;ILnet/minecraft/class_2960;Z)V", at = @At("TAIL"))
    private void espectral$leftHandTail(class_4587 pose, class_11659 collector, int light,
                                        class_2960 skin, boolean sleeve, CallbackInfo ci) {
        espectral$swapOut();
    }
}
