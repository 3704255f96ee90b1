/*
 * Runs a two-mode cosmetics panel in which method_25426 builds the widgets for the current mode
 * and refresh then fills in their labels and enabled flags from ClientConfig and the cached
 * WardrobeBridge state. In LIST mode, clicking a slot row calls openSlot, which switches to EDIT
 * mode and rebuilds the widgets. From EDIT mode, backToList or method_25419 returns to LIST. Every
 * local toggle and server action calls refresh immediately. method_25393 also repaints whenever
 * the WardrobeBridge serial moves past paintedSerial, so replies arriving later show up without
 * user input. The rowButtons and chipIds lists are shared between modes and are rebuilt on every
 * init.
 */
package es.belratix.menu.ui;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.Compat;
import es.belratix.menu.cosmetics.WardrobeBridge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Cosmetics panel with two views:
 *
 * <ul>
 *   <li>LIST — local toggles, the server-backed switches (share consent and
 *       emote consent), and one row per body slot with the worn item's name.</li>
 *   <li>EDIT (one slot) — the slot's catalogue as a paged chip grid, plus a local
 *       visibility switch (persisted in ClientConfig). Picking a chip equips it
 *       right away and the panel repaints.</li>
 * </ul>
 *
 * Server-backed controls (the switches, every slot row) stay disabled with a
 * hint while the backend is unreachable.
 */
public class SuiteCosmeticsScreen extends BaseSuiteScreen implements SuiteSheet {

    /**
     * Chooses which builder method_25426 runs and which refresh branch fills the widgets; it is
     * changed only by openSlot and backToList.
     */
    private enum Mode { LIST, EDIT }

    /**
     * Order matters: LIST rows take slots from the front of this array, so on a short screen the
     * trailing slots get no row.
     */
    private static final String[] SLOTS = {"espalda", "cuello", "cabeza", "elitros"};
    private static final int COLS = 2;
    private static final int ROW_H = 20;
    /**
     * Slot rows are spaced SLOT_H apart but drawn CHIP_H tall, leaving a 2 px gap between rows.
     */
    private static final int SLOT_H = 20;
    private static final int CHIP_H = 18;
    private static final int MSG_H = 10;

    private final class_437 parent;

    private Mode mode = Mode.LIST;
    /**
     * The slot the EDIT grid lists and equips into; openSlot sets it and it defaults to the first
     * slot.
     */
    private String editSlot = SLOTS[0];
    private int page;
    /**
     * Page count from the last refreshEdit; the next-page handler clamps against it, so it must be
     * at least 1.
     */
    private int lastPages = 1;
    /**
     * Chips per page, fixed by initEdit from the available height and read by refreshEdit for
     * paging.
     */
    private int pageSize;
    /**
     * Serial of the wardrobe state last painted; the -1 start differs from any real serial that is
     * never negative, so the first check forces a repaint.
     */
    private int paintedSerial = -1;

    // Rebuilt with each mode
    private TextLabel headerLabel;
    /**
     * These exist only after initList; refreshList dereferences them, so it must run only in LIST
     * mode.
     */
    private class_4185 ownButton, othersButton, emotesButton, physicsButton;
    private class_4185 shareButton, consentEmotesButton;
    private TextLabel messageLabel;
    /**
     * Holds the slot rows in LIST mode and the chip buttons in EDIT mode; refreshList and
     * refreshEdit each read it by index.
     */
    private final List<class_4185> rowButtons = new ArrayList<>();
    /**
     * Item id behind each visible chip, index-aligned with rowButtons; an empty string stands for
     * the none choice.
     */
    private final List<String> chipIds = new ArrayList<>();
    private class_4185 visibilityButton;
    private class_4185 pagerPrev, pagerNext;
    private TextLabel pagerLabel;

    public SuiteCosmeticsScreen(class_437 parent) {
        super(Compat.translatable("espectral.cosmetics.title"));
        this.parent = parent;
    }

    public class_437 parentScreen() {
        return parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Config is reloaded on each build so toggles reflect what was saved; method_25419 writes
        // it back.
        ClientConfig.getInstance().load();

        // Both lists are cleared here because initList and initEdit only append to them.
        clearSuiteWidgets();
        rowButtons.clear();
        chipIds.clear();

        // The content area is the panel inset by 8 px on each side, so innerW is the panel width
        // minus 16.
        int innerX = SuiteTheme.panelX(field_22789) + 8;
        int innerW = SuiteTheme.panelWidth(field_22789) - 16;
        int footerY = SuiteTheme.footerY(field_22790);
        int y = 12;

        headerLabel = addLabel(innerX, y, innerW, 16, Compat.empty(), false);
        y += 18;

        if (mode == Mode.LIST) {
            initList(innerX, innerW, y, footerY);
        } else {
            initEdit(innerX, innerW, y, footerY);
        }

        // Pull fresh state while we paint this one.
        WardrobeBridge.requestLoad();
        refresh();
    }

