package es.belratix.menu.ui;

import es.belratix.menu.Compat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;

/**
 * Abstract base {@link class_437} for all Espectral suite screens. It hosts the
 * suite widgets, labels and tooltips, and the shared {@link #rebuildSuiteWidgets()}
 * that clears everything before the subclass's {@code method_25426()} runs again,
 * so a rebuild never duplicates buttons.
 */
public abstract class BaseSuiteScreen extends class_437 {

    /** Themed labels registered by the suite screens. */
    protected final List<TextLabel> suiteLabels = new ArrayList<>();

    /**
     * Tooltips keyed by widget instance. They are painted after the widgets, for the
     * hovered visible widget.
     */
    protected final Map<class_339, class_2561> suiteTooltips = new HashMap<>();

    protected BaseSuiteScreen(class_2561 title) {
        super(title);
    }

    /**
     * Clear every widget, label and tooltip list.
     */
    protected void clearSuiteWidgets() {
        // Clears the screen's inherited widget lists too, so widgets added through method_25411 do
        // not survive a rebuild.
        field_22791.clear();
        field_22786.clear();
        suiteLabels.clear();
        suiteTooltips.clear();
    }

    /** Add a suiteWidget: registers via {@code method_25411} so it is both rendered AND
     *  input-dispatched. NEVER also call {@code addWidget} — double-add is the trap. */
    protected <T extends class_339> T addSuiteWidget(T widget) {
        return method_25411(widget);
    }

    /** Add a themed label, painted after the widgets. */
    protected TextLabel addLabel(int x, int y, int w, int h, class_2561 text, boolean center) {
        TextLabel l = new TextLabel(x, y, w, h, text, center);
        suiteLabels.add(l);
        return l;
    }

    /**
     * Register (or, with a null tip, clear) a suite tooltip for a specific widget.
     */
    protected void setTooltip(class_339 widget, class_2561 tip) {
        if (widget == null) return;
        // A null tip removes any existing entry.
        if (tip == null) suiteTooltips.remove(widget);
        else suiteTooltips.put(widget, tip);
    }

    /**
     * Clears widget + label lists and re-runs the subclass's {@code method_25426()}.
     */
    protected void rebuildSuiteWidgets() {
        clearSuiteWidgets();
        // Must run after the clear; otherwise each rebuild would stack a second copy of every
        // widget.
        method_25426(); // subclass re-adds its widgets
    }

    /**
     * Hook painted before the screen's background and widgets. Suite sheets get their backdrop and
     * sheet from the background itself (MenuBackdropMixin, ScreenBackgroundMixin), painted once.
     */
    protected void paintBeforeWidgets(Object gfx, int mouseX, int mouseY, float delta) {
    }

    /**
     * Hook painted after the widgets: labels, then the hovered widget's tooltip on top.
     */
    protected void paintAfterWidgets(Object gfx, int mouseX, int mouseY, float delta) {
        for (int i = 0; i < suiteLabels.size(); i++) suiteLabels.get(i).paint(gfx, this.field_22793);
        // Post-widget tooltip: the hovered widget's tooltip is painted on top so it
        // cannot be occluded by the widgets.
        for (Map.Entry<class_339, class_2561> e : suiteTooltips.entrySet()) {
            class_339 w = e.getKey();
            // Only a visible, hovered widget shows its tooltip.
            if (w.field_22764 && w.method_25367()) {
                Compat.uiTooltip(gfx, this.field_22793, e.getValue(), mouseX, mouseY);
                break; // only one widget can be hovered
            }
        }
    }

    /**
     * Paints the before-hook, then the vanilla screen with its widgets, then the after-hook.
     */
    @Override
    public void method_25394(class_332 poseStack, int mouseX, int mouseY, float delta) {
        // Order matters: labels and tooltips go on top of the vanilla widgets, and the sheet goes
        // beneath them.
        paintBeforeWidgets(poseStack, mouseX, mouseY, delta);
        super.method_25394(poseStack, mouseX, mouseY, delta);
        paintAfterWidgets(poseStack, mouseX, mouseY, delta);
    }
}
