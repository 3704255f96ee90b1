/*
 * Draws extra voxel geometry for six outer skin parts over a player model each time the layer
 * renders. It returns early when the player is null or method_5767 reports true, when the skin3d
 * feature is off, or when no skin id or voxel set is available. The voxel set comes from
 * SkinModelCache, keyed by skin id and a slim flag taken from the model name string. Each non-null
 * voxel part is drawn only when its matching class_1664 flag passes, after copying the transform
 * of its paired model part, and all parts share one vertex consumer.
 */
package es.belratix.menu;

import net.minecraft.class_1664;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_922;

/**
 * Feature layer that re-paints the outer skin layers (hat, jacket, sleeves,
 * pants) as voxel parts, only when the {@code skin3d} feature is on.
 * Visibility is mirrored from the player's displayed model parts.
 */
public final class Skin3dLayer extends class_3887<class_742, class_591<class_742>> {

    public Skin3dLayer(class_3883<class_742, class_591<class_742>> parent) {
        super(parent);
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 vcp, int light, class_742 player,
                       float limbAngle, float limbDistance, float tickDelta, float age, float headYaw, float headPitch) {
        if (player == null || player.method_5767()) return;
        if (!ClientConfig.getInstance().isFeatureEnabled("skin3d")) return;

        class_2960 skin = player.method_3117();
        if (skin == null) return;
        // Any model name other than "slim", including null, picks the wide-arm voxel set; calling
        // equals on the literal cannot throw on null.
        boolean slim = "slim".equals(player.method_3121());

        SkinModelCache.VoxelSet voxels = SkinModelCache.getOrBuild(class_310.method_1551(), skin, slim);
        if (voxels == null) return;

        class_591<class_742> model = method_17165();
        // One buffer for the skin texture serves all six parts, so they all draw in the same
        // render layer.
        class_4588 consumer = vcp.getBuffer(class_1921.method_23580(skin));
        int overlay = class_922.method_23622(player, 0f);

        // Each voxel part copies the transform of its matching model part so it
        // follows the player's pose.
        if (voxels.hat != null && player.method_7348(class_1664.field_7563)) {
            renderPart(voxels.hat, model.field_3398, matrices, consumer, light, overlay);
        }
        if (voxels.jacket != null && player.method_7348(class_1664.field_7564)) {
            renderPart(voxels.jacket, model.field_3391, matrices, consumer, light, overlay);
        }
        if (voxels.leftSleeve != null && player.method_7348(class_1664.field_7568)) {
            renderPart(voxels.leftSleeve, model.field_3390, matrices, consumer, light, overlay);
        }
        if (voxels.rightSleeve != null && player.method_7348(class_1664.field_7570)) {
            renderPart(voxels.rightSleeve, model.field_3401, matrices, consumer, light, overlay);
        }
        if (voxels.leftPants != null && player.method_7348(class_1664.field_7566)) {
            renderPart(voxels.leftPants, model.field_3397, matrices, consumer, light, overlay);
        }
        if (voxels.rightPants != null && player.method_7348(class_1664.field_7565)) {
            renderPart(voxels.rightPants, model.field_3392, matrices, consumer, light, overlay);
        }
    }

    private static void renderPart(class_630 voxel, class_630 anchor, class_4587 matrices,
                                   class_4588 consumer, int light, int overlay) {
        // The anchor's transform is copied before drawing so the voxel part follows the current
        // pose rather than whatever it held from an earlier call.
        voxel.method_17138(anchor);
        voxel.method_22698(matrices, consumer, light, overlay);
    }
}
