/*
 * Shows a confirmation card whose title, message and button text come from translation keys.
 * Layout happens in method_25426, and the painter reads the wrapped lines and card size back
 * through the accessors. The static factories build ready-made cards: support, whose action does
 * nothing, and reset. Confirm runs the action first and only then checks which screen is open, so
 * an action can replace the screen.
 */
package es.belratix.menu.ui;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.Compat;
import es.belratix.menu.FeatureRegistry;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * A small centred card with a title, a wrapped message and Confirm / Cancel. Confirm runs the
 * action and then returns to the parent, unless the action opened a screen of its own; Cancel and
 * Escape return to the parent. {@link SuitePainter#paintConfirm} paints the card.
 */
public class SuiteConfirmScreen extends BaseSuiteScreen {

    private final class_437 parent;
    private final String titleKey;
    private final String messageKey;
    private final String confirmKey;
    private final Runnable onConfirm;
    private final Object[] messageArgs;
    /**
     * Stays empty until method_25426 runs; lines, cardW and cardH are recomputed on every call of
     * it.
     */
    private List<String> lines = List.of();
    private int cardW;
    private int cardH;

    public SuiteConfirmScreen(class_437 parent, String titleKey, String messageKey, String confirmKey,
            Runnable onConfirm, Object... messageArgs) {
        super(Compat.translatable(titleKey));
        this.parent = parent;
        this.titleKey = titleKey;
        this.messageKey = messageKey;
        this.confirmKey = confirmKey;
        this.onConfirm = onConfirm;
        this.messageArgs = messageArgs;
    }

    /** The support card: how supporting Espectral works. */
    public static class_437 support(class_437 parent) {
        return new SuiteConfirmScreen(parent, "espectral.support.title", "espectral.support.message",
                "espectral.support.confirm", () -> { });
    }

    /** The reset card: every feature switched off and the master switch on. */
    public static class_437 reset(class_437 parent) {
        return new SuiteConfirmScreen(parent, "espectral.reset.title", "espectral.reset.message",
                "espectral.reset.confirm", () -> {
                    ClientConfig config = ClientConfig.getInstance();
                    for (FeatureRegistry.Feature f : FeatureRegistry.all()) config.setFeatureEnabled(f.id, false);
                    config.setSuiteEnabled(true);
                });
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Clearing first keeps a repeated layout from stacking duplicate buttons.
        clearSuiteWidgets();
        // Uses the width minus 10 pixels each side, capped at 260: a 200-wide screen gives 180,
        // and anything 280 or wider gives 260.
        cardW = Math.min(field_22789 - 20, 260);
        lines = SuitePainter.wrap(Compat.translatable(messageKey, messageArgs).getString(), field_22793, cardW - 24);
        // Title and gap (34), the lines, then the button row with a margin above and below.
        cardH = 34 + lines.size() * 10 + 8 + 20 + 10;
        int cx = (field_22789 - cardW) / 2;
        // Puts the button row 30 pixels above the card's bottom edge, leaving 10 pixels under the
        // 20-pixel buttons.
        int by = (field_22790 - cardH) / 2 + cardH - 30;
        // Each button gets half of what is left after two 10-pixel outer margins and a 4-pixel
        // gap: a 260 card gives 118, so Confirm ends at cx + 128 and Cancel starts at cx + 132.
        int bw = (cardW - 24) / 2;
        addSuiteWidget(Compat.button(cx + 10, by, bw, 20, Compat.translatable(confirmKey), b -> confirm()));
        addSuiteWidget(Compat.button(cx + cardW - 10 - bw, by, bw, 20,
                Compat.translatable("espectral.confirm.cancel"), b -> method_25419()));
    }

    private void confirm() {
        class_310 client = class_310.method_1551();
        onConfirm.run();
        // An action that opened another screen (the macro list after a delete) keeps it.
        if (Compat.getScreen(client) == this) Compat.open(client, parent);
    }

    @Override
    public void method_25419() {
        // The Cancel button calls this too, so both ways out reopen parent without running the
        // action.
        Compat.open(class_310.method_1551(), parent);
    }

    public String titleText() {
        return Compat.translatable(titleKey).getString();
    }

    public List<String> lines() {
        return lines;
    }

    public int cardWidth() {
        return cardW;
    }

    public int cardHeight() {
        return cardH;
    }
}
