/*
 * Lets the user list, add, edit and delete macros held in ClientConfig, using one screen with two
 * modes. method_25426 loads the config, clears widgets, builds the header and then either the
 * paged list or the edit form, and finishes with refresh, which fills labels and visibility from
 * the current state. Mode switches set mode and the draft fields first and then call
 * rebuildSuiteWidgets. Because the draft lives in fields and the text box responders write into
 * them, a rebuild keeps what was typed. saveDraft validates the draft before storing it with
 * putMacro, and method_25419 saves the config.
 */
package es.belratix.menu.ui;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.Compat;
import es.belratix.menu.MacroEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * The SuiteSheet background comes from SuitePainter. parent is the screen reopened when the list
 * is closed.
 */
public class SuiteMacrosScreen extends BaseSuiteScreen implements SuiteSheet {

    private static final int HEADER_H = 16;
    /**
     * Pitch of one list row. Rows are BUTTON_H tall, which leaves a 2-pixel gap between them.
     */
    private static final int ROW_H = 22;
    private static final int FIELD_H = 18;
    private static final int BUTTON_H = 20;

    /**
     * Chooses which widgets method_25426 builds and which ones refresh updates.
     */
    private enum Mode { LIST, EDIT }

    private final class_437 parent;
    private Mode mode = Mode.LIST;

    // list plumbing
    private int page = 0;
    /**
     * Recomputed in initList from the space above the pager. The value 5 only holds until the
     * first init.
     */
    private int pageSize = 5;
    /**
     * Page count from the last refreshListWidgets, always at least 1. It bounds the next-page
     * button.
     */
    private int lastPages = 1;
    /**
     * Parallel by index with rowMacros. There is one button per slot, and rowMacros may hold fewer
     * entries on the last page.
     */
    private final List<class_4185> rowButtons = new ArrayList<>();
    private final List<ClientConfig.MacroConfig> rowMacros = new ArrayList<>();
    private TextLabel emptyLabel;
    private class_4185 pagerPrev;
    private class_4185 pagerNext;
    private TextLabel pagerLabel;
    private TextLabel headerLabel;

    // edit plumbing (rebuilt each time the mode flips)
    private String draftId;
    private String draftName = "";
    private String draftKey = "";
    private String draftText = "";
    /**
     * True while the key button waits for the next key press, which method_25404 then takes as the
     * binding.
     */
    private boolean captureActive;
    /**
     * Set by the first save that hits a conflict not caused by another macro, so that a second
     * save stores anyway. Starting capture, capturing a key or editing the text clears it.
     */
    private boolean confirmPending;
    private class_4185 keyButton;
    private class_4185 saveButton;
    private class_4185 deleteButton;
    private TextLabel statusLabel;
    /**
     * Status kept across refreshes. When it is null, the status line shows the key hint instead.
     */
    private class_2561 lastStatus;
    private boolean lastStatusIsError;

    public SuiteMacrosScreen(class_437 parent) {
        super(Compat.translatable("espectral.macros.title"));
        this.parent = parent;
    }

    public class_437 parentScreen() {
        return parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Loading again and clearing the widgets and row lists means each init shows the stored
        // macros and keeps no rows from an earlier build.
        ClientConfig.getInstance().load();
        clearSuiteWidgets();
        rowButtons.clear();
        rowMacros.clear();

        // The inner area is the theme panel inset by 8 pixels on each side.
        int px = SuiteTheme.panelX(field_22789);
        int innerX = px + 8;
        int innerW = SuiteTheme.panelWidth(field_22789) - 16;
        int y = 12;
        headerLabel = addLabel(innerX, y, innerW, HEADER_H, Compat.empty(), false);
        y += HEADER_H + 2;

        int footerY = SuiteTheme.footerY(field_22790);
        int rowsTop = y;
        if (mode == Mode.LIST) {
            initList(innerX, innerW, rowsTop, footerY);
        } else {
            initEdit(innerX, innerW, rowsTop, footerY);
        }
        // Labels, captions and visibility are filled only after the widgets for the current mode
        // exist.
        refresh();
    }

