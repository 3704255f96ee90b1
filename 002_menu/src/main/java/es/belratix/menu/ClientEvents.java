/*
 * Forge client hooks that feed the menu's subsystems from game events. Each END-phase client tick
 * counts ticks for a periodic config reload, then runs the zoom, macro, media, agent, bench and
 * defaults ticks in a fixed order and opens the suite screen on its key. The pause menu gets two
 * buttons at init, and their clicks are caught before the menu handles them. Other hooks replace
 * the title screen, draw the HUD and agent banner, change fog and water rendering per config
 * feature flags, and clear chat heads on disconnect. The tick counter is the only state.
 */
package es.belratix.menu;

import es.belratix.menu.agent.AgentInput;
import es.belratix.menu.agent.AgentJoin;
import es.belratix.menu.agent.AgentPause;
import es.belratix.menu.bench.BenchEngine;
import es.belratix.menu.media.MediaPlayer;
import es.belratix.menu.media.MediaToast;
import es.belratix.menu.ui.EspectralTitleScreen;
import es.belratix.menu.ui.SuiteConfirmScreen;
import es.belratix.menu.ui.SuiteScreen;

import net.minecraft.block.material.Material;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.GuiOpenEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderBlockOverlayEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.lwjgl.opengl.GL11;

/**
 * Client event hooks, registered as an instance on the Forge event bus.
 */
public final class ClientEvents {
    private static final float FAR = 1024f;
    private static final float WATER_FOG_START = 64f;
    /**
     * Button IDs that onAction matches to tell the two added pause-menu buttons apart.
     */
    private static final int ID_PAUSE_CLIENT = 7101;
    private static final int ID_PAUSE_SUPPORT = 7102;

    /**
     * Counts END-phase client ticks only, so a multiple of 20 marks every twentieth game tick.
     */
    private int ticks;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // The client tick event fires in both START and END phases, so without this check every
        // step below would run twice per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Reload check on ticks 20, 40, 60 and so on, about once a second at the normal 20 ticks
        // per second.
        if (++this.ticks % 20 == 0) {
            ClientConfig.getInstance().maybeReload();
        }
        ZoomEngine.onTick(mc);
        MacroEngine.onTick(mc);
        tickMedia(mc);