    // ───────────── LIST mode ─────────────

    private void initList(int innerX, int innerW, int y, int footerY) {
        int colGap = 4;
        // Two equal columns with a 4 px gap; for innerW 200 each column is (200 - 4) / 2 = 98 px.
        int colW = (innerW - colGap) / 2;

        ownButton = localToggle(innerX, y, colW, "espectral.cosmetics.own", "own");
        othersButton = localToggle(innerX + colW + colGap, y, colW, "espectral.cosmetics.others", "others");
        y += ROW_H + 2;
        emotesButton = localToggle(innerX, y, colW, "espectral.cosmetics.emotes", "emotes");
        physicsButton = localToggle(innerX + colW + colGap, y, colW, "espectral.cosmetics.physics", "physics");
        y += ROW_H + 2;

        // The two bridge buttons send server patches instead of flipping local config; refreshList
        // enables them only when the backend is usable and idle.
        shareButton = bridgeButton(innerX, y, colW, "espectral.cosmetics.share", new Runnable() {
            @Override
            public void run() {
                toggleShare();
            }
        });
        consentEmotesButton = bridgeButton(innerX + colW + colGap, y, colW, "espectral.cosmetics.consent.emotes", new Runnable() {
            @Override
            public void run() {
                toggleConsentEmotes();
            }
        });
        y += ROW_H + 3;

        messageLabel = addLabel(innerX, y, innerW, MSG_H, Compat.empty(), false);
        y += MSG_H + 3;

        // Rows fit between the message line and the footer minus a 4 px margin, capped at the slot
        // count and never below one; for a room of 50 px, 50 / 20 gives 2 rows, so only the first
        // two slots get one.
        int room = footerY - y - 4;
        int rows = Math.max(1, Math.min(SLOTS.length, room / SLOT_H));
        for (int i = 0; i < rows; i++) {
            // Each row captures its own slot, so a click opens that slot regardless of later loop
            // values.
            final String slot = SLOTS[i];
            class_4185 row = Compat.button(innerX, y + i * SLOT_H, innerW, CHIP_H,
                    Compat.empty(), new class_4185.class_4241() {
                        @Override
                        public void onPress(class_4185 sender) {
                            openSlot(slot);
                        }
                    });
            rowButtons.add(row);
            addSuiteWidget(row);
        }

        addFooter(innerX, innerW, footerY);
    }

    private void openSlot(String slot) {
        editSlot = slot;
        // A new slot's grid always starts on its first page; mode is switched before
        // rebuildSuiteWidgets is called.
        page = 0;
        mode = Mode.EDIT;
        rebuildSuiteWidgets();
    }

    // ───────────── EDIT mode ─────────────