    private void initList(int innerX, int innerW, int rowsTop, int footerY) {
        // Rows end above the pager strip: the footer, minus a 4-pixel gap, minus the 20-high
        // pager, minus 2 more pixels.
        int rowsBottom = footerY - 4 - BUTTON_H - 2;
        // For example, rowsTop 30 and rowsBottom 140 give (140 - 30) / 22 = 5 rows. A cramped
        // screen still gets 1 row.
        pageSize = Math.max(1, (rowsBottom - rowsTop) / ROW_H);
        for (int i = 0; i < pageSize; i++) {
            // Copied to a final local so that each listener keeps its own slot index.
            final int slot = i;
            class_4185 row = Compat.button(innerX, rowsTop + i * ROW_H, innerW, BUTTON_H,
                    Compat.empty(), new class_4185.class_4241() {
                public void onPress(class_4185 b) {
                    editSlot(slot);
                }
            });
            rowButtons.add(row);
            addSuiteWidget(row);
        }
        emptyLabel = addLabel(innerX, rowsTop + 4, innerW, 12,
                Compat.translatable("espectral.macros.empty"), true);

        int pagerY = footerY - 4 - 20;
        int pagerW = 40;
        pagerPrev = addSuiteWidget(Compat.button(innerX, pagerY, pagerW, 20,
                Compat.translatable("espectral.suite.button.prev"), new class_4185.class_4241() {
            public void onPress(class_4185 b) {
                page = Math.max(0, page - 1);
                refresh();
            }
        }));
        pagerNext = addSuiteWidget(Compat.button(innerX + innerW - pagerW, pagerY, pagerW, 20,
                Compat.translatable("espectral.suite.button.next"), new class_4185.class_4241() {
            public void onPress(class_4185 b) {
                // Stays on the last page; lastPages is at least 1, so the result is never below 0.
                page = Math.min(lastPages - 1, page + 1);
                refresh();
            }
        }));
        // The label spans the gap between the two 40-wide pager buttons, with 4 pixels on each
        // side.
        pagerLabel = addLabel(innerX + pagerW + 4, pagerY, innerW - 2 * (pagerW + 4), 20,
                Compat.empty(), true);

        // The two footer buttons split the width around a 4-pixel gap.
        int btnW = (innerW - 4) / 2;
        addSuiteWidget(Compat.button(innerX, footerY, btnW, 20,
                Compat.translatable("espectral.macros.add"), new class_4185.class_4241() {
            public void onPress(class_4185 b) {
                startNew();
            }
        }));
        addSuiteWidget(Compat.button(innerX + btnW + 4, footerY, btnW, 20,
                Compat.translatable("espectral.suite.back"), new class_4185.class_4241() {
            public void onPress(class_4185 b) {
                method_25419();
            }
        }));
    }

    private void refreshListWidgets() {
        ClientConfig config = ClientConfig.getInstance();
        List<ClientConfig.MacroConfig> all = config.getMacros();
        // Ceiling division: 11 macros with pageSize 5 give (11 + 4) / 5 = 3 pages. An empty list
        // still counts as 1 page.
        lastPages = Math.max(1, (all.size() + pageSize - 1) / pageSize);
        // Pulls page back into range after deletions or a larger pageSize. For example, page 3
        // with 3 pages becomes 2.
        page = Math.min(Math.max(0, page), lastPages - 1);
        rowMacros.clear();
        // Takes at most pageSize macros starting at page * pageSize, so the last page may be
        // short.
        for (int i = page * pageSize; i < all.size() && rowMacros.size() < pageSize; i++) {
            rowMacros.add(all.get(i));
        }
        // Filled slots get a caption, a tooltip, and both field_22763 and field_22764 set to true.
        // Spare slots only get field_22764 set to false.
        for (int i = 0; i < rowButtons.size(); i++) {
            class_4185 b = rowButtons.get(i);
            if (i < rowMacros.size()) {
                ClientConfig.MacroConfig m = rowMacros.get(i);
                Compat.setButtonLabel(b, rowCaption(m));
                setTooltip(b, Compat.literal(macroSummary(m)));
                b.field_22763 = true;
                b.field_22764 = true;
            } else {
                b.field_22764 = false;
            }
        }
        emptyLabel.visible = all.isEmpty();
        // The pager buttons and label appear only when there is more than one page.
        boolean paged = lastPages > 1;
        pagerPrev.field_22764 = paged;
        pagerNext.field_22764 = paged;
        pagerLabel.visible = paged;
        if (paged) {
            pagerLabel.setMessage(Compat.translatable("espectral.suite.page", page + 1, lastPages));
        }
    }

