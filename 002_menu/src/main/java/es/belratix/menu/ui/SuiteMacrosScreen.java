/*
 * A two-mode screen for listing, creating, editing and deleting macros, where the mode field
 * decides what the rebuild method lays out and which branch refresh, key handling and drawing
 * take. Switching modes sets the mode and the draft fields, then reruns the rebuild, which clears
 * and recreates every button and text field. Edits live in the draft fields until save checks them
 * in order (text, key, reserved key, conflicts) and hands them to ClientConfig.putMacro. Deleting
 * goes through a confirmation screen, and ClientConfig.save is called only when the screen is left
 * through Back or Escape from the list.
 */
package es.belratix.menu.ui;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.KeyNames;
import es.belratix.menu.Lang;
import es.belratix.menu.MacroEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.EnumChatFormatting;

import org.lwjgl.input.Keyboard;

/**
 * Full macro manager. The list shows every macro with its key and a short
 * summary of what it does, and clicking a row opens the editor: NAME, KEY
 * (capture a keybind or cancel), and TEXT, which may be a chat phrase or a
 * /command. A key already used by another macro blocks the save; a key
 * shared with anything else must be confirmed with a second save.
 * Everything persists into {@link ClientConfig.MacroConfig}.
 */
public class SuiteMacrosScreen extends GuiScreen {

    /**
     * Height of a text field's frame; initEdit and the drawing code both step down by FIELD_H + 3,
     * so the two layouts have to stay in step.
     */
    private static final int FIELD_H = 18;

    /**
     * Each visible row gets the id ID_ROW + i, and the action handler turns that id back into an
     * index into rowMacros; the fixed ids below stay under 100 so the default branch never
     * mistakes them for rows.
     */
    private static final int ID_ROW = 100; // 100..100+pageSize-1
    private static final int ID_PREV = 1;
    private static final int ID_NEXT = 2;
    private static final int ID_ADD = 3;
    private static final int ID_BACK = 4;
    private static final int ID_KEY = 5;
    private static final int ID_SAVE = 6;
    private static final int ID_DELETE = 7;
    private static final int ID_CANCEL = 8;

    /**
     * LIST shows the paged macro rows, and EDIT shows the name field, key button and text field
     * for one draft.
     */
    private enum Mode { LIST, EDIT }

    private final GuiScreen parent;

    private Mode mode = Mode.LIST;

    // List state.
    private int page;
    /**
     * Recomputed from the available height on every list layout; the default only holds until the
     * first one.
     */
    private int pageSize = 5;
    /**
     * Page count worked out in refresh and used to clamp the Next button and the page indicator.
     */
    private int lastPages = 1;
    /**
     * Holds the macros on the current page in row order, so rowMacros.get(i) is the macro behind
     * rowButtons.get(i).
     */
    private final List<ClientConfig.MacroConfig> rowMacros = new ArrayList<ClientConfig.MacroConfig>();
    private final List<SuiteButton> rowButtons = new ArrayList<SuiteButton>();
    private SuiteButton prev;
    private SuiteButton next;

    // Editor state: macro being edited (null id = new macro).
    private String draftId; // null for new
    private String draftName = "";
    private String draftKey = "";
    private String draftText = "";
    /**
     * While set, the next key press becomes the keybind instead of going to the text fields.
     */
    private boolean captureActive;
    /**
     * Set when a save meets a clash that isn't with another macro, so the next save goes through;
     * capturing a key, picking a new key or changing the text clears it.
     */
    private boolean confirmPending;
    private String status;
    private boolean statusError;

    private GuiTextField nameBox;
    private GuiTextField textBox;
    private SuiteButton keyButton;
    private SuiteButton saveButton;

    /**
     * Content area inside the panel with an 8 px margin on each side.
     */
    private int innerX;
    private int innerW;
    /**
     * Top of the name field in the editor, kept so the drawing code lines up with the widgets
     * built here.
     */
    private int fieldsTop;

    public SuiteMacrosScreen(GuiScreen parent) {
        this.parent = parent;
    }

