/*
 * Implementers paint their own backing panel from an untyped drawing context, the size and a font.
 */
package es.belratix.menu.ui;

import net.minecraft.class_327;

/** A suite screen that paints its own sheet (panel) behind its widgets. */
public interface SuiteSheet {

    void paintSheet(Object gfx, int width, int height, class_327 font);
}
