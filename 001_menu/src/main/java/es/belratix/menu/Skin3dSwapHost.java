package es.belratix.menu;

import net.minecraft.client.model.EntityModel;

/**
 * Accessor for the model-swap state carried on a render state. The
 * {@code espectral$} prefix keeps the names apart from the game's own members.
 */
public interface Skin3dSwapHost {

    /** The renderer's normal model, stashed while it is swapped out. */
    EntityModel<?> espectral$voxelBackup();

    /**
     * Stores the renderer's normal model so it can be put back after the swap.
     */
    void espectral$voxelBackup(EntityModel<?> backup);

    /** @return {@code true} for the slim (Alex) model, {@code false} for wide (Steve). */
    boolean espectral$slimModel();
}
