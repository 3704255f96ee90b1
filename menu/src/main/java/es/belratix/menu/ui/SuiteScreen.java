package es.belratix.menu.ui;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.Compat;
import es.belratix.menu.FeatureRegistry;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Unified suite panel: a live-searchable list of every extension feature, filterable by
 * category, with one toggle button per feature that flips it directly. Configuration-heavy
 * features expose a gear button which opens their dedicated screen from the same panel.
 */
public class SuiteScreen extends BaseSuiteScreen {
    private static final String CATEGORY_ALL = "all";

    private final class_437 parent;
    private String search = "";
    private String category = CATEGORY_ALL;
    private int page;
    private int pageSize = 5;
    private int lastPages = 1;
    private int rowsTop;
    /** The pointer of the frame being painted, for the row hover strips. */
    private int mouseX;
    private int mouseY;

    // Inner column metrics inside the panel.
    private int innerX;
    private int innerW;

    private class_342 searchBox;
    private class_4185 master;
    private class_4185 prev;
    private class_4185 next;

    private final List<String> categories = new ArrayList<>();
    private final List<class_4185> categoryButtons = new ArrayList<>();
    private final List<class_4185> toggles = new ArrayList<>();
    /** Per-row configuration buttons, parallel to {@link #toggles}. */
    private final List<class_4185> configs = new ArrayList<>();
    /** Features backing the current page's rows, parallel to {@link #toggles}. */
    private final List<FeatureRegistry.Feature> slots = new ArrayList<>();
    /** Features matching the current search and category. */
    private List<FeatureRegistry.Feature> filtered = new ArrayList<>();

    public SuiteScreen(class_437 parent) {
        super(Compat.translatable("espectral.suite.title"));
        this.parent = parent;
    }

