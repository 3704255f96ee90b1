/*
 * Runs at the tail of the injected per-frame method and calls three frame-end hooks in a fixed
 * order: AgentCapture, then AgentRecorder, then AgentFrames. The first two receive the injected
 * instance. None of them runs unless AgentRuntime.enabled() returns true.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.agent.AgentCapture;
import es.belratix.menu.agent.AgentFrames;
import es.belratix.menu.agent.AgentRecorder;
import es.belratix.menu.agent.AgentRuntime;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Calls the agent's frame-end hooks after each client frame. */
@Mixin(class_310.class)
public abstract class AgentFrameMixin {
    @Inject(method = "method_1523(Z)V", at = @At("TAIL"))
    private void espectral$agentFrame(boolean lastFrame, CallbackInfo ci) {
        // Checked once per frame, before any hook, so while the runtime is disabled this injection
        // only adds the flag check.
        if (!AgentRuntime.enabled()) {
            return;
        }
        // The cast through Object is needed because Java does not see the mixin class as a subtype
        // of its target; at runtime this is the target instance.
        AgentCapture.onFrameEnd((class_310) (Object) this);
        AgentRecorder.onFrameEnd((class_310) (Object) this);
        AgentFrames.onFrameEnd();
    }
}
