package es.belratix.menu.mixin;

import es.belratix.menu.agent.AgentRuntime;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Stops Minecraft from pausing on inactivity while agent-driven. */
@Mixin(class_310.class)
public abstract class AgentInactivityMixin {
    /** Skip the inactivity auto-pause under the agent harness. */
    @Inject(method = "pauseIfInactive", at = @At("HEAD"), cancellable = true)
    private void espectral$agentNeverPause(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole inactivity check. With the harness off, the stock
        // pause logic runs as usual.
        if (AgentRuntime.enabled()) ci.cancel();
    }
}