    /** The per-row configuration buttons, which {@link SuiteGear} paints a gear on. */
    public List<class_4185> gearButtons() {
        return this.configs;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        ClientConfig.getInstance().load();
        // Re-init rebuilds every button, so all lists are emptied first to avoid duplicates.
        clearSuiteWidgets();
        this.categories.clear();
        this.categoryButtons.clear();
        this.toggles.clear();
        this.configs.clear();

        this.innerX = SuiteTheme.panelX(this.field_22789) + 8;
        this.innerW = SuiteTheme.panelWidth(this.field_22789) - 16;
        int y = 12;

        // Master toggle in the header bar: one switch that suppresses every feature below.
        this.master = addSuiteWidget(Compat.button(this.innerX + this.innerW - 118, y, 118, 16, Compat.empty(), b -> {
            ClientConfig config = ClientConfig.getInstance();
            config.setSuiteEnabled(!config.isSuiteEnabled());
            refresh();
        }));
        y += 18;

        // Live search box, focused on open and keeping its text across re-inits.
        String previous = this.searchBox != null ? this.searchBox.method_1882() : this.search;
        this.searchBox = Compat.editBox(this.field_22793, this.innerX + 1, y + 1,
                this.innerW - 2, 16, Compat.translatable("espectral.suite.search.hint"));
        this.searchBox.method_1880(64);
        this.searchBox.method_1852(previous);
        // Only an actual text change resets paging.
        this.searchBox.method_1863(value -> {
            if (!value.equals(this.search)) {
                this.page = 0;
                refresh();
            }
        });
        addSuiteWidget(this.searchBox);
        method_25395(this.searchBox);
        y += 20;

        // Category bar: "All" plus every available category.
        this.categories.add(CATEGORY_ALL);
        this.categories.addAll(FeatureRegistry.availableCategories());
        // Splits the inner width evenly across categories, leaving 4 px gaps. For example, innerW
        // 300 with 5 categories gives (300 - 16) / 5 = 56. The remainder pixels stay unused on the
        // right.
        int catW = (this.innerW - 4 * (this.categories.size() - 1)) / this.categories.size();
        for (int i = 0; i < this.categories.size(); i++) {
            String id = this.categories.get(i);
            class_2561 caption = Compat.translatable(CATEGORY_ALL.equals(id)
                    ? "espectral.suite.category.all" : FeatureRegistry.categoryKey(id));
            class_4185 cat = Compat.button(this.innerX + i * (catW + 4), y, catW, 14, caption, b -> {
                this.category = id;
                this.page = 0;
                refresh();
            });
            this.categoryButtons.add(cat);
            addSuiteWidget(cat);
        }
        y += 17;

        this.rowsTop = y;
        int footerY = SuiteTheme.footerY(this.field_22790);
        // Rows end above a 4 px gap, the 20 px pager and a 2 px margin.
        int rowsBottom = footerY - 4 - 20 - 2;
        // Each row is 22 px: a 20 px button plus a 2 px gap. There is always at least one row. For
        // example, rowsTop 47 and rowsBottom 174 give 5 rows.
        this.pageSize = Math.max(1, (rowsBottom - this.rowsTop) / 22);
        for (int i = 0; i < this.pageSize; i++) {
            int rowY = this.rowsTop + i * 22;
            final int row = i;
            // Config button sits just left of the toggle, with a small gap.
            class_4185 gear = Compat.button(this.innerX + this.innerW - 86 - 20 - 4, rowY, 20, 20,
                    Compat.empty(), b -> openConfig(row));
            setTooltip(gear, Compat.translatable("espectral.suite.config"));
            this.configs.add(gear);
            addSuiteWidget(gear);
            // The right slice of the row is the toggle button.
            class_4185 toggle = Compat.button(this.innerX + this.innerW - 86, rowY, 86, 20,
                    Compat.empty(), b -> flip(row));
            this.toggles.add(toggle);
            addSuiteWidget(toggle);
        }

        // Pager sits just above the footer actions.
        int pagerY = footerY - 4 - 20;
        this.prev = addSuiteWidget(Compat.button(this.innerX, pagerY, 64, 20,
                Compat.translatable("espectral.suite.button.prev"), b -> {
                    this.page = Math.max(0, this.page - 1);
                    refresh();
                }));
        this.next = addSuiteWidget(Compat.button(this.innerX + this.innerW - 64, pagerY, 64, 20,
                Compat.translatable("espectral.suite.button.next"), b -> {
                    this.page = Math.min(this.lastPages - 1, this.page + 1);
                    refresh();
                }));

        // Footer actions.
        int footerW = (this.innerW - 12) / 4;
        String[] keys = {"espectral.suite.button.move", "espectral.suite.button.reset",
                "espectral.suite.button.support", "espectral.suite.button.done"};
        class_310 client = class_310.method_1551();
        class_4185.class_4241[] actions = {
                b -> Compat.open(client, new HudEditScreen(this)),
                b -> Compat.open(client, SuiteConfirmScreen.reset(this)),
                b -> Compat.open(client, SuiteConfirmScreen.support(this)),
                b -> method_25419()};
        for (int i = 0; i < 4; i++) {
            addSuiteWidget(Compat.button(this.innerX + i * (footerW + 4), footerY,
                    footerW, 20, Compat.translatable(keys[i]), actions[i]));
        }
        refresh();
    }

