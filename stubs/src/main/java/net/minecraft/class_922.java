/*
 * Stand-in for Minecraft's living entity renderer: the model (field_4737), the feature layers and the
 * render form with a render state.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_922<T extends class_1309, M extends class_583<T>> extends class_897<T> implements class_3883<T, M> {

    protected M field_4737;
    protected final List<class_3887<?, ?>> field_4738 = new ArrayList<>();

    protected class_922(class_898 dispatcher, M model, float shadowRadius) {
        super(dispatcher);
        this.field_4737 = model;
    }

    protected class_922(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context);
        this.field_4737 = model;
    }

    @Override
    public M method_4038() {
        return field_4737;
    }

    protected final boolean method_4046(class_3887<?, ?> feature) {
        return field_4738.add(feature);
    }

    public List<class_3887<?, ?>> layers() {
        return field_4738;
    }

    /**
     * The white overlay progress and death time are ignored here, while Minecraft's version uses
     * both in the overlay.
     */
    public static int method_23622(class_1309 entity, float whiteOverlayProgress) {
        return class_4608.method_23625(0, entity.field_6235 > 0);
    }

    /** The render form: with a render state and a command queue. */
    public void method_4054(class_10042 state, class_4587 matrices, class_11659 queue, class_12075 camera) {}
}
