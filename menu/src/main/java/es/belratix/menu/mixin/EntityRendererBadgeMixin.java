package es.belratix.menu.mixin;

import es.belratix.menu.cosmetics.Cosmetics;

import net.minecraft.class_1297;
import net.minecraft.class_2561;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Etiqueta de nombre de ENTIDADES en el mundo: deja que la capa cosmética
 *  ({@code Cosmetics.decorateEntityNameTag}) decore el Component que se va a dibujar
 *  según la entidad. */
@Mixin(class_897.class)
public abstract class EntityRendererBadgeMixin<T extends class_1297> {

    /**
     * Replaces the first Component argument at HEAD, so everything the method draws uses the
     * decorated name. The entity argument is captured alongside it.
     */
    @ModifyVariable(
            method = "method_3926",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private class_2561 espectral$decorateNameTag(class_2561 name, T entity) {
        return Cosmetics.decorateEntityNameTag(name, entity);
    }
}
