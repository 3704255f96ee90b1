/*
 * Each client tick runs the cosmetics update first and then advances WearerSims; disconnecting
 * clears WearerSims so its state does not outlive the connection.
 */
package es.belratix.menu.cosmetics.render;

import es.belratix.menu.cosmetics.Cosmetics;

import net.minecraft.class_310;

/**
 * The client tick work the cosmetics feature needs.
 */
public final class CosmeticsTick {

    private CosmeticsTick() {}

    public static void onClientTick(class_310 mc) {
        Cosmetics.onClientTick(mc);
        WearerSims.tick(mc);
    }

    public static void onDisconnect() {
        WearerSims.clear();
    }
}
