/*
 * Runs the mod's per-tick work at the end of each client tick. It also drops cached per-world
 * state when the hooked level-clearing method starts.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.ChatHeads;
import es.belratix.menu.ClientConfig;
import es.belratix.menu.EmoteEngine;
import es.belratix.menu.EspectralClient;
import es.belratix.menu.HudEngine;
import es.belratix.menu.MacroEngine;
import es.belratix.menu.SkinModelCache;
import es.belratix.menu.SuiteShortcut;
import es.belratix.menu.ZoomEngine;
import es.belratix.menu.agent.AgentTick;
import es.belratix.menu.cosmetics.render.CosmeticsTick;
import es.belratix.menu.media.MediaPlayer;
import es.belratix.menu.ui.MenuBall;
import es.belratix.menu.ui.MenuSkin;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/* ================================================================
 *  Client tick and disconnect hooks (TitleSwapMixin swaps the title screen; AgentFrameMixin ends frames).
 * ================================================================ */

@Mixin(class_310.class)
public abstract class MinecraftMixin {

    /**
     * Order matters here. Key registration and the config reload run first, so every feature tick
     * after them in the same tick sees whatever was loaded.
     */
    @Inject(method = "method_1574", at = @At("TAIL"))
    private void espectral$onTick(CallbackInfo ci) {
        class_310 self = (class_310)(Object) this;
        EspectralClient.ensureClientKeyRegistered();
        ClientConfig.getInstance().maybeReload();
        SuiteShortcut.onClientTick(self);
        ZoomEngine.getInstance().onTick(self);
        HudEngine.getInstance().onTick(self);
        MacroEngine.getInstance().onTick(self);
        EmoteEngine.getInstance().onClientTick(self);
        MediaPlayer.get().onClientTick(self);
        MenuSkin.onClientTick(self);
        MenuBall.get().onClientTick(self);
        AgentTick.onClientTick(self);
    }

    /**
     * Runs at HEAD, before vanilla clears the level. Chat heads, captured skin models and cosmetic
     * state are dropped here, so none of it carries over into the next world or server.
     */
    @Inject(
        method = "method_18096(Lnet/minecraft/class_437;)V",
        at = @At("HEAD"))
    private void espectral$onClearLevel(class_437 screen, CallbackInfo ci) {
        ChatHeads.clear();
        SkinModelCache.clear();
        CosmeticsTick.onDisconnect();
    }
}
