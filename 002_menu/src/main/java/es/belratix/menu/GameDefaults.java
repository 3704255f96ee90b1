package es.belratix.menu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.GameSettings;

/**
 * First-run defaults for game settings the menu manages. The first client
 * tick applies the default ONCE and then leaves the setting alone for good:
 * if the player later turns it off, that choice is respected and the default
 * never overrides it.
 */
final class GameDefaults {
    private static final String VBO = "vbo";
    private static boolean checked;

    private GameDefaults() {
    }

    static void onTick(Minecraft mc) {
        if (checked) {
            return; // consulted once per process
        }
        // Set before any other work, so the check never repeats in this process, even if a later
        // step throws.
        checked = true;
        ClientConfig config = ClientConfig.getInstance();
        if (config.isDefaultApplied(VBO)) {
            return; // already handed off to the player — never override
        }
        GameSettings settings = mc.field_71474_y;
        if (!settings.field_178881_t) { // VBO flag: false = VBOs off
            settings.field_178881_t = true;
            settings.func_74303_b(); // saves the game options
        }
        // Marked even when VBOs were already on, so the default is never forced later.
        config.markDefaultApplied(VBO);
    }
}