        // Opens only when no other screen is up; null parent means the suite has no screen to
        // return to.
        if (Keys.CLIENT != null && Keys.CLIENT.func_151468_f() && mc.field_71462_r == null) {
            mc.func_147108_a(new SuiteScreen(null));
        }
        MenuBackground.releaseIfHeld(mc);
        AgentPause.onTick();
        AgentInput.onTick();
        AgentJoin.onTick(mc);
        BenchEngine.onTick(mc);
        GameDefaults.onTick(mc);
    }

    /** Frame-end sample for the bench engine, once per rendered frame. */
    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            BenchEngine.onFrameEnd();
        }
    }

    /** Drain media key presses (acted on only while no screen is open) and tick the media player. */
    private static void tickMedia(Minecraft mc) {
        // All three keys are read before the kill-switch check, so presses made while the player
        // is disabled are consumed and not replayed later.
        boolean play = Keys.MEDIA_PLAY != null && Keys.MEDIA_PLAY.func_151468_f();
        boolean next = Keys.MEDIA_NEXT != null && Keys.MEDIA_NEXT.func_151468_f();
        boolean prev = Keys.MEDIA_PREV != null && Keys.MEDIA_PREV.func_151468_f();
        MediaPlayer media = MediaPlayer.get();
        if (!ClientConfig.getInstance().isFeatureEnabled("mediaplayer")) {
            if (media.isPlaying()) {
                media.stop(); // kill-switch stops audio without a restart
            }
            return;
        }
        if (mc.field_71462_r == null) {
            if (play) {
                media.togglePlayPause();
            }
            if (next) {
                media.next();
            }
            if (prev) {
                media.previous();
            }
        }
        media.onClientTick(mc);
    }

    /** Replaces the vanilla main menu with the Espectral title screen. */
    @SubscribeEvent
    public void onGuiOpen(GuiOpenEvent event) {
        if (event.gui instanceof GuiMainMenu) {
            event.gui = new EspectralTitleScreen();
        }
    }

    /** Pause menu: adds the client and support buttons. */
    @SubscribeEvent
    public void onInitGui(GuiScreenEvent.InitGuiEvent.Post event) {
        if (!(event.gui instanceof GuiIngameMenu)) {
            return;
        }
        int w = event.gui.field_146294_l;
        // Quarter height plus 128; for a 240-pixel-high screen the row sits at y = 188.
        int y = event.gui.field_146295_m / 4 + 144 - 16;
        // Two 98-wide buttons with a 4-pixel gap span 200 pixels centred on w/2; at w = 320 they
        // cover x 60–158 and 162–260.
        event.buttonList.add(new GuiButton(
                ID_PAUSE_CLIENT, w / 2 - 100, y, 98, 20, Lang.tr("espectral.pause.client")));
        event.buttonList.add(new GuiButton(
                ID_PAUSE_SUPPORT, w / 2 + 2, y, 98, 20, Lang.tr("espectral.pause.support")));
    }

    @SubscribeEvent
    public void onAction(GuiScreenEvent.ActionPerformedEvent.Pre event) {
        if (!(event.gui instanceof GuiIngameMenu)) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (event.button.field_146127_k == ID_PAUSE_CLIENT) {
            // The pause menu is passed as parent so the suite can return to it.
            mc.func_147108_a(new SuiteScreen(event.gui));
            // Cancelling stops the pause menu's own handling of this click.
            event.setCanceled(true);
        } else if (event.button.field_146127_k == ID_PAUSE_SUPPORT) {
            mc.func_147108_a(SuiteConfirmScreen.support(event.gui));
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onOverlay(RenderGameOverlayEvent.Post event) {
        // Only the ALL element's post pass draws, so the HUD, banner and toast are drawn once per
        // frame, not once per overlay element.
        if (event.type == RenderGameOverlayEvent.ElementType.ALL) {
            HudEngine.draw(Minecraft.func_71410_x(), event.resolution);
            AgentPause.drawBanner(Minecraft.func_71410_x(), event.resolution.func_78326_a());
            if (ClientConfig.getInstance().isFeatureEnabled("mediaplayer")) {
                MediaToast.render();
            }
        }
    }

    /** Draws the agent pause banner over every open screen. */
    @SubscribeEvent
    public void onDrawScreen(GuiScreenEvent.DrawScreenEvent.Post event) {
        // The banner width is the open screen's width, matching the overlay case, which uses the
        // scaled resolution width.
        AgentPause.drawBanner(Minecraft.func_71410_x(), event.gui.field_146294_l);
    }

    @SubscribeEvent
    public void onRenderFog(EntityViewRenderEvent.RenderFogEvent event) {
        if (ClientConfig.getInstance().isFeatureEnabled("nofog")) {
            // Fog starts at 1024 and ends at 2048 blocks, far enough that normal view distances
            // show no fog.
            GlStateManager.func_179102_b(FAR);
            GlStateManager.func_179153_c(FAR * 2f);
        }
    }

    /** Water-only clearness: vanilla lava/terrain fog untouched. */
    @SubscribeEvent
    public void onFogDensity(EntityViewRenderEvent.FogDensity event) {
        if (event.block.func_149688_o() == Material.field_151586_h
                && ClientConfig.getInstance().isFeatureEnabled("clearwater")) {
            // Linear water fog from 64 to 1024 blocks; cancelling with zero density makes Forge
            // keep these settings instead of vanilla's dense water fog.
            GlStateManager.func_179093_d(GL11.GL_LINEAR);
            GlStateManager.func_179102_b(WATER_FOG_START);
            GlStateManager.func_179153_c(FAR);
            event.density = 0f;
            event.setCanceled(true);
        }
    }

    /** Clearness also hides the under-water blur quad. */
    @SubscribeEvent
    public void onBlockOverlay(RenderBlockOverlayEvent event) {
        if (event.overlayType == RenderBlockOverlayEvent.OverlayType.WATER
                && ClientConfig.getInstance().isFeatureEnabled("clearwater")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        ChatHeads.clear();
    }
}