    @Override
    public void func_73866_w_() {
        // The config is loaded on every rebuild, including the ones triggered by edit and
        // backToList after a save or cancel.
        ClientConfig.getInstance().load();
        // Key repeat lets held keys repeat in the text fields, and it is switched off again when
        // the screen closes.
        Keyboard.enableRepeatEvents(true);
        // The rebuild runs again on every mode switch, so old widgets are dropped; the null text
        // fields let the tick method skip them in LIST mode.
        this.field_146292_n.clear();
        rowButtons.clear();
        nameBox = null;
        textBox = null;

        innerX = SuiteTheme.panelX(field_146294_l) + 8;
        innerW = SuiteTheme.panelWidth(field_146294_l) - 16;
        int y = 30;
        int footerY = SuiteTheme.footerY(field_146295_m);

        if (mode == Mode.LIST) {
            initList(y, footerY);
        } else {
            initEdit(y, footerY);
        }
        refresh();
    }

    private void initList(int rowsTop, int footerY) {
        // Leaves room above the footer for the 20 px pager row, its 4 px gap and 2 px more.
        // Example: footerY 200 gives rowsBottom 174, and with rowsTop 30 that is (174 - 30) / 22 =
        // 6 rows.
        int rowsBottom = footerY - 4 - 20 - 2;
        // Each row takes 22 px (a 20 px button plus a 2 px gap); the floor of 1 keeps at least one
        // row and a non-zero divisor for refresh.
        pageSize = Math.max(1, (rowsBottom - rowsTop) / 22);
        for (int i = 0; i < pageSize; i++) {
            SuiteButton row = new SuiteButton(ID_ROW + i, innerX, rowsTop + i * 22, innerW, 20, "");
            rowButtons.add(row);
            this.field_146292_n.add(row);
        }
        int pagerY = footerY - 4 - 20;
        prev = new SuiteButton(ID_PREV, innerX, pagerY, 40, 20, Lang.tr("espectral.suite.button.prev"));
        next = new SuiteButton(ID_NEXT, innerX + innerW - 40, pagerY, 40, 20, Lang.tr("espectral.suite.button.next"));
        this.field_146292_n.add(prev);
        this.field_146292_n.add(next);

        // Add and Back split the width equally with a 4 px gap between them.
        int btnW = (innerW - 4) / 2;
        this.field_146292_n.add(new SuiteButton(ID_ADD, innerX, footerY, btnW, 20, Lang.tr("espectral.macros.add")));
        this.field_146292_n.add(new SuiteButton(ID_BACK, innerX + btnW + 4, footerY, btnW, 20, Lang.tr("espectral.suite.back")));
    }

    /** The editor's label column is as wide as its widest label plus pad, capped at a third of the panel. */
    private int labelWidth() {
        int w = 0;
        for (String key : new String[] { "espectral.macros.name", "espectral.macros.key", "espectral.macros.text" }) {
            w = Math.max(w, field_146289_q.func_78256_a(Lang.tr(key)));
        }
        // Example: widest label 50 px and innerW 300 gives min(58, 100) = 58.
        return Math.min(w + 8, innerW / 3);
    }

    private void initEdit(int y, int footerY) {
        int labelW = labelWidth();
        int fieldX = innerX + labelW + 4;
        int fieldW = innerW - labelW - 4;
        fieldsTop = y;

        // drawField paints the frame, so the field sits 4 px in and 5 px down inside its FIELD_H
        // box; the name is limited to 40 characters, the same length save cuts a derived name to.
        nameBox = new GuiTextField(0, field_146289_q, fieldX + 4, y + 5, fieldW - 8, 10);
        nameBox.func_146185_a(false);
        nameBox.func_146203_f(40);
        // The fields are recreated on every rebuild, so the draft text is put back into them here.
        nameBox.func_146180_a(draftName);
        y += FIELD_H + 3;

        keyButton = new SuiteButton(ID_KEY, fieldX, y, fieldW, 20, "");
        keyButton.tooltip = Lang.tr("espectral.macros.key.hint");
        this.field_146292_n.add(keyButton);
        y += 20 + 3;

        textBox = new GuiTextField(1, field_146289_q, fieldX + 4, y + 5, fieldW - 8, 10);
        textBox.func_146185_a(false);
        textBox.func_146203_f(256);
        textBox.func_146180_a(draftText);

        // Open with the name field focused.
        nameBox.func_146195_b(true);

        // Three footer buttons with two 4 px gaps; innerW 300 gives 97 px each, at innerX, innerX
        // + 101 and innerX + 202.
        int btnW = (innerW - 8) / 3;
        saveButton = new SuiteButton(ID_SAVE, innerX, footerY, btnW, 20, "");
        this.field_146292_n.add(saveButton);
        SuiteButton delete = new SuiteButton(ID_DELETE, innerX + btnW + 4, footerY, btnW, 20, Lang.tr("espectral.macros.delete"));
        // Delete is enabled only for a macro that already exists, and confirmDelete checks the
        // null id again.
        delete.field_146124_l = draftId != null;
        this.field_146292_n.add(delete);
        this.field_146292_n.add(new SuiteButton(ID_CANCEL, innerX + 2 * (btnW + 4), footerY, btnW, 20, Lang.tr("espectral.macros.cancel")));
    }