    /** Re-derives the filtered list after a search or category change, then updates the row buttons. */
    private void refresh() {
        ClientConfig config = ClientConfig.getInstance();
        this.search = this.searchBox.method_1882();
        this.filtered = filtered();
        // Ceiling division. For example, 11 features at 5 per page give 3 pages. An empty list
        // still counts as one page.
        this.lastPages = Math.max(1, (this.filtered.size() + this.pageSize - 1) / this.pageSize);
        // Clamps the page after the filter shrinks or pageSize changes on re-init.
        this.page = Math.min(Math.max(0, this.page), this.lastPages - 1);

        this.slots.clear();
        for (int i = this.page * this.pageSize;
                i < this.filtered.size() && this.slots.size() < this.pageSize; i++) {
            this.slots.add(this.filtered.get(i));
        }

        Compat.setButtonLabel(this.master, Compat.translatable(config.isSuiteEnabled()
                ? "espectral.suite.master.on" : "espectral.suite.master.off"));
        // Every row's buttons always exist. Rows without a feature are hidden so they cannot be
        // clicked.
        for (int i = 0; i < this.pageSize; i++) {
            class_4185 toggle = this.toggles.get(i);
            class_4185 gear = this.configs.get(i);
            if (i < this.slots.size()) {
                FeatureRegistry.Feature f = this.slots.get(i);
                boolean on = config.isFeatureEnabledRaw(f.id);
                toggle.field_22764 = true;
                Compat.setButtonLabel(toggle, Compat.translatable(on ? "espectral.suite.state.on" : "espectral.suite.state.off"));
                setTooltip(toggle, Compat.translatable(FeatureRegistry.descriptionKey(f.id)));
                gear.field_22764 = hasGearButton(f.id);
            } else {
                toggle.field_22764 = false;
                gear.field_22764 = false;
            }
        }
        boolean paged = this.lastPages > 1;
        this.prev.field_22764 = paged;
        this.next.field_22764 = paged;

        for (int i = 0; i < this.categoryButtons.size(); i++) {
            boolean current = this.categories.get(i).equals(this.category);
            // The current category's button is disabled, which marks it selected.
            this.categoryButtons.get(i).field_22763 = !current;
        }
    }

