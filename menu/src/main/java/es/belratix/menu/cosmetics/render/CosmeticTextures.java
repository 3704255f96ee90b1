package es.belratix.menu.cosmetics.render;

import net.minecraft.class_1921;
import net.minecraft.class_2960;

/**
 * Texturas del render cosmético: élitros (fijos y animados por frames) y
 * texturas de ítems del ropero por su id.
 */
public final class CosmeticTextures {

    public static final String NAMESPACE = "espectral-menu";

    /** Textura fija de los élitros "vidriera". */
    public static final class_2960 ELYTRA_VIDRIERA = tex("elitros_vidriera");
    /** Élitros animados: una textura por frame, de la 0 a la 7. */
    public static final class_2960[] ELYTRA_NEBULOSA = frames("elitros_nebulosa");
    public static final class_2960[] ELYTRA_CENIZA = frames("elitros_ceniza");
    /** Frames por animación. */
    public static final int FRAME_COUNT = 8;
    /** Ticks de juego que dura cada frame. */
    public static final int FRAME_TICKS = 4;

    private CosmeticTextures() {}

    /** Textura de un ítem del ropero por su id. */
    public static class_2960 texture(String itemId) {
        return tex(itemId);
    }

    private static class_2960 tex(String name) {
        // Example: "elitros_vidriera" gives
        // espectral-menu:textures/cosmetics/elitros_vidriera.png.
        return class_2960.method_60655(NAMESPACE, "textures/cosmetics/" + name + ".png");
    }

    private static class_2960[] frames(String base) {
        // Must hold at least FRAME_COUNT entries because frameAt indexes modulo FRAME_COUNT. Files
        // are base_0 to base_7.
        class_2960[] out = new class_2960[FRAME_COUNT];
        for (int i = 0; i < out.length; i++) out[i] = tex(base + "_" + i);
        return out;
    }

    /** Frame que toca en el tick dado, respetando el movimiento reducido. */
    public static class_2960 animatedFrame(class_2960[] frames, int ageInTicks, boolean reducedMotion) {
        // The array must have FRAME_COUNT entries, as frames() builds them.
        return frames[frameAt(ageInTicks, reducedMotion)];
    }

    /** Tipo de render translúcido para la textura. */
    public static class_1921 cloth(class_2960 texture) {
        return class_1921.method_24294(texture, false);
    }

    /** Tipo de render con recorte (cutout) para la textura. */
    public static class_1921 cutout(class_2960 texture) {
        return class_1921.method_23576(texture);
    }

    /** Índice de frame para el tick dado; con movimiento reducido, siempre la 0. */
    public static int frameAt(int ageInTicks, boolean reducedMotion) {
        if (reducedMotion) return 0;
        // Example: tick 37 gives 37/4 = 9, and floorMod(9, 8) = 1. Tick -5 gives -1, and floorMod
        // yields 7, so the index is never negative.
        return Math.floorMod(ageInTicks / FRAME_TICKS, FRAME_COUNT);
    }
}
