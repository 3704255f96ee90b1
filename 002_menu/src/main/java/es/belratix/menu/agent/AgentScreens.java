/*
 * Turns the screen the client has open into JSON for the agent, and turns the short ids it hands
 * out back into on-screen rectangles. tree walks the screen's buttons, then text fields found by
 * reflection, then container slots. It numbers each list from zero behind the prefix w, t or s.
 * boundsFor parses such an id and rebuilds the same list through the same helpers, so an id only
 * points at the same widget while the screen and the order of its lists stay the same. Both
 * methods read the client's current screen with no locking of their own.
 */
package es.belratix.menu.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import es.belratix.menu.mixin.agent.GuiContainerAccessor;
import es.belratix.menu.mixin.agent.GuiScreenInvoker;
import es.belratix.menu.ui.SuiteConfirmScreen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiOptionSlider;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumChatFormatting;
import net.minecraftforge.fml.client.config.GuiSlider;

/**
 * Reads the current screen's widget tree into machine-readable form.
 *
 * <p>Forge 1.8.9 has no accessibility tree, so this module derives names from what the
 * widgets themselves carry:
 *
 * <ul>
 *   <li>name → {@link GuiButton#field_146126_j} (minus {@code §} colour codes), unless the
 *       screen labels the widget itself — {@link AgentLabeled}
 *       '{@code agentLabel(GuiButton)}' wins when non-null;</li>
 *   <li>bounds → {@code x/y/w/h};</li>
 *   <li>sliders → {@link GuiOptionSlider}/{@link GuiSlider} reported as type {@code slider};</li>
 *   <li>text fields → discovered by reflection over the screen's class hierarchy;</li>
 *   <li>containers → {@link Slot}s (coordinates via {@link GuiContainerAccessor}, item + lore).</li>
 * </ul>
 */
public final class AgentScreens {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private AgentScreens() {
    }

    /**
     * The current screen's widget tree, or a {@code NO_SCREEN} error. Ids index the current
     * screen's lists: {@code w<i>} buttons; {@code t<i>} text fields; {@code s<i>} container
     * slots. A screen change invalidates them.
     */
    public static JsonObject tree(final Minecraft mc) throws AgentException {
        // A null screen means the world is showing with no GUI, and that is reported as NO_SCREEN
        // rather than as an empty tree.
        final GuiScreen screen = mc.field_71462_r;
        if (screen == null) {
            throw new AgentException("NO_SCREEN",
                    "no screen is open (the game is showing the world)");
        }
        final JsonObject root = new JsonObject();
        root.addProperty("screen", screen.getClass().getSimpleName());
        // The title is filled in only for SuiteConfirmScreen; every other screen reports an empty
        // string.
        root.addProperty("title", title(screen));
        // A fresh ScaledResolution gives the size and scale of the frame in which every x/y/w/h
        // below is measured.
        final ScaledResolution res = new ScaledResolution(mc);
        root.addProperty("gui_width", Integer.valueOf(res.func_78326_a()));
        root.addProperty("gui_height", Integer.valueOf(res.func_78328_b()));
        root.addProperty("gui_scale", Integer.valueOf(res.func_78325_e()));

        final JsonArray widgets = new JsonArray();
        // buttons() returns a copy, so this loop is not disturbed if the screen rebuilds its own
        // list while it runs.
        final List<GuiButton> buttons = buttons(screen);
        for (int i = 0; i < buttons.size(); i++) {
            final GuiButton b = buttons.get(i);
            // The position in the copied list becomes the id. For example, the third button is w2,
            // and boundsFor later resolves it by parsing 2 and indexing the same list. Buttons are
            // never reported as focused.
            final JsonObject json = node("w" + i, typeOf(b), b.getClass().getSimpleName(),
                    label(screen, b), b.field_146128_h, b.field_146129_i, b.field_146120_f,
                    b.field_146121_g, b.field_146124_l, b.field_146125_m, false);
            widgets.add(json);
        }
        final List<GuiTextField> fields = textFields(screen);
        for (int i = 0; i < fields.size(); i++) {
            final GuiTextField f = fields.get(i);
            // Text fields have no label, so their name is empty and their contents go into the
            // extra value key. The same accessor feeds both enabled and visible.
            final JsonObject json = node("t" + i, "edit_box", "GuiTextField", "",
                    f.field_146209_f, f.field_146210_g, f.field_146218_h, f.field_146219_i,
                    f.func_146176_q(), f.func_146176_q(), f.func_146206_l());
            json.addProperty("value", f.func_146179_b());
            widgets.add(json);
        }
        root.add("widgets", widgets);
        // slots() returns null for screens that are not containers, so the key is left out rather
        // than sent as an empty array.
        final JsonArray slots = slots(screen);
        if (slots != null) {
            root.add("slots", slots);
        }
        return root;
    }

