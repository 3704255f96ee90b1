package es.belratix.menu;

import java.util.Locale;

/**
 * Paleta del HUD limpio. Cuatro temas:
 *   CRISTAL — panel translúcido, texto claro.
 *   ORO     — panel oscuro con tonos dorados.
 *   MINIMO  — sin panel ni borde.
 *   PIXEL   — panel oscuro, borde blanco y letras con sombra.
 *
 * Cada color vive acá, nombrado. La literal ARGB se escribe en UNA fila.
 * El tema se persiste como hudTheme (id minúscula).
 */
public enum HudTheme {
    //                fill   frame  text   label  o.idle o.hot  shadow
    CRISTAL (0x80000000, 0x00000000, 0xFFFFFFFF, 0xFFAAAAAA, 0x80FFFFFF, 0xFFFFD700, false),
    ORO  (0xB3140F08, 0x59D9A93B, 0xFFEFE6D4, 0xFFD9A93B, 0x80D9A93B, 0xFFFFD873, false),
    MINIMO (0x00000000, 0x00000000, 0xFFFFFFFF, 0xFF8A8F98, 0x40FFFFFF, 0xFFFFD700, false),
    PIXEL   (0xCC000000, 0xFFFFFFFF, 0xFF8CFF6A, 0xFF8CFF6A, 0xFF8CFF6A, 0xFFFFFFFF, true);

    public final int fill;     /*Color del panel                       0 = sin panel */
    public final int frame;    /*Color del borde                       0 = sin borde */
    public final int text;     /*Color de la información            */
    public final int label;    /*Color de las etiquetas secundarias                 */
    public final int outlineIdle; /*Contorno de botón en reposo.  */
    public final int outlineHot;  /*Contorno al hover             */
    public final boolean shadow;  /*Sombra en el texto            */

    HudTheme(final int fill, final int frame, final int text, final int label, final int outlineIdle, final int outlineHot,
            final boolean shadow) {
        this.fill = fill;
        this.frame = frame;
        this.text = text;
        this.label = label;
        this.outlineIdle = outlineIdle;
        this.outlineHot = outlineHot;
        this.shadow = shadow;
    }

    /** Tema con el que se pinta ya; CRISTAL si no hay uno válido. */
    public static HudTheme current() {
        try {
            final String id = ClientConfig.getInstance().hudTheme();
            for (final HudTheme t : values()) {
                // Matching is exact against lowercase names. An unknown, null or differently cased
                // id, or any config error, falls back to CRISTAL.
                if (t.id().equals(id)) return t;
            }
        } catch (final Throwable ignored) {}
        return CRISTAL;
    }

    /** Id persistida: nombre del enum en minúscula. */
    public String id() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    /** ¿Lleva panel atrás? En minimo el HUD flota sobre el juego, sin lámina. */
    public boolean hasFill() {
        // Only the alpha byte decides. 0x80000000 counts as a panel, while MINIMO's 0x00000000
        // does not.
        return (this.fill >>> 24) != 0;
    }

    /** ¿Lleva borde el panel? */
    public boolean hasFrame() {
        // Alpha alone decides here too, so CRISTAL's 0x00000000 frame draws no border.
        return (this.frame >>> 24) != 0;
    }
}