    private void refresh() {
        if (mode == Mode.LIST) {
            List<ClientConfig.MacroConfig> all = ClientConfig.getInstance().getMacros();
            // Ceiling division: 11 macros at 5 per page gives (11 + 4) / 5 = 3 pages; no macros
            // still gives 1 page.
            lastPages = Math.max(1, (all.size() + pageSize - 1) / pageSize);
            // Pulls the page back into range when the list has shrunk or the page size has grown.
            page = Math.min(Math.max(0, page), lastPages - 1);
            rowMacros.clear();
            for (int i = page * pageSize; i < all.size() && rowMacros.size() < pageSize; i++) {
                rowMacros.add(all.get(i));
            }
            // Each filled row shows [key] and the first action text, yellow when it starts with
            // "/", cut to 32 characters; rows past the end of the page are hidden.
            for (int i = 0; i < rowButtons.size(); i++) {
                SuiteButton b = rowButtons.get(i);
                if (i < rowMacros.size()) {
                    ClientConfig.MacroConfig m = rowMacros.get(i);
                    String text = firstActionText(m);
                    b.field_146126_j = EnumChatFormatting.GRAY + "[" + SuiteTheme.accentFormat()
                            + KeyNames.displayName(m.keybind) + EnumChatFormatting.GRAY + "] "
                            + (text.startsWith("/") ? EnumChatFormatting.YELLOW : EnumChatFormatting.WHITE)
                            + truncate(text, 32);
                    b.tooltip = summary(m);
                    b.field_146125_m = true;
                } else {
                    b.field_146125_m = false;
                }
            }
            // With a single page both pager buttons are hidden.
            prev.field_146125_m = lastPages > 1;
            next.field_146125_m = lastPages > 1;
        } else {
            // The key button shows the capture prompt in accent colour while capturing, the same
            // prompt in gray when no key is set yet, and otherwise the key's display name.
            keyButton.field_146126_j = captureActive
                    ? SuiteTheme.accentFormat() + Lang.tr("espectral.macros.key.capture")
                    : (draftKey.isEmpty() ? EnumChatFormatting.GRAY + Lang.tr("espectral.macros.key.capture")
                            : SuiteTheme.accentFormat() + KeyNames.displayName(draftKey));
            saveButton.field_146126_j = Lang.tr(confirmPending ? "espectral.macros.confirm" : "espectral.macros.save");
        }
    }

    private static String firstActionText(ClientConfig.MacroConfig m) {
        // Gives an empty string when there is no action or the first action has no text, so
        // callers can call startsWith and trim without checks.
        return (m.actions.isEmpty() || m.actions.get(0).text == null) ? "" : m.actions.get(0).text;
    }

    private static String summary(ClientConfig.MacroConfig m) {
        // Falls back to the id when the name is null or blank.
        String name = m.name != null && !m.name.trim().isEmpty() ? m.name : m.id;
        return name + " \u00b7 " + m.keybind + " \u00b7 " + firstActionText(m);
    }