    /**
     * Live bounds for a widget id of the current screen, or {@code null} when the id does not
     * resolve.
     */
    public static Bounds boundsFor(final Minecraft mc, final String id) {
        final GuiScreen screen = mc.field_71462_r;
        // An id needs a kind letter plus at least one more character; anything shorter, or having
        // no screen open, resolves to null.
        if (screen == null || id == null || id.length() < 2) {
            return null;
        }
        final int index;
        try {
            // Everything after the first character must parse as an int: w12 gives 12, while wx or
            // w1.5 return null. w-1 parses, but the range checks below reject it.
            index = Integer.parseInt(id.substring(1));
        } catch (final NumberFormatException e) {
            return null;
        }
        // An unknown kind letter, or s on a screen that is not a container, falls through to the
        // final null.
        final char kind = id.charAt(0);
        if (kind == 'w') {
            final List<GuiButton> buttons = buttons(screen);
            if (index >= 0 && index < buttons.size()) {
                final GuiButton b = buttons.get(index);
                // Reads the same four fields that tree() reported, so the bounds match what the
                // agent was shown.
                return new Bounds(b.field_146128_h, b.field_146129_i, b.field_146120_f, b.field_146121_g);
            }
        } else if (kind == 't') {
            final List<GuiTextField> fields = textFields(screen);
            if (index >= 0 && index < fields.size()) {
                final GuiTextField f = fields.get(index);
                return new Bounds(f.field_146209_f, f.field_146210_g, f.field_146218_h, f.field_146219_i);
            }
        } else if (kind == 's' && screen instanceof GuiContainer) {
            final GuiContainer container = (GuiContainer) screen;
            if (index >= 0 && index < container.field_147002_h.field_75151_b.size()) {
                final Slot slot = (Slot) container.field_147002_h.field_75151_b.get(index);
                // Slot positions are relative to the container, so the accessor's left/top are
                // added. For example, a guiLeft of 88 plus a slot x of 8 gives 96. Every slot is a
                // fixed 16x16 box.
                final GuiContainerAccessor access = (GuiContainerAccessor) (Object) container;
                return new Bounds(access.espectral$guiLeft() + slot.field_75223_e,
                        access.espectral$guiTop() + slot.field_75221_f, 16, 16);
            }
        }
        return null;
    }

    /** Widget bounds snapshot (GUI-scaled pixels). */
    public static final class Bounds {
        public final int x;
        public final int y;
        public final int w;
        public final int h;

