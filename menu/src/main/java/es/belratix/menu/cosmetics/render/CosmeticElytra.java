package es.belratix.menu.cosmetics.render;

import es.belratix.menu.cosmetics.Cosmetics;
import es.belratix.menu.cosmetics.Loadout;

import java.util.UUID;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_2960;

/**
 * Texturas de élitros cosméticos según el ropero de quien las lleva.
 */
public final class CosmeticElytra {

    private CosmeticElytra() {
    }

    /**
     * Textura de élitros a pintar para este estado, o null si no es un jugador,
     * está en uno de los estados excluidos o no lleva élitros cosméticos.
     * Las animadas eligen la frame por la edad en ticks.
     */
    public static class_2960 skinFor(class_10034 state) {
        // The same three flags make CosmeticLayer skip drawing.
        if (!(state instanceof class_10055 avatar) || avatar.field_53333 || avatar.field_53461
                || avatar.field_53542) return null;
        UUID uuid = WearerSims.uuidOf(avatar);
        if (uuid == null) return null;
        Loadout lo = WearerSims.loadoutFor(uuid);
        if (lo == null) return null;
        String item = lo.elitros();
        if (item == null) return null;
        boolean still = Cosmetics.reducedMotion();
        return switch (item) {
            case "elitros_vidriera" -> CosmeticTextures.ELYTRA_VIDRIERA;
            // The int cast drops any fraction of field_53328. Reduced motion pins frame 0.
            case "elitros_nebulosa" -> CosmeticTextures.animatedFrame(
                    CosmeticTextures.ELYTRA_NEBULOSA, (int) avatar.field_53328, still);
            case "elitros_ceniza" -> CosmeticTextures.animatedFrame(
                    CosmeticTextures.ELYTRA_CENIZA, (int) avatar.field_53328, still);
            // Unknown item ids yield null, the same as wearing no cosmetic elytra.
            default -> null;
        };
    }
}
