package es.belratix.menu.mixin;

import es.belratix.menu.cosmetics.Cosmetics;

import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decorates tab-menu (player list) entry names with the cosmetic badge.
 * {@link es.belratix.menu.cosmetics.Cosmetics#decorateNameTag} resolves the entry's id and returns either a decorated name or the name unchanged.
 */
@Mixin(class_355.class)
public abstract class PlayerTabOverlayBadgeMixin {

    @Inject(method = "method_1918(Lnet/minecraft/class_640;)Lnet/minecraft/class_2561;", at = @At("RETURN"), cancellable = true)
    private void espectral$badgeTabName(final class_640 info, final CallbackInfoReturnable<class_2561> cir) {
        // Entries without a profile or profile id keep vanilla's name, because decorating needs
        // the id.
        if (info == null || info.method_2966() == null || info.method_2966().id() == null) {
            return;
        }
        final class_2561 decorated = Cosmetics.decorateNameTag(cir.getReturnValue(), info.method_2966().id());

        // This is an identity check, so only a new object replaces the return value and an
        // unchanged name leaves vanilla's result in place.
        if (decorated != cir.getReturnValue()) {
            cir.setReturnValue(decorated);
        }
    }

}