    private static String truncate(String text, int max) {
        // The result never exceeds max characters, ellipsis included: a 40-character text with max
        // 32 becomes its first 31 characters plus the ellipsis.
        return text.length() <= max ? text : text.substring(0, Math.max(0, max - 1)) + "\u2026";
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Prev, Next, Key and unmatched ids fall through to refresh; the other cases rebuild or
        // leave the screen themselves and return.
        switch (button.field_146127_k) {
            case ID_PREV:
                page = Math.max(0, page - 1);
                break;
            case ID_NEXT:
                page = Math.min(lastPages - 1, page + 1);
                break;
            case ID_ADD:
                edit(null);
                return;
            case ID_BACK:
                close();
                return;
            case ID_KEY:
                // A second click cancels the capture; starting one clears any pending confirmation
                // because the key may change.
                captureActive = !captureActive;
                if (captureActive) {
                    confirmPending = false;
                }
                break;
            case ID_SAVE:
                save();
                return;
            case ID_DELETE:
                confirmDelete();
                return;
            case ID_CANCEL:
                backToList();
                return;
            default:
                // Row ids past the macros on this page (hidden rows) are ignored.
                if (button.field_146127_k >= ID_ROW && button.field_146127_k - ID_ROW < rowMacros.size()) {
                    edit(rowMacros.get(button.field_146127_k - ID_ROW));
                    return;
                }
                break;
        }
        refresh();
    }

    /**
     * Only the first action's text is loaded into the draft, and the same single text is written
     * back by save.
     */
    private void edit(ClientConfig.MacroConfig macro) {
        mode = Mode.EDIT;
        draftId = macro == null ? null : macro.id;
        draftName = macro == null || macro.name == null ? "" : macro.name;
        draftKey = macro == null ? "" : macro.keybind;
        draftText = macro == null ? "" : firstActionText(macro);
        captureActive = false;
        confirmPending = false;
        status = null;
        func_73866_w_();
    }

    /**
     * Drops the draft without saving; the page index is kept, so the list reopens on the same page
     * after clamping.
     */
    private void backToList() {
        mode = Mode.LIST;
        captureActive = false;
        confirmPending = false;
        status = null;
        func_73866_w_();
    }

    private void setStatus(String text, boolean error) {
        status = text;
        statusError = error;
        refresh();
    }

    private void save() {
        // Reads both fields first so the checks see what is on screen, even when no key event has
        // synced the drafts.
        draftName = nameBox.func_146179_b();
        draftText = textBox.func_146179_b();
        String text = draftText.trim();

        if (text.isEmpty()) {
            setStatus(Lang.tr("espectral.macros.needtext"), true);
            return;
        }
        if (draftKey.isEmpty()) {
            setStatus(Lang.tr("espectral.macros.needkey"), true);
            return;
        }
        if (MacroEngine.isReserved(KeyNames.keyCode(draftKey))) {
            setStatus(Lang.tr("espectral.macros.reserved"), true);
            return;
        }
        // The draft's id is passed along with the key to the conflict lookup.
        MacroEngine.Conflict conflict = MacroEngine.findConflict(draftKey, draftId);
        if (conflict != null) {
            // A key already taken by another macro always blocks; any other clash blocks only the
            // first save.
            if (conflict.fromMacro) {
                setStatus(Lang.tr("espectral.macros.dupkey", conflict.label), true);
                return;
            }
            if (!confirmPending) {
                confirmPending = true;
                setStatus(Lang.tr("espectral.macros.conflict", conflict.label), true);
                return;
            }
        }

        String name = draftName.trim();
        if (name.isEmpty()) {
            // A name is derived when left blank: "/warp home" becomes "warp home", and anything
            // left empty becomes "macro".
            String base = text.startsWith("/") ? text.substring(1).trim() : text;
            name = base.isEmpty() ? "macro" : (base.length() <= 40 ? base : base.substring(0, 40));
        }
        ClientConfig config = ClientConfig.getInstance();
        String id = draftId != null ? draftId : config.newMacroId(name);
        // The action type is "command" for text starting with "/" and "chat" otherwise; a false
        // return is reported as the macro limit being reached, and the editor stays open with the
        // draft.
        if (!config.putMacro(id, name, draftKey, text.startsWith("/") ? "command" : "chat", text)) {
            setStatus(Lang.tr("espectral.macros.full", ClientConfig.MAX_MACROS), true);
            return;
        }
        // On success the list is rebuilt, which reloads the config.
        backToList();
    }