    /** Features matching the category and search, matched on id, localized name and description. */
    private List<FeatureRegistry.Feature> filtered() {
        // A null category asks for features from every category.
        List<FeatureRegistry.Feature> base = FeatureRegistry.available(
                CATEGORY_ALL.equals(this.category) ? null : this.category);
        String needle = fold(this.search);
        if (needle.isEmpty()) {
            // An empty search returns the category list unchanged.
            return base;
        }
        List<FeatureRegistry.Feature> out = new ArrayList<>();
        for (FeatureRegistry.Feature f : base) {
            // Accent-insensitive on both sides so "musica" finds "Música".
            String hay = fold(f.id + " " + tr(FeatureRegistry.nameKey(f.id))
                    + " " + tr(FeatureRegistry.descriptionKey(f.id)));
            if (hay.contains(needle)) {
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Lowercase, accent-stripped form used by every search comparison: typing "musica" finds
     * "Música".
     */
    static String fold(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
        // NFD splits accented letters into a base letter plus combining marks, and removing \p{M}
        // leaves only the base letters.
        return Normalizer.normalize(lower, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }

    /** Features whose configuration has its own dedicated screen. */
    private static boolean hasGearButton(String featureId) {
        // Must match the features handled in the gear branch of the click handler. Otherwise a
        // visible gear opens nothing.
        return "macros".equals(featureId) || "mediaplayer".equals(featureId)
                || "cosmetics".equals(featureId);
    }

    private static String tr(String key) {
        return Compat.translatable(key).getString();
    }

    /** Opens the dedicated screen of the feature in this row. */
    private void openConfig(int row) {
        if (row >= this.slots.size()) {
            return;
        }
        String featureId = this.slots.get(row).id;
        class_310 client = class_310.method_1551();
        if ("macros".equals(featureId)) {
            Compat.open(client, new SuiteMacrosScreen(this));
        } else if ("mediaplayer".equals(featureId)) {
            Compat.open(client, new SuiteMediaScreen(this));
        } else if ("cosmetics".equals(featureId)) {
            Compat.open(client, new SuiteCosmeticsScreen(this));
        }
    }

    /** Flips the feature in this row directly. */
    private void flip(int row) {
        if (row >= this.slots.size()) {
            return;
        }
        ClientConfig config = ClientConfig.getInstance();
        String featureId = this.slots.get(row).id;
        // Flips the feature's own flag. The master switch is separate and does not change it.
        config.setFeatureEnabled(featureId, !config.isFeatureEnabledRaw(featureId));
        refresh();
    }

    /** Done and Escape: saves the settings and returns to the parent. */
    @Override
    public void method_25419() {
        ClientConfig.getInstance().save();
        Compat.open(class_310.method_1551(), this.parent);
    }

    @Override
    protected void paintBeforeWidgets(Object gfx, int mouseX, int mouseY, float delta) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    /** The panel's contents beneath the widgets: header, search frame and feature rows (see {@link SuitePainter#paintSuite}). */
    void paintPanel(Object gfx, class_327 font) {
        ClientConfig config = ClientConfig.getInstance();
        int headerY = 16;
        class_2561 title = Compat.translatable("espectral.suite.title");
        int titleW = font.method_27525(title);
        Compat.uiTextCenteredGradient(gfx, font, title, this.innerX + titleW / 2, headerY,
                SuiteTheme.accentGradientLeft(), SuiteTheme.accentGradientRight(), true);
        Compat.uiText(gfx, font, Compat.literal(" \u00b7 " + this.filtered.size() + "/" + FeatureRegistry.all().size()),
                this.innerX + titleW, headerY, 0xFF9AA0A8, false);

        // Search box frame around the field.
        int sy = 30;
        Compat.uiFill(gfx, this.innerX, sy, this.innerX + this.innerW, sy + 18, 0xA0000000);
        Compat.uiOutline(gfx, this.innerX, sy, this.innerW, 18, this.searchBox.method_25370()
                ? SuiteTheme.panelEdge() : SuiteTheme.accentHairline());
        if (this.searchBox.method_1882().isEmpty()) {
            Compat.uiText(gfx, font, Compat.translatable("espectral.suite.search.hint"), this.innerX + 8,
                    sy + 5, 0xFF9AA0A8, false);
        }

        // Feature rows: name and state. The toggle button lives on the right (see refresh);
        // the label strip ends before the gear button.
        boolean masterOn = config.isSuiteEnabled();
        // The label strip leaves room for the 86 px toggle, the 20 px gear and an 8 px gap. For
        // example, innerW 300 gives 186.
        int labelW = this.innerW - 86 - 20 - 8;
        for (int i = 0; i < this.slots.size(); i++) {
            FeatureRegistry.Feature f = this.slots.get(i);
            int rowY = this.rowsTop + i * 22;
            // Hover spans the full row width, even though the shaded strip ends at labelW.
            boolean hot = this.mouseX >= this.innerX && this.mouseX < this.innerX + this.innerW
                    && this.mouseY >= rowY && this.mouseY < rowY + 20;
            Compat.uiFill(gfx, this.innerX, rowY, this.innerX + labelW, rowY + 20,
                    hot ? 0x9C20242C : 0x8C181B21);
            boolean on = config.isFeatureEnabledRaw(f.id);
            String state = " " + tr(on ? "espectral.suite.state.on" : "espectral.suite.state.off");
            String suppressed = masterOn ? "" : " " + tr("espectral.suite.state.suppressed");
            // The name is trimmed to leave padding on both sides, so long names never run under the buttons.
            String name = Compat.substrByWidth(font, tr(FeatureRegistry.nameKey(f.id)),
                    Math.max(0, labelW - 8 - font.method_1727(state + suppressed)));
            class_2561 label = Compat.append(Compat.literal(name),
                    Compat.styled(Compat.literal(state), on ? class_124.field_1060 : class_124.field_1080));
            label = Compat.append(label, Compat.styled(Compat.literal(suppressed), class_124.field_1080));
            Compat.uiText(gfx, font, label, this.innerX + 5, rowY + 6, 0xFFE8E6E1, false);
        }
        if (this.filtered.isEmpty()) {
            Compat.uiText(gfx, font, Compat.translatable("espectral.suite.empty"), this.innerX + 5, this.rowsTop + 6,
                    0xFF9AA0A8, false);
        }
        if (this.lastPages > 1) {
            Compat.uiTextCentered(gfx, font, Compat.translatable("espectral.suite.page", this.page + 1, this.lastPages),
                    this.innerX + this.innerW / 2, this.prev.field_22761 + 6, 0xFF9AA0A8, false);
        }
    }

    /** Gear sprites over the visible configuration buttons, then the labels and tooltips. */
    @Override
    protected void paintAfterWidgets(Object gfx, int mouseX, int mouseY, float delta) {
        SuiteGear.paintFor(gfx, this);
        super.paintAfterWidgets(gfx, mouseX, mouseY, delta);
    }
}