    /**
     * Builds "[key] text" with the key name in the accent format. The first action text is cut to
     * 32 characters and coloured field_1054 when it starts with "/" and field_1068 otherwise.
     */
    private static class_2561 rowCaption(ClientConfig.MacroConfig m) {
        class_2561 c = Compat.styled(Compat.literal("["), class_124.field_1080);
        c = Compat.append(c, Compat.styled(MacroEngine.keyDisplayName(m.keybind), SuiteTheme.accentFormat()));
        c = Compat.append(c, Compat.styled(Compat.literal("] "), class_124.field_1080));
        String text = firstActionText(m);
        c = Compat.append(c, Compat.styled(Compat.literal(truncate(text, 32)),
                text.startsWith("/") ? class_124.field_1054 : class_124.field_1068));
        return c;
    }

    private static String macroSummary(ClientConfig.MacroConfig m) {
        // A blank or null name falls back to the id. The parts are joined by " · " for the
        // tooltip.
        String name = m.name != null && !m.name.trim().isEmpty() ? m.name : m.id;
        return name + " · " + m.keybind + " · " + firstActionText(m);
    }

    /**
     * Only the first action is shown and edited here. Missing actions or null text give an empty
     * string.
     */
    private static String firstActionText(ClientConfig.MacroConfig m) {
        if (m.actions == null || m.actions.isEmpty()) return "";
        String t = m.actions.get(0).text;
        return t == null ? "" : t;
    }