    private void confirmDelete() {
        if (draftId == null) {
            return;
        }
        // The id is copied into a final local so the delete callback is tied to this macro alone.
        final String id = draftId;
        String label = draftName != null && !draftName.trim().isEmpty() ? draftName : draftId;
        GuiScreen grandparent = parent;
        // The confirmation returns to a new macros screen in LIST mode whose parent is this
        // screen's parent, so Back from it still reaches the original screen; the lambda removes
        // the macro by the saved id.
        field_146297_k.func_147108_a(new SuiteConfirmScreen(new SuiteMacrosScreen(grandparent),
                "espectral.macros.delete.title",
                Lang.tr("espectral.macros.delete.message", label),
                "espectral.macros.delete.confirm",
                () -> ClientConfig.getInstance().removeMacro(id)));
    }

    private void close() {
        // The config is written before the parent screen is shown.
        ClientConfig.getInstance().save();
        field_146297_k.func_147108_a(parent);
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        // During capture every key is taken: Escape only ends the capture, a reserved key or one
        // with no stored name shows an error and keeps capturing, and any other key becomes the
        // draft key.
        if (captureActive) {
            if (keyCode == Keyboard.KEY_ESCAPE) {
                captureActive = false;
            } else {
                if (MacroEngine.isReserved(keyCode)) {
                    setStatus(Lang.tr("espectral.macros.reserved"), true);
                    return;
                }
                String stored = KeyNames.keybindFor(keyCode);
                if (stored.isEmpty()) {
                    setStatus(Lang.tr("espectral.macros.needkey"), true);
                    return;
                }
                draftKey = stored;
                captureActive = false;
                confirmPending = false;
                status = null;
            }
            refresh();
            return;
        }
        // Outside capture, Escape leaves the editor for the list, or leaves the list and saves the
        // config.
        if (keyCode == Keyboard.KEY_ESCAPE) {
            if (mode == Mode.EDIT) {
                backToList();
            } else {
                close();
            }
            return;
        }
        if (mode == Mode.EDIT) {
            // Tab swaps focus between the two fields; if neither had focus, the name field gets
            // it.
            if (keyCode == Keyboard.KEY_TAB) {
                boolean nameFocused = nameBox.func_146206_l();
                nameBox.func_146195_b(!nameFocused);
                textBox.func_146195_b(nameFocused);
                return;
            }
            // Both fields receive the key, and a change to the text (not the name) withdraws a
            // pending conflict confirmation.
            String before = textBox.func_146179_b();
            nameBox.func_146201_a(typedChar, keyCode);
            textBox.func_146201_a(typedChar, keyCode);
            if (!before.equals(textBox.func_146179_b())) {
                confirmPending = false;
            }
            draftName = nameBox.func_146179_b();
            draftText = textBox.func_146179_b();
            refresh();
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        // The fields get the click only when the screen was and still is in EDIT mode, which is
        // when initEdit has built them.
        boolean editing = mode == Mode.EDIT;
        if (mouseButton == 0) {
            // Iterates over a copy because a button's action can rebuild the button list; only the
            // first button hit is handled.
            for (GuiButton button : new ArrayList<GuiButton>(this.field_146292_n)) {
                if (button.func_146116_c(field_146297_k, mouseX, mouseY)) {
                    button.func_146113_a(field_146297_k.func_147118_V());
                    func_146284_a(button);
                    return;
                }
            }
        }
        if (editing && mode == Mode.EDIT) {
            nameBox.func_146192_a(mouseX, mouseY, mouseButton);
            textBox.func_146192_a(mouseX, mouseY, mouseButton);
        }
    }

    @Override
    public void func_73876_c() {
        // Both fields are null in LIST mode.
        if (nameBox != null) nameBox.func_146178_a();
        if (textBox != null) textBox.func_146178_a();
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // The backdrop is painted only when the client has no world object.
        if (field_146297_k.field_71441_e == null) {
            MenuSkin.paintBackdrop(field_146294_l, field_146295_m);
        }
        SuitePainter.paintPanel(field_146294_l, field_146295_m);

        // Header: title plus a count badge.
        String titleKey = mode == Mode.EDIT
                ? (draftId != null ? "espectral.macros.edit" : "espectral.macros.new")
                : "espectral.macros.title";
        int headerY = 16;
        String title = Lang.tr(titleKey);
        Gfx.textGradient(title, innerX, headerY,
                SuiteTheme.accentGradientLeft(), SuiteTheme.accentGradientRight(), true);
        // The macro count and limit are drawn right after the title's width.
        Gfx.text("  " + ClientConfig.getInstance().getMacros().size() + "/" + ClientConfig.MAX_MACROS,
                innerX + field_146289_q.func_78256_a(title), headerY, 0xFF9AA0A8, false);

        if (mode == Mode.LIST) {
            if (rowMacros.isEmpty()) {
                // The empty-list notice sits at the same top the list rows start from.
                Gfx.text(Lang.tr("espectral.macros.empty"), innerX + 4, fieldsTopForList() + 6, 0xFF9AA0A8, false);
            }
            if (lastPages > 1) {
                // The page indicator is centred between the pager buttons at their height plus 6.
                Gfx.textCentered(Lang.tr("espectral.suite.page", page + 1, lastPages),
                        innerX + innerW / 2, prev.field_146129_i + 6, 0xFF9AA0A8, false);
            }
        } else {
            // Label width and y steps repeat initEdit's layout: the name row takes FIELD_H + 3 and
            // the key button row 20 + 3.
            int labelW = labelWidth();
            int y = fieldsTop;
            drawField(nameBox, Lang.tr("espectral.macros.name"),
                    Lang.tr("espectral.macros.name.hint"), y, labelW);
            Gfx.text(Lang.tr("espectral.macros.key"), innerX, y + FIELD_H + 3 + 6, 0xFFE8E6E1, false);
            y += FIELD_H + 3 + 20 + 3;
            drawField(textBox, Lang.tr("espectral.macros.text"),
                    Lang.tr("espectral.macros.text.hint"), y, labelW);
            y += FIELD_H + 3;
            // A status message replaces the key hint and is shown in accent colour when it is an
            // error; it is wrapped to the panel width at 10 px per line.
            String line = status != null ? status : Lang.tr("espectral.macros.key.hint");
            for (String part : SuitePainter.wrap(line, field_146289_q, innerW)) {
                Gfx.text(part, innerX, y,
                        status != null && statusError ? SuiteTheme.accentBright() : 0xFF9AA0A8, false);
                y += 10;
            }
        }

        // Buttons are drawn after the panel and text, and tooltips last so they sit on top.
        super.func_73863_a(mouseX, mouseY, partialTicks);
        SuiteButton.drawTooltips(this.field_146292_n, mouseX, mouseY, field_146294_l, field_146295_m);
    }

    private int fieldsTopForList() {
        // Matches the y the rebuild passes to initList as the rows' top.
        return 30;
    }

    private void drawField(GuiTextField box, String label, String hint, int y, int labelW) {
        int fieldX = innerX + labelW + 4;
        int fieldW = innerW - labelW - 4;
        Gfx.text(label, innerX, y + (FIELD_H - 8) / 2, 0xFFE8E6E1, false);
        // A translucent box behind the field, outlined in a different colour while the field has
        // focus.
        Gfx.fill(fieldX, y, fieldX + fieldW, y + FIELD_H, 0xA0000000);
        Gfx.outline(fieldX, y, fieldW, FIELD_H,
                box.func_146206_l() ? SuiteTheme.panelEdge() : SuiteTheme.accentHairline());
        box.func_146194_f();
        // The hint shows only while the field is empty.
        if (box.func_146179_b().isEmpty()) {
            Gfx.text(hint, fieldX + 8, y + (FIELD_H - 8) / 2, 0xFF9AA0A8, false);
        }
    }

    @Override
    public boolean func_73868_f() {
        return true;
    }
}
