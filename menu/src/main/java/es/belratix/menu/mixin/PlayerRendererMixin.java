package es.belratix.menu.mixin;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.Skin3dLayer;
import es.belratix.menu.SkinModelCache;
import es.belratix.menu.cosmetics.render.CosmeticLayer;

import net.minecraft.class_1007;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_898;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/* ================================================================
 *  Adds custom layers to PLAYER renderer:
 *  - Skin3dLayer  - pixel-voxel skin render
 *  - CosmeticLayer - cosmetics
 *
 *  Plus a method_4218 TAIL inject that hides the 6 flat overlay
 *  ModelParts (hat/jacket/sleeves/pants) while skin3d is enabled, so that
 *  only the voxels are drawn for those parts.
 * ================================================================ */

@Mixin(class_1007.class)
public abstract class PlayerRendererMixin extends class_922<class_742, class_591<class_742>> {

    /**
     * Needed only to satisfy the superclass constructor; mixin code never calls it.
     */
    protected PlayerRendererMixin(class_898 dispatcher, class_591<class_742> model, float shadowRadius) {
        super(dispatcher, model, shadowRadius);
    }

    // Registers our custom layers in the constructor.
    @Inject(method = "<init>(Lnet/minecraft/class_898;Z)V", at = @At("TAIL"))
    private void espectral$addLayers(class_898 dispatcher, boolean slim, CallbackInfo ci) {
        // Skin3dLayer is added before CosmeticLayer, after any layers the constructor already
        // registered.
        this.method_4046(new Skin3dLayer(this));
        this.method_4046(new CosmeticLayer((class_3883) this));
    }

    // Hides each flat overlay part for which a voxel mesh was built.
    @Inject(method = "method_4218", at = @At("TAIL"))
    private void espectral$hideFlatOverlaysForSkin3d(class_742 player, CallbackInfo ci) {
        if (player == null) return;
        // With skin3d off nothing is changed, so the visibility set by method_4218 stays.
        if (!ClientConfig.getInstance().isFeatureEnabled("skin3d")) return;
        class_2960 skin = player.method_3117();
        if (skin == null) return;
        boolean slim = "slim".equals(player.method_3121());
        // Returns null when no voxel set is available for this skin; the flat overlays then stay
        // visible.
        SkinModelCache.VoxelSet voxels = SkinModelCache.getOrBuild(class_310.method_1551(), skin, slim);
        if (voxels == null) return;
        class_591<class_742> model = this.method_4038();
        // Only parts that have a voxel mesh are hidden, so a part without voxels still shows its
        // flat overlay. Runs after method_4218's own visibility setup, so these false values hold
        // for this render.
        if (voxels.hat != null) model.field_3394.field_3665 = false;
        if (voxels.jacket != null) model.field_3483.field_3665 = false;
        if (voxels.leftSleeve != null) model.field_3484.field_3665 = false;
        if (voxels.rightSleeve != null) model.field_3486.field_3665 = false;
        if (voxels.leftPants != null) model.field_3482.field_3665 = false;
        if (voxels.rightPants != null) model.field_3479.field_3665 = false;
    }

    // Empty hook on render; does nothing.
    @Inject(method = "method_4215(Lnet/minecraft/class_742;FFLnet/minecraft/class_4587;Lnet/minecraft/class_4597;I)V",
            at = @At("HEAD"))
    private void espectral$dummyTouch(class_742 p, float yaw, float pt, class_4587 ps, class_4597 mb, int light,
                                      CallbackInfo ci) {}
}