    private static String truncate(String text, int max) {
        if (text == null) return "";
        // Keeps max - 1 characters plus an ellipsis, so the result is max characters long. For
        // example, 40 characters with max 32 become 31 characters plus "…".
        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 1)) + "…";
    }

    /**
     * Lays out the name, key and text rows downward from y, with fields to the right of a 62-wide
     * label column. Every value comes from the draft fields.
     */
    private void initEdit(int innerX, int innerW, int y, int footerY) {
        int labelW = 62;
        int fieldX = innerX + labelW + 4;
        int fieldW = innerW - labelW - 4;

        addLabel(innerX, y + 4, labelW, 12, Compat.translatable("espectral.macros.name"), false);
        final String nameHint = Compat.translatable("espectral.macros.name.hint").getString();
        final class_342 nameBox = Compat.editBox(field_22793, fieldX, y, fieldW, FIELD_H,
                Compat.translatable("espectral.macros.name"));
        nameBox.method_1880(40);
        nameBox.method_1852(draftName);
        // The hint is shown only while the box is empty. The responder keeps it in step on each
        // change and also stores the value in draftName.
        nameBox.method_1887(draftName.isEmpty() ? nameHint : "");
        nameBox.method_1863(new Consumer<String>() {
            @Override
            public void accept(String value) {
                draftName = value;
                nameBox.method_1887(value == null || value.isEmpty() ? nameHint : "");
            }
        });
        addSuiteWidget(nameBox);
        y += 21;

        addLabel(innerX, y + 4, labelW, 12, Compat.translatable("espectral.macros.key"), false);
        keyButton = Compat.button(fieldX, y, fieldW, BUTTON_H, Compat.empty(),
                new class_4185.class_4241() {
            public void onPress(class_4185 b) {
                // Toggles capture. Starting capture also drops any pending conflict confirmation.
                captureActive = !captureActive;
                if (captureActive) confirmPending = false;
                refresh();
            }
        });
        setTooltip(keyButton, Compat.translatable("espectral.macros.key.hint"));
        addSuiteWidget(keyButton);
        y += BUTTON_H + 3;

        addLabel(innerX, y + 4, labelW, 12, Compat.translatable("espectral.macros.text"), false);
        final String textHint = Compat.translatable("espectral.macros.text.hint").getString();
        final class_342 textBox = Compat.editBox(field_22793, fieldX, y, fieldW, FIELD_H,
                Compat.translatable("espectral.macros.text"));
        textBox.method_1880(256);
        textBox.method_1852(draftText);
        textBox.method_1887(draftText.isEmpty() ? textHint : "");
        textBox.method_1863(new Consumer<String>() {
            @Override
            public void accept(String value) {
                draftText = value;
                textBox.method_1887(value == null || value.isEmpty() ? textHint : "");
                // Changing the text cancels a pending confirmation, so the conflict warning must
                // be shown again before the macro is stored.
                confirmPending = false;
            }
        });
        addSuiteWidget(textBox);
        y += FIELD_H + 3;

        statusLabel = addLabel(innerX, y, innerW, 12, Compat.empty(), false);

        // The three footer buttons share the width with two 4-pixel gaps.
        int btnW = (innerW - 8) / 3;
        saveButton = addSuiteWidget(Compat.button(innerX, footerY, btnW, 20,
                Compat.translatable("espectral.macros.save"), new class_4185.class_4241() {
            public void onPress(class_4185 b) {
                saveDraft();
            }
        }));
        deleteButton = addSuiteWidget(Compat.button(innerX + btnW + 4, footerY, btnW, 20,
                Compat.translatable("espectral.macros.delete"), new class_4185.class_4241() {
            public void onPress(class_4185 b) {
                confirmDelete();
            }
        }));
        addSuiteWidget(Compat.button(innerX + 2 * (btnW + 4), footerY, btnW, 20,
                Compat.translatable("espectral.macros.cancel"), new class_4185.class_4241() {
            public void onPress(class_4185 b) {
                backToList();
            }
        }));
        // Delete is enabled only when an existing macro is being edited.
        deleteButton.field_22763 = draftId != null;
    }

    private void refreshEditWidgets() {
        class_2561 keyLabel;
        // The prompt shows in the accent format during capture. Otherwise the key name is shown,
        // or a greyed prompt when no key is set yet.
        if (captureActive) {
            keyLabel = Compat.styled(Compat.translatable("espectral.macros.key.capture"), SuiteTheme.accentFormat());
        } else if (draftKey != null && !draftKey.isEmpty()) {
            keyLabel = Compat.styled(MacroEngine.keyDisplayName(draftKey), SuiteTheme.accentFormat());
        } else {
            keyLabel = Compat.styled(Compat.translatable("espectral.macros.key.capture"), class_124.field_1080);
        }
        Compat.setButtonLabel(keyButton, keyLabel);
        // Save shows the confirm caption while a conflict waits for its second click.
        Compat.setButtonLabel(saveButton, Compat.translatable(confirmPending
                ? "espectral.macros.confirm" : "espectral.macros.save"));
    }

    /**
     * Resets every draft field so nothing carries over from an earlier edit; a null draftId marks
     * the macro as new.
     */
    private void startNew() {
        mode = Mode.EDIT;
        draftId = null;
        draftName = "";
        draftKey = "";
        draftText = "";
        captureActive = false;
        confirmPending = false;
        lastStatus = null;
        rebuildSuiteWidgets();
    }

    private void editSlot(int slot) {
        // Ignores slots that have no macro on the current page.
        if (slot >= rowMacros.size()) return;
        ClientConfig.MacroConfig m = rowMacros.get(slot);
        mode = Mode.EDIT;
        draftId = m.id;
        draftName = m.name == null ? "" : m.name;
        // Copied as is and may be null. refreshEditWidgets and saveDraft treat null like an empty
        // key.
        draftKey = m.keybind;
        draftText = firstActionText(m);
        captureActive = false;
        confirmPending = false;
        lastStatus = null;
        rebuildSuiteWidgets();
    }

    private void backToList() {
        mode = Mode.LIST;
        captureActive = false;
        confirmPending = false;
        lastStatus = null;
        rebuildSuiteWidgets();
    }

    /**
     * Checks run in order: non-empty trimmed text, a key, a key that is not reserved, then
     * conflicts. Each failure sets an error status and keeps the draft open.
     */
    private void saveDraft() {
        String text = draftText == null ? "" : draftText.trim();
        if (text.isEmpty()) {
            setStatus(Compat.translatable("espectral.macros.needtext"), true);
            return;
        }
        if (draftKey == null || draftKey.isEmpty()) {
            setStatus(Compat.translatable("espectral.macros.needkey"), true);
            return;
        }
        if (MacroEngine.isReserved(MacroEngine.keyCode(draftKey))) {
            setStatus(Compat.translatable("espectral.macros.reserved"), true);
            return;
        }
        MacroEngine.Conflict conflict = MacroEngine.findConflict(draftKey, draftId);
        // A conflict with another macro always blocks the save. Other conflicts block only the
        // first click, which sets confirmPending.
        if (conflict != null) {
            if (conflict.fromMacro()) {
                setStatus(Compat.translatable("espectral.macros.dupkey", conflict.label()), true);
                return;
            }
            if (!confirmPending) {
                confirmPending = true;
                setStatus(Compat.translatable("espectral.macros.conflict", conflict.label()), true);
                return;
            }
            // Second click of save accepts the conflicting binding.
        }
        String name = draftName == null ? "" : draftName.trim();
        // A blank name is derived from the text, so "/home base" becomes "home base".
        if (name.isEmpty()) name = deriveName(text);
        // An edited macro keeps its id; a new one gets an id from ClientConfig based on the name.
        String id = draftId != null ? draftId : ClientConfig.getInstance().newMacroId(name);
        boolean ok = ClientConfig.getInstance().putMacro(id, name, draftKey,
                text.startsWith("/") ? "command" : "chat", text);
        // A false result from putMacro is reported as the MAX_MACROS limit.
        if (!ok) {
            setStatus(Compat.translatable("espectral.macros.full", ClientConfig.MAX_MACROS), true);
            return;
        }
        backToList();
    }

    private static String deriveName(String text) {
        // Strips one leading slash, trims, falls back to "macro", and cuts the result to 40
        // characters.
        String base = text.startsWith("/") ? text.substring(1) : text;
        base = base.trim();
        if (base.isEmpty()) base = "macro";
        return base.length() <= 40 ? base : base.substring(0, 40);
    }

    private void confirmDelete() {
        if (draftId == null) return;
        // The dialog names the macro by its name, or by its id when the name is blank.
        String label = draftName == null || draftName.trim().isEmpty() ? draftId : draftName;
        // Captured in a final local so the callback removes the macro that was open when delete
        // was pressed.
        final String id = draftId;
        Compat.open(field_22787, new SuiteConfirmScreen(this, "espectral.macros.delete.title",
                "espectral.macros.delete.message", "espectral.macros.delete.confirm", new Runnable() {
            @Override
            public void run() {
                ClientConfig.getInstance().removeMacro(id);
                class_310 client = class_310.method_1551();
                // After removal, a new SuiteMacrosScreen with the same parent opens in list mode
                // instead of returning to this edit form.
                if (client != null) Compat.open(client, new SuiteMacrosScreen(parent));
            }
        }, label));
    }

    private void setStatus(class_2561 text, boolean error) {
        lastStatus = text;
        lastStatusIsError = error;
        refresh();
    }

    private void refresh() {
        if (headerLabel != null) {
            // The header shows the mode title, then the stored macro count over MAX_MACROS in
            // grey.
            String title = mode == Mode.EDIT
                    ? (draftId != null ? "espectral.macros.edit" : "espectral.macros.new")
                    : "espectral.macros.title";
            int count = ClientConfig.getInstance().getMacros().size();
            class_2561 header = Compat.styled(Compat.translatable(title), SuiteTheme.accentFormat());
            header = Compat.append(header, Compat.styled(
                    Compat.literal("  " + count + "/" + ClientConfig.MAX_MACROS), class_124.field_1080));
            headerLabel.setMessage(header);
        }
        if (mode == Mode.LIST) {
            refreshListWidgets();
        } else {
            refreshEditWidgets();
            if (statusLabel != null) {
                // Without a status, the line repeats the key hint in grey. Errors use the accent
                // format.
                if (lastStatus == null) {
                    statusLabel.setMessage(Compat.styled(Compat.translatable("espectral.macros.key.hint"),
                            class_124.field_1080));
                } else {
                    statusLabel.setMessage(Compat.styled(lastStatus,
                            lastStatusIsError ? SuiteTheme.accentFormat() : class_124.field_1080));
                }
            }
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While capturing, this branch takes every key press and returns true, so none reaches the
        // base handler.
        if (captureActive) {
            // Escape cancels key capture
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                captureActive = false;
                refresh();
                return true;
            }
            // Reserved keys keep capture active with an error, so another key can be pressed.
            if (MacroEngine.isReserved(keyCode)) {
                setStatus(Compat.translatable("espectral.macros.reserved"), true);
                return true;
            }
            String stored = MacroEngine.keybindFor(keyCode);
            // An empty string from keybindFor means the key has no stored form. Capture stays
            // active and the needkey error is shown.
            if (stored.isEmpty()) {
                setStatus(Compat.translatable("espectral.macros.needkey"), true);
                return true;
            }
            draftKey = stored;
            captureActive = false;
            confirmPending = false;
            lastStatus = null;
            refresh();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Saves on each call, even when the call only leaves edit mode for the list.
        ClientConfig.getInstance().save();
        if (mode == Mode.EDIT) {
            backToList();
            return;
        }
        class_310 client = class_310.method_1551();
        // Reopens parent when there is one and a client exists. Otherwise it falls back to the
        // base close.
        if (parent != null && client != null) {
            Compat.open(client, parent);
        } else {
            super.method_25419();
        }
    }

    @Override
    public void paintSheet(Object gfx, int width, int height, class_327 font) {
        SuitePainter.paintSheet(gfx, width, height);
    }

}
