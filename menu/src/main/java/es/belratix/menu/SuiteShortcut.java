/*
 * Opens the suite screen when the suite key is pressed during a client tick with no screen open;
 * the screen gets a null parent, so closing it goes back to the game.
 */
package es.belratix.menu;

import es.belratix.menu.ui.SuiteScreen;

import net.minecraft.class_310;

/** The suite key: pressed with no screen open, it opens the suite (closing it returns to the game). */
public final class SuiteShortcut {

    private SuiteShortcut() {}

    /** Called every client tick. */
    public static void onClientTick(class_310 client) {
        if (client == null || EspectralClient.SUITE_KEY == null) return;
        // The press is consumed even while a screen is open, so it does not fire later.
        if (EspectralClient.SUITE_KEY.method_1436() && Compat.getScreen(client) == null) {
            Compat.open(client, new SuiteScreen(null));
        }
    }
}
