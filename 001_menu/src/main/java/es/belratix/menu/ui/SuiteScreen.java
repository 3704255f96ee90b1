package es.belratix.menu.ui;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.FeatureRegistry;
import es.belratix.menu.Lang;
import es.belratix.menu.agent.AgentLabeled;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;

/**
 * Unified suite panel: a live-searchable list of every extension feature, filterable by
 * category, with one toggle button per feature that flips it directly. Configuration-heavy
 * features expose a gear button which opens their dedicated screen from the same panel.
 */
public class SuiteScreen extends GuiScreen implements AgentLabeled {
    private static final String CATEGORY_ALL = "all";

    private static final int ID_MASTER = 1;
    private static final int ID_PREV = 2;
    private static final int ID_NEXT = 3;
    private static final int ID_MOVE = 4;
    private static final int ID_RESET = 5;
    private static final int ID_SUPPORT = 6;
    private static final int ID_DONE = 7;
    /** Category buttons start here (+index). */
    private static final int ID_CATEGORY = 100;
    /** Per-row feature toggle buttons start here (+row). */
    private static final int ID_TOGGLE = 200;
    /** Per-row configuration (gear) buttons start here (+row). */
    private static final int ID_CONFIG = 300;
    /** Bundled gear sprite used by the per-row configuration buttons. */
    private static final ResourceLocation GEAR =
            new ResourceLocation("espectralmenu", "textures/gui/gear.png");
    private static final int GEAR_SIZE = 12;

    private final GuiScreen parent;
    private String search = "";
    private String category = CATEGORY_ALL;
    private int page;
    private int pageSize = 5;
    private int lastPages = 1;
    private int rowsTop;

    // Inner column metrics inside the panel.
    private int innerX;
    private int innerW;

    private GuiTextField searchBox;
    private SuiteButton master;
    private SuiteButton prev;
    private SuiteButton next;

    private final List<String> categories = new ArrayList<>();
    private final List<SuiteButton> categoryButtons = new ArrayList<>();
    private final List<SuiteButton> toggles = new ArrayList<>();
    /** Per-row configuration buttons, parallel to {@link #toggles}. */
    private final List<SuiteButton> configs = new ArrayList<>();
    /** Features backing the current page's rows, parallel to {@link #toggles}. */
    private final List<FeatureRegistry.Feature> slots = new ArrayList<>();
    /** Features matching the current search and category. */
    private List<FeatureRegistry.Feature> filtered = new ArrayList<>();

    public SuiteScreen(GuiScreen parent) {
        this.parent = parent;
    }

    public GuiScreen parentScreen() {
        return this.parent;
    }

    @Override
    public void func_73866_w_() {
        ClientConfig.getInstance().load();
        Keyboard.enableRepeatEvents(true);
        // Re-init rebuilds every button, so all lists are emptied first to avoid duplicates.
        this.field_146292_n.clear();
        this.categories.clear();
        this.categoryButtons.clear();
        this.toggles.clear();
        this.configs.clear();

        this.innerX = SuiteTheme.panelX(this.field_146294_l) + 8;
        this.innerW = SuiteTheme.panelWidth(this.field_146294_l) - 16;
        int y = 12;

        // Master toggle in the header bar: one switch that suppresses every feature below.
        this.master = new SuiteButton(ID_MASTER, this.innerX + this.innerW - 118, y, 118, 16, "");
        this.field_146292_n.add(this.master);
        y += 18;

        // Live search box, focused on open and keeping its text across re-inits.
        String previous = this.searchBox != null ? this.searchBox.func_146179_b() : this.search;
        this.searchBox = new GuiTextField(0, this.field_146289_q, this.innerX + 1, y + 1,
                this.innerW - 2, 16);
        this.searchBox.func_146203_f(64);
        this.searchBox.func_146185_a(false);
        this.searchBox.func_146180_a(previous);
        this.searchBox.func_146195_b(true);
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
            String caption = CATEGORY_ALL.equals(id)
                    ? Lang.tr("espectral.suite.category.all") : Lang.tr(FeatureRegistry.categoryKey(id));
            SuiteButton cat = new SuiteButton(ID_CATEGORY + i, this.innerX + i * (catW + 4),
                    y, catW, 14, caption);
            this.categoryButtons.add(cat);
            this.field_146292_n.add(cat);
        }
        y += 17;

