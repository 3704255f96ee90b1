package es.belratix.menu;

import es.belratix.menu.cosmetics.Cosmetics;
import es.belratix.menu.ui.SuiteConfirmScreen;
import es.belratix.menu.ui.SuiteScreen;
import es.belratix.menu.ui.SuiteTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Builds the suite and support buttons for a screen. */
public final class EspectralMenu {

    private EspectralMenu() {
    }

    /** Returns the buttons to add, each with its press action already set. */
    public static List<class_4185> buttons(class_437 screen) {
        // Captured once and reused by both press actions.
        var client = class_310.method_1551();

        // Two compact buttons side-by-side at the action row.
        int x = SuiteTheme.actionRowX(screen.field_22789);
        // Fixed 6 from the top, so only x follows the screen width. Support sits 4 units right of
        // the 120-wide first button, at x + 124, making the row 224 wide.
        int y = 6;
        var out = new ArrayList<class_4185>(2);
        // Each press hands the current screen to the screen it opens.
        out.add(Compat.button(x, y, 120, 20, Cosmetics.suiteLabel("espectral.title.client"), b -> Compat.open(client, new SuiteScreen(screen))));
        // Support button with an accent label; opens a confirmation screen first.
        out.add(Compat.button(x + 120 + 4, y, 100, 20,
                Compat.styled(Compat.translatable("espectral.title.support"), SuiteTheme.accentFormat()),
                b -> Compat.open(client,
                        SuiteConfirmScreen.support(screen))));
        return out;
    }
}