    private void initEdit(int innerX, int innerW, int y, int footerY) {
        messageLabel = addLabel(innerX, y, innerW, MSG_H, Compat.empty(), false);
        y += MSG_H + 3;

        // Flips a per-slot local visibility flag keyed by ClientConfig.cosmeticsSlotKey, which is
        // independent of what the server has equipped.
        visibilityButton = addSuiteWidget(Compat.button(innerX, y, innerW, ROW_H,
                Compat.empty(), new class_4185.class_4241() {
                    @Override
                    public void onPress(class_4185 sender) {
                        ClientConfig config = ClientConfig.getInstance();
                        String key = ClientConfig.cosmeticsSlotKey(editSlot);
                        config.setCosmeticsState(key, !config.getCosmeticsState(key));
                        refresh();
                    }
                }));
        y += ROW_H + 3;

        // The pager row sits one row height plus 4 px above the footer, and chips fill the space
        // between the visibility switch and the pager.
        int pagerY = footerY - ROW_H - 4;
        int chipRoom = pagerY - y - 4;
        // Chip rows are 21 px apart (18 + 3) and capped at 5; for chipRoom 90, 90 / 21 gives 4
        // rows, so pageSize is 4 * 2 = 8.
        int rows = Math.max(1, Math.min(5, chipRoom / (CHIP_H + 3)));
        pageSize = rows * COLS;
        int chipW = (innerW - 4) / COLS;
        for (int i = 0; i < pageSize; i++) {
            final int index = i;
            // Chips fill row by row, with i % COLS giving the column and i / COLS giving the row;
            // for i = 3 that is column 1 of row 1.
            class_4185 chip = Compat.button(innerX + (i % COLS) * (chipW + 4),
                    y + (i / COLS) * (CHIP_H + 3), chipW, CHIP_H, Compat.empty(),
                    new class_4185.class_4241() {
                        @Override
                        public void onPress(class_4185 sender) {
                            pickChip(index);
                        }
                    });
            rowButtons.add(chip);
            addSuiteWidget(chip);
        }

        int pagerW = 40;
        pagerPrev = addSuiteWidget(Compat.button(innerX, pagerY, pagerW, ROW_H,
                Compat.translatable("espectral.suite.button.prev"), new class_4185.class_4241() {
                    @Override
                    public void onPress(class_4185 sender) {
                        page = Math.max(0, page - 1);
                        refresh();
                    }
                }));
        pagerNext = addSuiteWidget(Compat.button(innerX + innerW - pagerW, pagerY, pagerW, ROW_H,
                Compat.translatable("espectral.suite.button.next"), new class_4185.class_4241() {
                    @Override
                    public void onPress(class_4185 sender) {
                        // lastPages comes from the previous refreshEdit, and refreshEdit clamps
                        // page again if the catalogue shrank in the meantime.
                        page = Math.min(lastPages - 1, page + 1);
                        refresh();
                    }
                }));
        pagerLabel = addLabel(innerX + pagerW + 4, pagerY, innerW - 2 * (pagerW + 4),
                ROW_H, Compat.empty(), true);

        addFooter(innerX, innerW, footerY);
    }

    private void backToList() {
        mode = Mode.LIST;
        page = 0;
        rebuildSuiteWidgets();
    }

    private void addFooter(int innerX, int innerW, int footerY) {
        addSuiteWidget(Compat.button(innerX, footerY, innerW, ROW_H,
                Compat.translatable("espectral.suite.back"), new class_4185.class_4241() {
                    @Override
                    public void onPress(class_4185 sender) {
                        // In EDIT mode the footer acts as back-to-list; only in LIST mode does it
                        // leave the screen through method_25419.
                        if (mode == Mode.EDIT) {
                            backToList();
                        } else {
                            method_25419();
                        }
                    }
                }));
    }

    // ───────────── Buttons ─────────────

    /** Local boolean → ClientConfig-backed toggle. */
    private class_4185 localToggle(int x, int y, int w, String fullKey, String stateKey) {
        class_4185 button = Compat.button(x, y, w, ROW_H, Compat.empty(),
                new class_4185.class_4241() {
                    @Override
                    public void onPress(class_4185 sender) {
                        ClientConfig config = ClientConfig.getInstance();
                        // The flag is inverted in ClientConfig only, and it persists when
                        // method_25419 saves the config.
                        config.setCosmeticsState(stateKey, !config.getCosmeticsState(stateKey));
                        refresh();
                    }
                });
        setTooltip(button, Compat.translatable(fullKey));
        addSuiteWidget(button);
        return button;
    }

    /** Button that runs a server-backed action. */
    private class_4185 bridgeButton(int x, int y, int w, String fullKey, final Runnable onClick) {
        class_4185 button = Compat.button(x, y, w, ROW_H, Compat.empty(),
                new class_4185.class_4241() {
                    @Override
                    public void onPress(class_4185 sender) {
                        onClick.run();
                    }
                });
        setTooltip(button, Compat.translatable(fullKey));
        addSuiteWidget(button);
        return button;
    }

    // ───────────── Server-backed actions ─────────────

    private void toggleShare() {
        WardrobeBridge.Wardrobe view = WardrobeBridge.wardrobe();
        // Nothing is sent without a cached wardrobe or while an exchange is busy, so two quick
        // clicks cannot both send the same inverted value.
        if (view == null || WardrobeBridge.busy()) {
            return;
        }
        JsonObject patch = new JsonObject();
        // The patch carries the inverse of the last server value, not a local guess; the switch
        // label changes only when the server reflects it.
        patch.addProperty("share", !view.share());
        WardrobeBridge.requestPatch(patch);
        refresh();
    }

