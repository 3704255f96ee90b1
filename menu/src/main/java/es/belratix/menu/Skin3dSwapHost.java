package es.belratix.menu;

import net.minecraft.class_583;

/**
 * Accessor for the model-swap state carried on a render state. The
 * {@code espectral$} prefix keeps the names apart from the game's own members.
 */
public interface Skin3dSwapHost {

    /** The renderer's normal model, stashed while it is swapped out. */
    class_583<?> espectral$voxelBackup();

    /**
     * Stores the renderer's normal model so it can be put back after the swap.
     */
    void espectral$voxelBackup(class_583<?> backup);

    /** @return {@code true} for the slim (Alex) model, {@code false} for wide (Steve). */
    boolean espectral$slimModel();
}