        Bounds(final int x, final int y, final int w, final int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Builds one widget entry with the key set shared by buttons and text fields; callers add
     * extra keys such as value afterwards.
     */
    private static JsonObject node(final String id, final String type, final String cls,
            final String text, final int x, final int y, final int w, final int h,
            final boolean enabled, final boolean visible, final boolean focused) {
        final JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("type", type);
        json.addProperty("class", cls);
        json.addProperty("text", text);
        json.addProperty("x", Integer.valueOf(x));
        json.addProperty("y", Integer.valueOf(y));
        json.addProperty("w", Integer.valueOf(w));
        json.addProperty("h", Integer.valueOf(h));
        json.addProperty("enabled", Boolean.valueOf(enabled));
        json.addProperty("visible", Boolean.valueOf(visible));
        json.addProperty("focused", Boolean.valueOf(focused));
        return json;
    }

    private static String title(final GuiScreen screen) {
        if (screen instanceof SuiteConfirmScreen) {
            return ((SuiteConfirmScreen) screen).titleText();
        }
        return "";
    }

    private static String label(final GuiScreen screen, final GuiButton b) {
        String custom = null;
        // A screen that implements AgentLabeled may name any button itself; if it returns null,
        // the button's own text is used.
        if (screen instanceof AgentLabeled) {
            custom = ((AgentLabeled) screen).agentLabel(b);
        }
        // A null label becomes an empty string instead of a null JSON value.
        final String raw = (custom != null) ? custom : b.field_146126_j;
        // Strip Minecraft colour codes (§c, …) from the label: keep only visible text.
        return (raw == null) ? "" : EnumChatFormatting.func_110646_a(raw);
    }

    private static String typeOf(final GuiButton b) {
        // Sliders stay in the same w numbering as buttons; only the reported type changes.
        if (b instanceof GuiOptionSlider || b instanceof GuiSlider) {
            return "slider";
        }
        return "button";
    }

    // ------------------------------------------------------ reflection reads

    static List<GuiButton> buttons(final GuiScreen screen) {
        // The cast through Object lets the mixin interface be applied to a GuiScreen. The list is
        // copied so that indices refer to a snapshot.
        return new ArrayList<GuiButton>(((GuiScreenInvoker) (Object) screen).espectral$buttons());
    }

    /**
     * Every non-null {@link GuiTextField} held in a field declared along the screen's class
     * hierarchy, each instance once.
     */
    static List<GuiTextField> textFields(final GuiScreen screen) {
        final List<GuiTextField> out = new ArrayList<GuiTextField>();
        // The walk starts at the concrete class and climbs up to, but not including, Object.
        // Fields of the subclass therefore come before inherited ones.
        for (Class<?> c = screen.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field f : c.getDeclaredFields()) {
                if (GuiTextField.class.isAssignableFrom(f.getType())) {
                    try {
                        // Needed so that private fields can be read.
                        f.setAccessible(true);
                        final Object v = f.get(screen);
                        // An instance held by two fields is added only once, so it gets a single t
                        // id.
                        if (v != null && !out.contains(v)) {
                            out.add((GuiTextField) v);
                        }
                    } catch (final ReflectiveOperationException e) {
                        // Non-readable field: skipped, the tree stays best-effort.
                    }
                }
            }
        }
        return out;
    }

    private static JsonArray slots(final GuiScreen screen) {
        if (!(screen instanceof GuiContainer)) {
            return null;
        }
        final GuiContainer container = (GuiContainer) screen;
        final GuiContainerAccessor access = (GuiContainerAccessor) (Object) container;
        final JsonArray out = new JsonArray();
        // Index i in this list is the s<i> id that boundsFor resolves against the same list.
        final List<Slot> list = container.field_147002_h.field_75151_b;
        for (int i = 0; i < list.size(); i++) {
            final Slot slot = list.get(i);
            final JsonObject json = new JsonObject();
            json.addProperty("id", "s" + i);
            json.addProperty("index", Integer.valueOf(i));
            json.addProperty("x", Integer.valueOf(access.espectral$guiLeft() + slot.field_75223_e));
            json.addProperty("y", Integer.valueOf(access.espectral$guiTop() + slot.field_75221_f));
            json.addProperty("w", Integer.valueOf(16));
            json.addProperty("h", Integer.valueOf(16));
            final ItemStack stack = slot.func_75211_c();
            // An empty slot reports only its id, index and bounds, with no item keys.
            if (stack != null) {
                final Object key = Item.field_150901_e.func_177774_c(stack.func_77973_b());
                // If the item has no registry key, the value is the string unknown instead of
                // null.
                json.addProperty("item", (key != null) ? key.toString() : "unknown");
                json.addProperty("count", Integer.valueOf(stack.field_77994_a));
                json.addProperty("name", EnumChatFormatting.func_110646_a(
                        stack.func_82833_r()));
                final NBTTagCompound display = stack.func_179543_a("display", false);
                // Lore is added only when a display compound exists and passes the func_150297_b
                // check for Lore. Each line is stripped of colour codes, as the name is.
                if (display != null && display.func_150297_b("Lore", 9)) {
                    final NBTTagList lore = display.func_150295_c("Lore", 8);
                    final JsonArray lines = new JsonArray();
                    for (int l = 0; l < lore.func_74745_c(); l++) {
                        lines.add(new JsonPrimitive(EnumChatFormatting.func_110646_a(
                                lore.func_150307_f(l))));
                    }
                    json.add("lore", lines);
                }
            }
            out.add(json);
        }
        return out;
    }
}
