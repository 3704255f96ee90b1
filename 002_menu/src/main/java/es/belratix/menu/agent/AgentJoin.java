/*
 * Loads the saved world whose folder is named in the espectral.join.world system property, once
 * the client first shows EspectralTitleScreen. The flag done is set before the property is read,
 * so this runs at most once per session, and a missing property or an unknown folder is not
 * retried.
 */
package es.belratix.menu.agent;

import es.belratix.menu.ui.EspectralTitleScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiSelectWorld;
import net.minecraft.world.storage.ISaveFormat;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.fml.client.FMLClientHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AgentJoin {

    public static final String PROPERTY = "espectral.join.world";

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    private static boolean done;

    private AgentJoin() {}

    public static void onTick(Minecraft mc) {
        if (done || !(mc.field_71462_r instanceof EspectralTitleScreen)) {
            return;
        }
        done = true;
        String folder = System.getProperty(PROPERTY);
        if (folder == null || folder.trim().isEmpty()) {
            return;
        }
        folder = folder.trim();

        ISaveFormat saves = mc.func_71359_d();
        // World info is read only when the save format's check on the folder passes; otherwise the
        // warning below is logged and no join happens.
        WorldInfo info = saves.func_90033_f(folder) ? saves.func_75803_c(folder) : null;
        if (info == null) {
            LOGGER.warn("[espectral] agent: join world '{}' not found in saves/", folder);
            return;
        }
        LOGGER.info("[espectral] agent: joining world '{}'", folder);
        FMLClientHandler.instance().tryLoadExistingWorld(
                new GuiSelectWorld(mc.field_71462_r), folder, info.func_76065_j());
    }
}
