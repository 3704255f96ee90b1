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
import es.belratix.menu.agent.AgentFrames;
import es.belratix.menu.agent.AgentTick;
import es.belratix.menu.cosmetics.render.CosmeticsTick;
import es.belratix.menu.media.MediaPlayer;
import es.belratix.menu.ui.EspectralTitleScreen;
import es.belratix.menu.ui.MenuBall;
import es.belratix.menu.ui.MenuSkin;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/* ================================================================
 *  Client tick, frame end, disconnect and title screen hooks.
 * ================================================================ */

@Mixin(class_310.class)
public abstract class MinecraftMixin {

    /**
     * Runs once per client tick, after vanilla's tick. Key registration and config reload come
     * first, so the engines below see the current keys and settings in the same tick.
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
     * Runs at the end of every method_1523 call, whether or not renderLevel is set.
     */
    @Inject(method = "method_1523", at = @At("TAIL"))
    private void espectral$onFrameEnd(boolean renderLevel, CallbackInfo ci) {
        AgentFrames.onFrameEnd();
    }

    /**
     * HEAD inject, so per-session chat heads, skin meshes and cosmetics state are dropped before
     * the level is cleared. Nothing carries over to the next session.
     */
    @Inject(
        method = "method_18096(Lnet/minecraft/class_437;)V",
        at = @At("HEAD"))
    private void espectral$onClearLevel(class_437 screen, CallbackInfo ci) {
        ChatHeads.clear();
        SkinModelCache.clear();
        CosmeticsTick.onDisconnect();
    }

    /** Replace vanilla TitleScreen with Espectral's branded title screen. */
    @Inject(method = "method_1507", at = @At("HEAD"), cancellable = true)
    private void espectral$swapTitle(class_437 screen, CallbackInfo ci) {
        class_310 self = (class_310) (Object) this;
        // The EspectralTitleScreen check stops recursion. The nested method_1507 call re-enters
        // this hook with the replacement screen, which is then let through.
        if (screen instanceof class_442 && !(screen instanceof EspectralTitleScreen)) {
            self.method_1507(new EspectralTitleScreen());
            ci.cancel();
        }
    }
}
