package es.belratix.menu.cosmetics.render;

import es.belratix.menu.Compat;
import es.belratix.menu.cosmetics.Loadout;

import java.util.UUID;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_2960;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;

/**
 * Capa que dibuja sobre el jugador los cosméticos de su ropero, una pieza por
 * slot, anclada a la parte del cuerpo que indica cada modelo.
 */
public final class CosmeticLayer extends class_3887<class_10055, class_591> {
    /** Slots que se dibujan, en este orden. */
    private static final String[] SLOTS = {"espalda", "cuello", "cabeza"};

    public CosmeticLayer(class_3883<class_10055, class_591> parent) {
        super(parent);
    }

    @Override
    public void method_4199(class_4587 pose, class_11659 collector, int light,
            class_10055 state, float yaw, float pitch) {
        // The same exclusion flags as CosmeticElytra.skinFor, so both renders skip the same
        // states.
        if (state.field_53333 || state.field_53461 || state.field_53542) return;
        UUID uuid = WearerSims.uuidOf(state);
        if (uuid == null) return;
        Loadout lo = WearerSims.loadoutFor(uuid);
        if (lo == null || lo.isEmpty()) return;

        class_591 model = method_17165();
        // Opened here and closed at the end of the method. Each part in draw nests its own pair,
        // and every skip happens outside those pairs, so the stack stays balanced.
        pose.method_22903();
        model.method_63512().method_22703(pose);
        // Draw order follows SLOTS: back, then neck, then head.
        for (String slot : SLOTS) {
            String id = lo.forSlot(slot);
            if (id == null) continue;
            ItemModels.Item item = ItemModels.item(id);
            if (item == null) continue;                  // sin geometría: no se pinta
            // hideWith must not be null; a switch on a null String throws.
            if (hiddenBySkinLayer(item.hideWith, state)) continue;
            draw(pose, collector, light, model, state, item);
        }
        pose.method_22909();
    }

    /** True si el ítem debe ocultarse porque el jugador tiene desactivada la
     *  capa de skin con la que va ligado ("hat" o "cape"). */
    private static boolean hiddenBySkinLayer(String hideWith, class_10055 state) {
        // Any value other than "hat" or "cape" never hides the item.
        return switch (hideWith) {
            case "hat" -> !state.field_53543;
            case "cape" -> !state.field_53532;
            default -> false;
        };
    }

    private static void draw(class_4587 pose, class_11659 collector, int light,
            class_591 model, class_10055 state, ItemModels.Item item) {
        for (int i = 0; i < item.parts.size(); i++) {
            ItemModels.Part part = item.parts.get(i);
            // An unknown part name skips only that part. The rest of the item is still drawn.
            class_630 anchor = anchorPart(model, part.part);
            if (anchor == null) continue;
            pose.method_22903();
            anchor.method_22703(pose);
            // Every part of an item uses the same texture, looked up by item id.
            class_2960 texture = ItemModels.texture(item.id);
            Compat.submitModel(collector, part, state, pose,
                    part.renderType(texture),
                    light,
                    class_4608.field_21444, state.field_61821);
            pose.method_22909();
        }
    }

    /** Parte del modelo del jugador a la que se ancla una pieza, por su nombre. */
    private static class_630 anchorPart(class_591 model, String part) {
        return switch (part) {
            case "head" -> model.field_3398;
            case "body" -> model.field_3391;
            case "right_arm" -> model.field_3401;
            case "left_arm" -> model.field_27433;
            case "right_leg" -> model.field_3392;
            case "left_leg" -> model.field_3397;
            default -> null;
        };
    }
}
