/*
 * Adds the mod's built-in resource pack to the client's pack list. Once the vanilla method_14453
 * has offered its own packs, a pack with id espectral-menu is built through
 * class_3288.method_14456, using the factory that method received, and is handed to the same
 * consumer.
 */
package es.belratix.menu.mixin;

import es.belratix.menu.EspectralPackResources;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_1066;
import net.minecraft.class_3262;
import net.minecraft.class_3288;
import net.minecraft.class_5352;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1066.class)
public abstract class ClientPackSourceMixin {

    /** Registra el paquete de recursos integrado del mod, siempre activo. */
    @Inject(method = "method_14453", at = @At("TAIL"))
    private void espectral$registerBuiltinPack(Consumer<class_3288> onLoad, class_3288.class_5351 factory, CallbackInfo ci) {
        class_3288 pack = class_3288.method_14456(
                "espectral-menu",
                true,
                new Supplier<class_3262>() {
                    @Override
                    public class_3262 get() {
                        // Each supplier call builds a new EspectralPackResources, so separate
                        // calls never share one resources instance.
                        return new EspectralPackResources();
                    }
                },
                factory,
                class_3288.class_3289.field_14280,
                class_5352.field_25348
        );
        // Only a non-null result reaches onLoad, so a failed build leaves the built-in pack out of
        // the list instead of adding null.
        if (pack != null) {
            onLoad.accept(pack);
        }
    }
}