    private void toggleConsentEmotes() {
        WardrobeBridge.Wardrobe view = WardrobeBridge.wardrobe();
        if (view == null || WardrobeBridge.busy()) {
            return;
        }
        JsonObject patch = new JsonObject();
        patch.addProperty("emotes", !view.emotes());
        WardrobeBridge.requestPatch(patch);
        refresh();
    }

    /** Equip one slot keeping every other slot's current item (full-loadout PATCH). */
    private void equip(String slot, String itemId) {
        WardrobeBridge.Wardrobe view = WardrobeBridge.wardrobe();
        if (view == null || WardrobeBridge.busy()) {
            return;
        }
        JsonObject loadout = new JsonObject();
        // This iterates the server's slots rather than SLOTS, so slots the panel does not show are
        // preserved too.
        for (WardrobeBridge.Slot s : view.slots()) {
            String worn = view.loadout().get(s.id());
            if (s.id().equals(slot)) {
                if (itemId == null || itemId.isEmpty()) {
                    loadout.add(s.id(), JsonNull.INSTANCE);
                } else {
                    loadout.addProperty(s.id(), itemId);
                }
            } else if (worn == null) {
                loadout.add(s.id(), JsonNull.INSTANCE);
            } else {
                loadout.addProperty(s.id(), worn);
            }
        }
        JsonObject patch = new JsonObject();
        patch.add("loadout", loadout);
        WardrobeBridge.requestPatch(patch);
        refresh();
    }

    private void pickChip(int index) {
        // The guard covers chips that refreshEdit left without an id on the last page; because
        // chipIds is filled in button order and stops at the catalogue end, index i always matches
        // chip i.
        if (index >= chipIds.size()) {
            return;
        }
        equip(editSlot, chipIds.get(index));
    }

    // ───────────── Repaint ─────────────

    @Override
    public void method_25393() {
        super.method_25393();
        // Runs on every call, but repaints only after WardrobeBridge reports a new serial.
        if (WardrobeBridge.serial() != paintedSerial) {
            refresh();
        }
    }

    private void refresh() {
        // The serial is recorded first, so the periodic check stays quiet until the bridge state
        // moves again.
        paintedSerial = WardrobeBridge.serial();
        WardrobeBridge.Wardrobe view = WardrobeBridge.wardrobe();
        // Usable requires both a cached wardrobe and a reachable backend; mvp gates equipping and
        // is false with no wardrobe.
        boolean usable = view != null && WardrobeBridge.reachable();
        boolean mvp = view != null && view.mvp();
        int innerW = SuiteTheme.panelWidth(field_22789) - 16;

        if (headerLabel != null) {
            class_2561 header = Compat.styled(Compat.translatable("espectral.cosmetics.title"),
                    SuiteTheme.accentFormat());
            if (mode == Mode.EDIT) {
                header = Compat.append(header, Compat.styled(
                        Compat.literal("   ·   " + slotLabel(editSlot)), class_124.field_1080));
            }
            headerLabel.setMessage(header);
        }

        if (mode == Mode.LIST) {
            refreshList(view, usable, mvp, innerW);
        } else {
            refreshEdit(view, usable, mvp);
        }
        refreshMessage(view, usable, mvp);
    }

    private void refreshList(WardrobeBridge.Wardrobe view, boolean usable, boolean mvp, int innerW) {
        ClientConfig config = ClientConfig.getInstance();
        Compat.setButtonLabel(ownButton, labeled("espectral.cosmetics.short.own",
                config.getCosmeticsState("own")));
        Compat.setButtonLabel(othersButton, labeled("espectral.cosmetics.short.others",
                config.getCosmeticsState("others")));
        Compat.setButtonLabel(emotesButton, labeled("espectral.cosmetics.short.emotes",
                config.getCosmeticsState("emotes")));
        Compat.setButtonLabel(physicsButton, labeled("espectral.cosmetics.short.physics",
                config.getCosmeticsState("physics")));

        // The server switches need a usable backend with no exchange in flight; with no wardrobe
        // their captions show off.
        boolean switches = usable && !WardrobeBridge.busy();
        Compat.setButtonLabel(shareButton, switchCaption("espectral.cosmetics.short.share",
                view != null && view.share()));
        shareButton.field_22763 = switches;
        Compat.setButtonLabel(consentEmotesButton, switchCaption("espectral.cosmetics.short.consent",
                view != null && view.emotes()));
        consentEmotesButton.field_22763 = switches;

        for (int i = 0; i < rowButtons.size(); i++) {
            class_4185 row = rowButtons.get(i);
            Compat.setButtonLabel(row, slotCaption(SLOTS[i], innerW));
            // The tooltip explains why a row is disabled: offline when the backend is unusable,
            // the mvp notice when it is usable but not mvp, and the equip hint otherwise.
            setTooltip(row, Compat.translatable(
                    usable && mvp ? "espectral.cosmetics.equip.hint"
                            : usable ? "espectral.cosmetics.mvp"
                            : "espectral.cosmetics.offline"));
            row.field_22763 = usable && mvp;
        }
    }