        this.rowsTop = y;
        int footerY = SuiteTheme.footerY(this.field_146295_m);
        // Rows end above a 4 px gap, the 20 px pager and a 2 px margin.
        int rowsBottom = footerY - 4 - 20 - 2;
        // Each row is 22 px: a 20 px button plus a 2 px gap. There is always at least one row. For
        // example, rowsTop 47 and rowsBottom 174 give 5 rows.
        this.pageSize = Math.max(1, (rowsBottom - this.rowsTop) / 22);
        for (int i = 0; i < this.pageSize; i++) {
            int rowY = this.rowsTop + i * 22;
            // Config button sits just left of the toggle, with a small gap.
            SuiteButton gear = new SuiteButton(ID_CONFIG + i,
                    this.innerX + this.innerW - 86 - 20 - 4, rowY, 20, 20, "");
            gear.tooltip = Lang.tr("espectral.suite.config");
            this.configs.add(gear);
            this.field_146292_n.add(gear);
            // The right slice of the row is the toggle button.
            SuiteButton toggle = new SuiteButton(ID_TOGGLE + i,
                    this.innerX + this.innerW - 86, rowY, 86, 20, "");
            this.toggles.add(toggle);
            this.field_146292_n.add(toggle);
        }

        // Pager sits just above the footer actions.
        int pagerY = footerY - 4 - 20;
        this.prev = new SuiteButton(ID_PREV, this.innerX, pagerY, 64, 20,
                Lang.tr("espectral.suite.button.prev"));
        this.next = new SuiteButton(ID_NEXT, this.innerX + this.innerW - 64, pagerY, 64, 20,
                Lang.tr("espectral.suite.button.next"));
        this.field_146292_n.add(this.prev);
        this.field_146292_n.add(this.next);

