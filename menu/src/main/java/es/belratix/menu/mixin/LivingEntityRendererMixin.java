/*
 * During each method_4054 call, field_4737 is pointed at a class_591 from Compat.voxelForState
 * when the render state is a class_10055 and a body is returned. The HEAD hook saves the current
 * model in espectral$voxelBackup and prepares the replacement. The TAIL hook puts the saved model
 * back and clears the backup. The backup lives on the renderer instance, so each HEAD must be
 * followed by its own TAIL before the next call.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.Compat;

import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_4587;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Swaps the model field to the voxel player body for avatar render states
 * around the submit call, then restores it.
 */
@Mixin(class_922.class)
public abstract class LivingEntityRendererMixin {

    @Unique private class_583<?> espectral$voxelBackup;

    @Shadow protected class_583<?> field_4737;

    @Inject(method = "method_4054(Lnet/minecraft/class_10042;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V",
            at = @At("HEAD"))
    private void espectral$submitHead(class_10042 state, class_4587 poseStack,
            class_11659 collector, class_12075 camera, CallbackInfo ci) {
        // This is cleared first, so that after either early return below, TAIL sees null and does
        // not restore a stale model from an earlier call.
        espectral$voxelBackup = null;
        if (!(state instanceof class_10055 avatar)) {
            return;
        }
        // A null result means there is no voxel body for this state, and the model field is left
        // untouched.
        class_591 voxel = Compat.voxelForState(avatar, false);
        if (voxel == null) {
            return;
        }
        // The model is saved before it is overwritten; a non-null backup is how TAIL knows a swap
        // happened.
        espectral$voxelBackup = this.field_4737;
        this.field_4737 = voxel;
        voxel.method_63514();
        voxel.method_62110(avatar);
    }

    @Inject(method = "method_4054(Lnet/minecraft/class_10042;Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;Lnet/minecraft/class_12075;)V",
            at = @At("TAIL"))
    private void espectral$submitTail(class_10042 state, class_4587 poseStack,
            class_11659 collector, class_12075 camera, CallbackInfo ci) {
        if (espectral$voxelBackup != null) {
            this.field_4737 = espectral$voxelBackup;
            espectral$voxelBackup = null;
        }
    }
}
