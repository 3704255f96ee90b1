/*
 * Injects at the tail of the screen render method, so the agent HUD is drawn after the screen's
 * own drawing. It passes the graphics argument and one field of the shared client instance to
 * AgentHud.render, but only while AgentRuntime.enabled() is true.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.agent.AgentHud;
import es.belratix.menu.agent.AgentRuntime;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Paints the agent HUD after every screen has rendered. */
@Mixin(class_437.class)
public abstract class AgentHudMixin {
    @Inject(method = "method_25394(Lnet/minecraft/class_332;IIF)V", at = @At("TAIL"))
    private void espectral$agentHud(class_332 g, int mouseX, int mouseY, float partial, CallbackInfo ci) {
        if (!AgentRuntime.enabled()) {
            return;
        }
        // If method_1551 returns null, rendering still goes ahead and AgentHud.render receives
        // null as its second argument.
        class_310 mc = class_310.method_1551();
        AgentHud.render(g, mc != null ? mc.field_1772 : null);
    }
}
