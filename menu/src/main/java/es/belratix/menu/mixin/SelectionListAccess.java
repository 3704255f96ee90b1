/*
 * Mixin accessor interface on class_350: four accessors read its bound fields as they stand, and
 * three invokers call its row-geometry methods, so other code can locate rows without subclassing
 * the list.
 */
package es.belratix.menu.mixin;

import net.minecraft.class_350;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the bounds and row geometry of a selection list. */
@Mixin(class_350.class)
public interface SelectionListAccess {
    @Accessor("field_19088") int espectral$x0();
    @Accessor("field_19087") int espectral$x1();
    @Accessor("field_19085") int espectral$y0();
    @Accessor("field_19086") int espectral$y1();

    @Invoker("method_25342") int espectral$getRowLeft();
    /**
     * Row top and bottom take a row index and do no bounds check here, so valid indices are those
     * the invoked list methods accept.
     */
    @Invoker("method_25337") int espectral$getRowTop(int index);
    @Invoker("method_25319") int espectral$getRowBottom(int index);
}