    private void refreshEdit(WardrobeBridge.Wardrobe view, boolean usable, boolean mvp) {
        String visibilityKey = ClientConfig.cosmeticsSlotKey(editSlot);
        boolean shown = ClientConfig.getInstance().getCosmeticsState(visibilityKey);
        Compat.setButtonLabel(visibilityButton, Compat.append(Compat.append(
                Compat.translatable("espectral.cosmetics.visible"), Compat.literal("   ·   ")),
                Compat.styled(Compat.translatable(shown ? "espectral.suite.state.on"
                        : "espectral.suite.state.off"), shown ? class_124.field_1060 : class_124.field_1080)));

        // The catalogue of this slot: "None" first, then every item of the slot.
        List<String> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Index 0 of every catalogue is the none entry, with an empty id that equip turns into a
        // null slot.
        ids.add("");
        names.add(Compat.translatable("espectral.cosmetics.none").getString());
        if (view != null) {
            for (WardrobeBridge.Slot s : view.slots()) {
                if (!s.id().equals(editSlot)) {
                    continue;
                }
                for (WardrobeBridge.Item item : s.items()) {
                    ids.add(item.id());
                    names.add(itemName(item));
                }
            }
        }
        // This is ceiling division, never below 1; for 11 ids and pageSize 8, (11 + 7) / 8 gives 2
        // pages.
        lastPages = Math.max(1, (ids.size() + pageSize - 1) / pageSize);
        // This keeps page in range when the catalogue changed size since the last paint.
        page = Math.min(Math.max(0, page), lastPages - 1);

        String worn = view == null ? null : view.loadout().get(editSlot);
        boolean equip = usable && mvp && !WardrobeBridge.busy();
        chipIds.clear();
        for (int i = 0; i < rowButtons.size(); i++) {
            class_4185 chip = rowButtons.get(i);
            // Chip i shows catalogue entry page * pageSize + i; on page 1 with pageSize 8, chip 2
            // shows entry 10.
            int source = page * pageSize + i;
            // Chips past the catalogue end get field_22764 cleared and no chipIds entry.
            if (source >= ids.size()) {
                chip.field_22764 = false;
                continue;
            }
            String id = ids.get(source);
            String name = names.get(source);
            // The none chip counts as equipped when the slot has nothing worn; other chips match
            // by id.
            boolean equipped = id.isEmpty() ? worn == null : id.equals(worn);
            chipIds.add(id);
            chip.field_22764 = true;
            // The already-equipped chip stays disabled, so clicking it cannot send a patch that
            // changes nothing.
            chip.field_22763 = equip && !equipped;
            Compat.setButtonLabel(chip, chipCaption(name, equipped));
            setTooltip(chip, Compat.literal(name));
        }

        // Pager controls appear only when there is more than one page.
        boolean paged = lastPages > 1;
        pagerPrev.field_22764 = paged;
        pagerNext.field_22764 = paged;
        pagerLabel.visible = paged;
        if (paged) {
            pagerLabel.setMessage(
                    Compat.translatable("espectral.suite.page", page + 1, lastPages));
        }
    }

    private void refreshMessage(WardrobeBridge.Wardrobe view, boolean usable, boolean mvp) {
        String errorKey = WardrobeBridge.errorKey();
        // A bridge error takes precedence over every other message and is shown in its own colour.
        if (errorKey != null) {
            messageLabel.setMessage(Compat.styled(
                    Compat.translatable(errorKey), class_124.field_1061));
            return;
        }
        String key;
        class_124 colour = class_124.field_1080;
        if (view == null) {
            // With no wardrobe yet, "loading" only makes sense while an exchange is in flight;
            // otherwise it reads as offline.
            key = WardrobeBridge.busy() ? "espectral.cosmetics.loading"
                    : "espectral.cosmetics.offline";
        } else if (!usable) {
            // A cached wardrobe with an unreachable backend still reads as offline.
            key = "espectral.cosmetics.offline";
        } else if (!mvp) {
            // This is the only case drawn in the accent colour instead of the default grey.
            key = "espectral.cosmetics.mvp";
            colour = SuiteTheme.accentFormat();
        } else if (mode == Mode.EDIT) {
            key = "espectral.cosmetics.equip.hint";
        } else {
            key = "espectral.cosmetics.wardrobe.hint";
        }
        messageLabel.setMessage(Compat.styled(Compat.translatable(key), colour));
    }

