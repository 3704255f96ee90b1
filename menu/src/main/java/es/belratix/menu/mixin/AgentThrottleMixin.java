/*
 * When the agent runtime is enabled, this hooks the framerate limiter's throttle-reason query so
 * it always reports no throttle, while the separate max-FPS cap is left alone.
 */
package es.belratix.menu.mixin;

import com.mojang.blaze3d.platform.FramerateLimitTracker;

import es.belratix.menu.agent.AgentRuntime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lifts framerate throttling without touching the in-game max-FPS cap. */
@Mixin(FramerateLimitTracker.class)
public abstract class AgentThrottleMixin {
    /** Report no throttle reason while agent-driven. */
    @Inject(method = "getThrottleReason", at = @At("HEAD"), cancellable = true)
    private void espectral$agentNoThrottle(CallbackInfoReturnable<FramerateLimitTracker.FramerateThrottleReason> cir) {
        // Setting a return value at the method head cancels the original method, so none of its
        // own throttle checks run; when the agent runtime is off, nothing is set and the game
        // decides as usual.
        if (AgentRuntime.enabled()) cir.setReturnValue(FramerateLimitTracker.FramerateThrottleReason.NONE);
    }
}
