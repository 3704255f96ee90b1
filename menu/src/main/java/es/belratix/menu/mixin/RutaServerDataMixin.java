package es.belratix.menu.mixin;

import es.belratix.menu.ruta.Ruta;
import es.belratix.menu.ruta.RutaMessages;

import net.minecraft.class_310;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the unreachable-server label with the exact Ruta failure. This tail hook on
 * {@code method_55824} receives the new state; the text is set on the client thread when possible.
 */
@Mixin(class_642.class)
public abstract class RutaServerDataMixin {

    @Inject(method = "method_55824", at = @At("TAIL"))
    private void espectral$rutaUnreachableText(final class_642.class_9083 status, final CallbackInfo ci) {
        // Only field_47882 is relabelled, and every other status leaves the label alone.
        if (status != class_642.class_9083.field_47882) {
            return;
        }

        final class_642 self = ((class_642) (Object) this);
        final String code = Ruta.recentFailure(self.field_3761);

        if (code == null) {
            return;
        }

        // Without a client instance the label is set on the calling thread. Otherwise the write is
        // queued on the client executor.
        final class_310 minecraft = class_310.method_1551();

        if (minecraft == null) {
            self.field_3757 = RutaMessages.status(code);
            return;
        }

        minecraft.execute(() -> self.field_3757 = RutaMessages.status(code));
    }

}
