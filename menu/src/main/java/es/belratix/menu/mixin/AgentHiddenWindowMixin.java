package es.belratix.menu.mixin;

import es.belratix.menu.agent.AgentRuntime;

import net.minecraft.class_1041;

import org.lwjgl.sdl.SDLVideo;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hides the game window under the agent harness. */
@Mixin(class_1041.class)
public abstract class AgentHiddenWindowMixin {
    /** Hide the window the moment SDL returns its handle. */
    @Inject(method = "createWindow", at = @At("RETURN"))
    private void espectral$agentHide(CallbackInfoReturnable<Long> cir) {
        // The window is hidden only when hidden() is true, not merely when the harness is enabled.
        // getReturnValueJ reads the returned long handle without boxing it.
        if (AgentRuntime.hidden()) SDLVideo.SDL_HideWindow(cir.getReturnValueJ());
    }
}
