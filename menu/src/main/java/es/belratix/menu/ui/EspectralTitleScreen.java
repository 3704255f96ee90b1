package es.belratix.menu.ui;

import es.belratix.menu.Compat;
import es.belratix.menu.TitleMenu;
import es.belratix.menu.agent.AgentScreenExtras;
import es.belratix.menu.agent.AgentWidget;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Title screen that hands layout, painting and input to a {@link TitleMenu}. The
 * {@link #agentWidgets()} provider exposes the menu's widgets to the agent.
 */
public class EspectralTitleScreen extends BaseSuiteScreen implements AgentScreenExtras {

    /**
     * Created once with the screen, so the same menu is reused across re-inits.
     */
    private final TitleMenu menu = new TitleMenu(class_310.method_1551(), this);

    public EspectralTitleScreen() {
        super(Compat.translatable("espectral.menu.title"));
    }

    @Override
    protected void method_25426() {
        // Runs on every init and resize, passing the menu the current size.
        super.method_25426();
        menu.init(this.field_22789, this.field_22790);
    }

    @Override
    public void method_25420(class_332 gfx, int mouseX, int mouseY, float delta) {
        // Replaces the screen's background, so no backdrop, blur or dim; the menu paints everything
        // (its own art included) beneath the widgets.
        menu.render(gfx, this.field_22793, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The menu gets first claim on clicks and keys; only unhandled ones reach the screen.
        if (menu.mouseClicked(mx, my, button)) return true;
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (menu.keyPressed(keyCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public List<AgentWidget> agentWidgets() {
        return menu.agentWidgets();
    }
}