        // Footer actions.
        int footerW = (this.innerW - 12) / 4;
        String[] keys = {"espectral.suite.button.move", "espectral.suite.button.reset",
                "espectral.suite.button.support", "espectral.suite.button.done"};
        int[] ids = {ID_MOVE, ID_RESET, ID_SUPPORT, ID_DONE};
        for (int i = 0; i < 4; i++) {
            this.field_146292_n.add(new SuiteButton(ids[i], this.innerX + i * (footerW + 4), footerY,
                    footerW, 20, Lang.tr(keys[i])));
        }
        refresh();
    }

    /** Re-derives the filtered list after a search or category change, then updates the row buttons. */
    private void refresh() {
        ClientConfig config = ClientConfig.getInstance();
        this.search = this.searchBox.func_146179_b();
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

        this.master.field_146126_j = Lang.tr(config.isSuiteEnabled()
                ? "espectral.suite.master.on" : "espectral.suite.master.off");
        // Every row's buttons always exist. Rows without a feature are hidden so they cannot be
        // clicked.
        for (int i = 0; i < this.pageSize; i++) {
            SuiteButton toggle = this.toggles.get(i);
            SuiteButton gear = this.configs.get(i);
            if (i < this.slots.size()) {
                FeatureRegistry.Feature f = this.slots.get(i);
                boolean on = config.isFeatureEnabledRaw(f.id);
                toggle.field_146125_m = true;
                toggle.field_146126_j = Lang.tr(on ? "espectral.suite.state.on" : "espectral.suite.state.off");
                toggle.tooltip = Lang.tr(FeatureRegistry.descriptionKey(f.id));
                gear.field_146125_m = hasGearButton(f.id);
            } else {
                toggle.field_146125_m = false;
                gear.field_146125_m = false;
            }
        }
        boolean paged = this.lastPages > 1;
        this.prev.field_146125_m = paged;
        this.next.field_146125_m = paged;

        for (int i = 0; i < this.categoryButtons.size(); i++) {
            boolean current = this.categories.get(i).equals(this.category);
            // The current category's button is disabled and marked selected.
            this.categoryButtons.get(i).field_146124_l = !current;
            this.categoryButtons.get(i).selected = current;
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
            String hay = fold(f.id + " " + Lang.tr(FeatureRegistry.nameKey(f.id))
                    + " " + Lang.tr(FeatureRegistry.descriptionKey(f.id)));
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
        return "macros".equals(featureId) || "mediaplayer".equals(featureId);
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        ClientConfig config = ClientConfig.getInstance();
        // Id ranges are bounded only from below, so they are tested from the highest base down:
        // gear 300+, then toggle 200+, then category 100+. Each range also assumes fewer than 100
        // entries.
        int id = button.field_146127_k;
        if (id == ID_MASTER) {
            config.setSuiteEnabled(!config.isSuiteEnabled());
        } else if (id == ID_PREV) {
            this.page = Math.max(0, this.page - 1);
        } else if (id == ID_NEXT) {
            this.page = Math.min(this.lastPages - 1, this.page + 1);
        } else if (id == ID_MOVE) {
            // Branches that switch screens return early and skip refresh.
            this.field_146297_k.func_147108_a(new HudEditScreen(this));
            return;
        } else if (id == ID_RESET) {
            this.field_146297_k.func_147108_a(SuiteConfirmScreen.reset(this));
            return;
        } else if (id == ID_SUPPORT) {
            this.field_146297_k.func_147108_a(SuiteConfirmScreen.support(this));
            return;
        } else if (id == ID_DONE) {
            close();
            return;
        } else if (id >= ID_CONFIG && id - ID_CONFIG < this.slots.size()) {
            // Open the dedicated screen of the feature in this row.
            String featureId = this.slots.get(id - ID_CONFIG).id;
            if ("macros".equals(featureId)) {
                this.field_146297_k.func_147108_a(new SuiteMacrosScreen(this));
            } else if ("mediaplayer".equals(featureId)) {
                this.field_146297_k.func_147108_a(new SuiteMediaScreen(this));
            }
            return;
        } else if (id >= ID_TOGGLE && id - ID_TOGGLE < this.slots.size()) {
            // Flip the feature in this row directly.
            String featureId = this.slots.get(id - ID_TOGGLE).id;
            // Flips the feature's own flag. The master switch is separate and does not change it.
            config.setFeatureEnabled(featureId, !config.isFeatureEnabledRaw(featureId));
        } else if (id >= ID_CATEGORY && id - ID_CATEGORY < this.categories.size()) {
            this.category = this.categories.get(id - ID_CATEGORY);
            this.page = 0;
        }
        refresh();
    }

    private void close() {
        // Changes reach storage only here, when the screen is left with Done or Escape.
        ClientConfig.getInstance().save();
        this.field_146297_k.func_147108_a(this.parent);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            close();
            return;
        }
        String before = this.searchBox.func_146179_b();
        this.searchBox.func_146201_a(typedChar, keyCode);
        // Only an actual text change resets paging. Cursor keys and no-op keys leave the page as
        // is.
        if (!before.equals(this.searchBox.func_146179_b())) {
            this.page = 0;
            refresh();
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        super.func_73864_a(mouseX, mouseY, mouseButton);
        this.searchBox.func_146192_a(mouseX, mouseY, mouseButton);
    }

    @Override
    public void func_73876_c() {
        this.searchBox.func_146178_a();
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // With no world behind the screen, a backdrop is painted first so the translucent panel
        // has something under it.
        if (this.field_146297_k.field_71441_e == null) {
            MenuSkin.paintBackdrop(this.field_146294_l, this.field_146295_m);
        }
        SuitePainter.paintPanel(this.field_146294_l, this.field_146295_m);

        ClientConfig config = ClientConfig.getInstance();
        int headerY = 16;
        String title = Lang.tr("espectral.suite.title");
        Gfx.textGradient(title, this.innerX, headerY, SuiteTheme.accentGradientLeft(),
                SuiteTheme.accentGradientRight(), true);
        int titleW = this.field_146289_q.func_78256_a(title);
        Gfx.text(" \u00b7 " + this.filtered.size() + "/" + FeatureRegistry.available(null).size(),
                this.innerX + titleW, headerY, 0xFF9AA0A8, false);

        // Custom search box frame; the field itself draws no background.
        int sy = 30;
        Gfx.fill(this.innerX, sy, this.innerX + this.innerW, sy + 18, 0xA0000000);
        Gfx.outline(this.innerX, sy, this.innerW, 18, this.searchBox.func_146206_l()
                ? SuiteTheme.panelEdge() : SuiteTheme.accentHairline());
        // The field is moved every frame so its text sits inside the custom frame drawn above.
        this.searchBox.field_146210_g = sy + 5;
        this.searchBox.field_146209_f = this.innerX + 4;
        this.searchBox.func_146194_f();
        if (this.searchBox.func_146179_b().isEmpty()) {
            Gfx.text(Lang.tr("espectral.suite.search.hint"), this.innerX + 8,
                    this.searchBox.field_146210_g, 0xFF9AA0A8, false);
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
            boolean hot = mouseX >= this.innerX && mouseX < this.innerX + this.innerW
                    && mouseY >= rowY && mouseY < rowY + 20;
            Gfx.fill(this.innerX, rowY, this.innerX + labelW, rowY + 20,
                    hot ? 0x9C20242C : 0x8C181B21);
            boolean on = config.isFeatureEnabledRaw(f.id);
            String label = Lang.tr(FeatureRegistry.nameKey(f.id)) + " "
                    + (on ? EnumChatFormatting.GREEN : EnumChatFormatting.GRAY)
                    + Lang.tr(on ? "espectral.suite.state.on" : "espectral.suite.state.off")
                    + (masterOn ? "" : " " + EnumChatFormatting.GRAY + Lang.tr("espectral.suite.state.suppressed"));
            // Trimmed to leave padding on both sides, so long names never run under the buttons.
            Gfx.text(this.field_146289_q.func_78269_a(label, labelW - 8), this.innerX + 5, rowY + 6, 0xFFE8E6E1, false);
        }
        if (this.filtered.isEmpty()) {
            Gfx.text(Lang.tr("espectral.suite.empty"), this.innerX + 5, this.rowsTop + 6,
                    0xFF9AA0A8, false);
        }
        if (this.lastPages > 1) {
            Gfx.textCentered(Lang.tr("espectral.suite.page", this.page + 1, this.lastPages),
                    this.innerX + this.innerW / 2, this.prev.field_146129_i + 6, 0xFF9AA0A8, false);
        }

        // Buttons are drawn after the row strips so they sit on top.
        super.func_73863_a(mouseX, mouseY, partialTicks);

        // Gear sprites are drawn over the visible configuration buttons.
        for (SuiteButton gear : this.configs) {
            if (!gear.field_146125_m) {
                continue;
            }
            boolean hot = mouseX >= gear.field_146128_h && mouseX < gear.field_146128_h + gear.field_146120_f
                    && mouseY >= gear.field_146129_i && mouseY < gear.field_146129_i + gear.field_146121_g;
            // Centres the sprite on the button. A 20 px button with a 12 px sprite gives a 4 px
            // offset.
            float gx = gear.field_146128_h + (gear.field_146120_f - GEAR_SIZE) / 2.0F;
            float gy = gear.field_146129_i + (gear.field_146121_g - GEAR_SIZE) / 2.0F;
            Gfx.sprite(GEAR, gx, gy, GEAR_SIZE, GEAR_SIZE, hot ? SuiteTheme.accentBright() : 0xFF9AA0A8);
        }
        // Tooltips are drawn last so nothing covers them.
        SuiteButton.drawTooltips(this.field_146292_n, mouseX, mouseY, this.field_146294_l, this.field_146295_m);
    }

    @Override
    public boolean func_73868_f() {
        return true;
    }

    @Override
    public String agentLabel(GuiButton button) {
        int toggle = button.field_146127_k - ID_TOGGLE;
        // The upper bound keeps gear ids (300+) from being read as toggle rows.
        if (toggle >= 0 && toggle < this.slots.size() && button.field_146127_k < ID_CONFIG) {
            return Lang.tr(FeatureRegistry.nameKey(this.slots.get(toggle).id)) + ": " + button.field_146126_j;
        }
        int gear = button.field_146127_k - ID_CONFIG;
        if (gear >= 0 && gear < this.slots.size()) {
            return Lang.tr("espectral.suite.config") + " "
                    + Lang.tr(FeatureRegistry.nameKey(this.slots.get(gear).id));
        }
        // Buttons outside the feature rows have no row-specific label.
        return null;
    }
}