    // ───────────── Labels ─────────────

    private static class_2561 labeled(String shortKey, boolean on) {
        // Local toggles use the same caption format as the server switches.
        return switchCaption(shortKey, on);
    }

    private static class_2561 switchCaption(String shortKey, boolean on) {
        return Compat.append(Compat.append(Compat.translatable(shortKey), Compat.literal("   ·   ")),
                Compat.styled(Compat.translatable(on ? "espectral.suite.state.on"
                        : "espectral.suite.state.off"), on ? class_124.field_1060 : class_124.field_1080));
    }

    private static class_2561 chipCaption(String name, boolean equipped) {
        // The equipped chip gets a check mark prefix and the accent colour.
        return Compat.styled(Compat.literal(equipped ? "✓ " + name : name),
                equipped ? SuiteTheme.accentFormat() : class_124.field_1068);
    }

    private class_2561 slotCaption(String slot, int innerW) {
        // The slot name plus three spaces stays untrimmed; only the worn item name is shortened to
        // fit.
        String head = slotLabel(slot) + "   ";
        String worn = null;
        WardrobeBridge.Wardrobe view = WardrobeBridge.wardrobe();
        if (view != null) {
            String id = view.loadout().get(slot);
            if (id != null) {
                worn = id;
                // The raw id stays as the caption if the catalogue has no item with that id.
                for (WardrobeBridge.Slot s : view.slots()) {
                    if (!s.id().equals(slot)) {
                        continue;
                    }
                    for (WardrobeBridge.Item item : s.items()) {
                        if (item.id().equals(id)) {
                            worn = itemName(item);
                            break;
                        }
                    }
                }
            }
        }
        class_2561 out = Compat.styled(Compat.literal(head), SuiteTheme.accentFormat());
        String text = worn == null ? Compat.translatable("espectral.cosmetics.none").getString() : worn;
        // The room left for the item name is the row width minus 18 px of padding and the head
        // text width; trimTo returns an empty string when this is zero or less.
        int room = innerW - 18 - this.field_22793.method_1727(head);
        return Compat.append(out, Compat.styled(Compat.literal(trimTo(text, room)),
                worn == null ? class_124.field_1080 : class_124.field_1068));
    }

    private static String slotLabel(String slot) {
        return Compat.translatable("espectral.slot." + slot).getString();
    }

    private static String itemName(WardrobeBridge.Item item) {
        // The name is picked in the client language (Spanish when the code starts with es, English
        // otherwise), falls back to the other language, and then to the item id.
        boolean spanish = Compat.languageCode(class_310.method_1551()).startsWith("es");
        String name = spanish ? item.es() : item.en();
        if (name == null) {
            name = spanish ? item.en() : item.es();
        }
        return name == null ? item.id() : name;
    }

    private String trimTo(String text, int width) {
        // A null text or no room yields an empty string instead of a lone ellipsis.
        if (text == null || width <= 0) {
            return "";
        }
        if (this.field_22793.method_1727(text) <= width) {
            return text;
        }
        // Text is cut to the width minus the ellipsis width, then the ellipsis is appended, so the
        // result stays within the width.
        return Compat.substrByWidth(this.field_22793, text,
                Math.max(0, width - this.field_22793.method_1727("…"))) + "…";
    }

    @Override
    public void method_25419() {
        // The config is saved on every call, including the one that only steps from EDIT back to
        // LIST.
        ClientConfig.getInstance().save();
        if (mode == Mode.EDIT) {
            backToList();
            return;
        }
        class_310 minecraft = class_310.method_1551();
        // The parent screen is reopened when both it and the client exist; otherwise the
        // superclass closing runs.
        if (parent != null && minecraft != null) {
            Compat.open(minecraft, parent);
        } else {
            super.method_25419();
        }
    }

    @Override
    public void paintSheet(Object gfx, int width, int height, class_327 font) {
        SuitePainter.paintSheet(gfx, width, height);
    }
}
