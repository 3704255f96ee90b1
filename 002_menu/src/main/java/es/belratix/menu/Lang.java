package es.belratix.menu;

import net.minecraft.client.resources.I18n;

/**
 * Thin wrapper over Minecraft's own translation lookup so the client shares
 * the game's language files instead of carrying a language system of its own.
 */
public final class Lang {
    private Lang() {
    }

    /** Looks up a translation key, substituting the format arguments. */
    public static String tr(String key, Object... args) {
        // Lookups follow the game's current language, so results change when the player switches
        // it.
        return I18n.func_135052_a(key, args);
    }
}
