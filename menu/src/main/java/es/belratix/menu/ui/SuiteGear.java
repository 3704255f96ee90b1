/*
 * Draws a 12-pixel gear sprite centred on each gear button of a SuiteScreen, after moving to the
 * next UI layer through Compat. paintFor takes any screen object and passes it on only when it is
 * a SuiteScreen.
 */
package es.belratix.menu.ui;

import es.belratix.menu.Compat;

import net.minecraft.class_2960;
import net.minecraft.class_4185;

public final class SuiteGear {
    private static final class_2960 GEAR = Compat.id("espectral-menu", "gear");
    private static final int SIZE = 12;

    private SuiteGear() {
    }

    public static void paintGearOverlays(Object gfx, SuiteScreen screen) {
        if (screen == null) return;
        Compat.uiNextLayer(gfx);
        for (int i = 0; i < screen.gearButtons().size(); i++) {
            class_4185 button = screen.gearButtons().get(i);
            // Null entries and buttons whose field_22764 is false get no sprite.
            if (button == null || !button.field_22764) continue;
            // Integer centring: a 20-wide button at x 100 puts the gear at 100 + (20 - 12) / 2 =
            // 104.
            int gearX = button.field_22760 + (button.method_25368() - SIZE) / 2;
            int gearY = button.field_22761 + (Compat.widgetHeight(button) - SIZE) / 2;
            int color = button.field_22763 ? 0xFFFFFFFF : 0xFF6B7078;
            if (button.method_25367() || button.method_25370()) {
                color = SuiteTheme.accentBright();
            }
            Compat.uiSprite(gfx, GEAR, gearX, gearY, SIZE, SIZE, color);
        }
    }

    public static void paintFor(Object gfx, Object screen) {
        if (!(screen instanceof SuiteScreen)) return;
        paintGearOverlays(gfx, (SuiteScreen) screen);
    }
}
