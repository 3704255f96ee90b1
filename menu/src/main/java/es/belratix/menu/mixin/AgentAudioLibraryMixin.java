package es.belratix.menu.mixin;

import com.mojang.blaze3d.audio.DeviceList;
import com.mojang.blaze3d.audio.Library;

import es.belratix.menu.agent.AgentAudio;

import java.nio.IntBuffer;

import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Rewires the OpenAL library to the loopback agent device. */
@Mixin(Library.class)
public abstract class AgentAudioLibraryMixin {
    /** Try the loopback device before opening a real output. */
    @Inject(method = "openDeviceOrFallback", at = @At("HEAD"), cancellable = true)
    private static void espectral$agentLoopback(String name, String dflt, CallbackInfoReturnable<Long> cir) {
        // A zero handle means no loopback device was opened, so the stock device and fallback
        // lookup runs unchanged. Any nonzero handle cancels it and becomes the returned device.
        long device = AgentAudio.openLoopback();
        if (device != 0) cir.setReturnValue(device);
    }

    /** Answer the context attributes for the loopback device's format. */
    @Inject(method = "createAttributes", at = @At("RETURN"), cancellable = true)
    private void espectral$agentLoopbackFormat(MemoryStack stack, boolean spatial,
            CallbackInfoReturnable<IntBuffer> cir) {
        // The stock attribute buffer is built first and handed to AgentAudio. It is replaced only
        // while the loopback device is open, so ordinary devices keep the stock attributes.
        if (AgentAudio.loopbackOpen()) cir.setReturnValue(AgentAudio.attributes(stack, cir.getReturnValue()));
    }

    /** Start the pump once OpenAL is up. */
    @Inject(method = "init", at = @At("TAIL"))
    private void espectral$agentStartPump(String name, DeviceList devices, boolean spatial, CallbackInfo ci) {
        // TAIL means the pump starts only after the whole stock init has run.
        AgentAudio.startPump();
    }

    /** Stop the pump at teardown. */
    @Inject(method = "cleanup", at = @At("HEAD"))
    private void espectral$agentStopPump(CallbackInfo ci) {
        // HEAD means the pump stops before any of the stock teardown runs.
        AgentAudio.stopPump();
    }
}
