/*
 * Mod entry point that wires the client at the two Forge load stages. Pre-init points ClientConfig
 * and RutaGrants at the mod config directory before loading them, registers key bindings, and lets
 * the bench engine decide whether to arm using the directory above it. Init logs the client and
 * Minecraft versions, registers the event hooks and 3D skin support, then registers the relay's
 * tick hook before starting the relay.
 */
package es.belratix.menu;

import es.belratix.menu.agent.AgentRelay;
import es.belratix.menu.bench.BenchEngine;
import es.belratix.menu.ruta.RutaGrants;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

import org.apache.logging.log4j.LogManager;

/** Espectral Menu — client-only mod for Minecraft 1.8.9. */
@Mod(modid = EspectralMenu.MODID, name = "Espectral Menu",
        useMetadata = true,
        clientSideOnly = true,
        acceptableRemoteVersions = "*",
        acceptedMinecraftVersions = "[1.8.9]")
public final class EspectralMenu {
    public static final String MODID = "espectralmenu";

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // The directory must be set before load() and refresh(), which read from it.
        ClientConfig.setConfigDir(event.getModConfigurationDirectory());
        ClientConfig.getInstance().load();
        RutaGrants.setConfigDir(event.getModConfigurationDirectory());
        RutaGrants.refresh();
        Keys.register();
        // Passes the config directory's parent, one level above the config folder.
        BenchEngine.maybeArm(event.getModConfigurationDirectory().getParentFile());
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        LogManager.getLogger("espectral-client").info(
                "[espectral] menu: loaded (client {}, minecraft {})", Version.version(), Version.minecraft());
        ClientEvents events = new ClientEvents();
        MinecraftForge.EVENT_BUS.register(events);
        Skin3d.register();
        // The tick hook is registered before start(), so it is on the bus from the relay's first
        // tick.
        MinecraftForge.EVENT_BUS.register(new AgentRelay.TickHook());
        AgentRelay.start();
    }
}
