/*
 * Loads the client settings at startup and creates the mod's key bindings as static fields. It
 * then appends whichever of those bindings the game options' key list lacks, on every call of
 * ensureClientKeyRegistered. The agent pause binding exists only when AgentRuntime reports the
 * agent enabled, so the registration pass has to skip null bindings. Nothing reaches the options
 * list until onInitializeClient has set the fields and ensureClientKeyRegistered has run.
 */
package es.belratix.menu;

import es.belratix.menu.agent.AgentRuntime;
import es.belratix.menu.mixin.OptionsAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

/**
 * The client entrypoint: loads the settings and creates the key bindings the engines read. The
 * bindings are put into the options' key list by {@link #ensureClientKeyRegistered()}, which the
 * client tick calls, so that they show with the game's own.
 */
public final class EspectralClient implements ClientModInitializer {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");
    private static final String CATEGORY = "key.categories.espectral";

    /** Opens and closes the emote wheel. */
    public static class_304 EMOTE_KEY;
    /** Pauses the agent's act tools (F8); null when the agent is off. */
    public static class_304 AGENT_PAUSE_KEY;
    /** Opens the suite with no screen open. */
    public static class_304 SUITE_KEY;
    /** Zooms while held. */
    public static class_304 ZOOM_KEY;

    @Override
    public void onInitializeClient() {
        ClientConfig.getInstance().load();
        SUITE_KEY = new class_304("key.espectral.client", GLFW.GLFW_KEY_RIGHT_SHIFT, CATEGORY);
        ZOOM_KEY = new class_304("key.espectral.zoom", GLFW.GLFW_KEY_Z, CATEGORY);
        EMOTE_KEY = new class_304("key.espectral.emote", GLFW.GLFW_KEY_B, CATEGORY);
        // When the agent is off, AGENT_PAUSE_KEY stays null and ensureClientKeyRegistered skips
        // it.
        if (AgentRuntime.enabled()) {
            AGENT_PAUSE_KEY = new class_304("key.espectral.agent.pause", GLFW.GLFW_KEY_F8, CATEGORY);
        }
        LOGGER.info("[espectral] menu: loaded");
    }

    /** Adds any of the mod's bindings that the options' key list lacks; cheap when all are there. */
    public static void ensureClientKeyRegistered() {
        class_310 client = class_310.method_1551();
        // Returns early while the client or its options are not available yet, so an early call
        // changes nothing.
        if (client == null || client.field_1690 == null) return;
        OptionsAccessor options = (OptionsAccessor) client.field_1690;
        class_304[] current = options.espectral$getKeyMappings();
        // A growable copy is needed because Arrays.asList over the array is fixed-size; the
        // options' array is replaced as a whole, never edited in place.
        List<class_304> all = new ArrayList<>(Arrays.asList(current));
        // A binding already listed, for example one added on an earlier call, is not added twice.
        for (class_304 key : new class_304[] {SUITE_KEY, ZOOM_KEY, EMOTE_KEY, AGENT_PAUSE_KEY}) {
            if (key != null && !all.contains(key)) all.add(key);
        }
        // Only a change in size means something was appended. When every binding is already listed
        // nothing is written, which keeps the repeated call cheap.
        if (all.size() != current.length) {
            // The longer array replaces the options' list, and class_304.method_1426 runs only
            // after such a change.
            options.espectral$setKeyMappings(all.toArray(new class_304[0]));
            class_304.method_1426();
        }
    }
}
