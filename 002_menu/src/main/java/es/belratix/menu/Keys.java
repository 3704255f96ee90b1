package es.belratix.menu;

import es.belratix.menu.agent.AgentRuntime;

import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.fml.client.registry.ClientRegistry;

import org.lwjgl.input.Keyboard;

public final class Keys {
    private static final String CATEGORY = "key.categories.espectral";

    // The client-wide binding, RSHIFT by default.
    public static KeyBinding CLIENT;

    // Zoom binding, seeded from the zoom feature's keybind.
    public static KeyBinding ZOOM;

    // Local-agent pause. Registered only when the agent runtime is enabled.
    public static KeyBinding AGENT_PAUSE;

    // Media controls: play/pause, next, prev.
    public static KeyBinding MEDIA_PLAY;
    public static KeyBinding MEDIA_NEXT;
    public static KeyBinding MEDIA_PREV;

    private Keys() {
    }

    /**
     * Must run before any of these fields is read; they stay null until then.
     */
    public static void register() {
        // RSHIFT is also one of the keys MacroEngine.isReserved keeps from macros.
        CLIENT = new KeyBinding("key.espectral.client", Keyboard.KEY_RSHIFT, CATEGORY);

        // Seed zoom from its registry keybind, falling back to "Z".
        FeatureRegistry.Feature zoom = FeatureRegistry.findById("zoom");
        // A missing feature, null keybind or unparseable name yields -1, which falls back to Z.
        int zoomKey = zoom == null || zoom.keybind == null ? -1
                : KeyNames.keyCode(zoom.keybind);
        ZOOM = new KeyBinding("key.espectral.zoom", zoomKey > 0 ? zoomKey : Keyboard.KEY_Z, CATEGORY);

        ClientRegistry.registerKeyBinding(CLIENT);
        ClientRegistry.registerKeyBinding(ZOOM);

        MEDIA_PLAY = new KeyBinding("key.espectral.media.play", Keyboard.KEY_K, CATEGORY);
        MEDIA_NEXT = new KeyBinding("key.espectral.media.next", Keyboard.KEY_PERIOD, CATEGORY);
        MEDIA_PREV = new KeyBinding("key.espectral.media.prev", Keyboard.KEY_COMMA, CATEGORY);
        ClientRegistry.registerKeyBinding(MEDIA_PLAY);
        ClientRegistry.registerKeyBinding(MEDIA_NEXT);
        ClientRegistry.registerKeyBinding(MEDIA_PREV);

        // AGENT_PAUSE stays null when the runtime is disabled, so readers must null-check it.
        if (AgentRuntime.enabled()) {
            AGENT_PAUSE = new KeyBinding("key.espectral.agent.pause", Keyboard.KEY_F8, CATEGORY);
            ClientRegistry.registerKeyBinding(AGENT_PAUSE);
        }
    }
}
