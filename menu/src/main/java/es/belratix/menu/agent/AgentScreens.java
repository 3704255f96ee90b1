package es.belratix.menu.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import es.belratix.menu.Compat;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

/**
 * Snapshots the geometry of the current screen's widgets from the live client.
 *
 * <p>This is a pure read: it walks widgets and builds a JSON description, without simulating
 * anything. Only visible vanilla widgets are emitted, followed by any extras the screen exposes
 * through {@link AgentScreenExtras}.
 *
 * <p>Vanilla widget {@code id}s are positional ({@code w.N}) and therefore meant to be read
 * together with {@code x/y/w/h}.
 */
public final class AgentScreens {

    private AgentScreens() {
    }

    /** The current screen's widget tree, or {@code {open:false}} when no GUI is up. */
    public static JsonObject tree(class_310 minecraft) {
        JsonObject out = new JsonObject();
        // A null client is reported like a client with no screen open.
        class_437 screen = minecraft != null ? Compat.getScreen(minecraft) : null;
        if (screen == null) {
            out.addProperty("open", false);
            return out;
        }
        out.addProperty("open", true);
        out.addProperty("class", screen.getClass().getName());
        // A null title is sent as an empty string.
        out.addProperty("title", screen.method_25440() != null ? screen.method_25440().getString() : "");
        out.addProperty("width", screen.field_22789);
        out.addProperty("height", screen.field_22790);

        JsonArray widgets = new JsonArray();
        List<? extends class_364> children = screen.method_25396();
        // Counts only emitted widgets, so a widget that appears, hides or moves in the child order
        // shifts every later id.
        int idx = 0;
        for (class_364 child : children) {
            // Children that are not class_339 are skipped and take no index.
            if (!(child instanceof class_339)) {
                continue;
            }
            class_339 w = (class_339) child;
            // Hidden widgets are skipped and take no index.
            if (!w.field_22764) {
                continue;
            }
            JsonObject obj = new JsonObject();
            obj.addProperty("id", "w." + idx++);
            obj.addProperty("type", w.getClass().getSimpleName());
            obj.addProperty("text", Compat.widgetLabel(w));
            obj.addProperty("active", w.field_22763);
            obj.addProperty("x", w.field_22760);
            obj.addProperty("y", w.field_22761);
            obj.addProperty("w", w.method_25368());
            obj.addProperty("h", Compat.widgetHeight(w));
            widgets.add(obj);
        }
        // Widgets the screen draws itself, without a vanilla widget object; always reported active.
        if (screen instanceof AgentScreenExtras) {
            List<AgentWidget> extras = ((AgentScreenExtras) screen).agentWidgets();
            if (extras != null) {
                for (AgentWidget w : extras) {
                    JsonObject obj = new JsonObject();
                    // Extras keep their own ids, and nothing checks them against the positional
                    // "w.N" ids.
                    obj.addProperty("id", w.id());
                    obj.addProperty("type", w.type());
                    obj.addProperty("text", w.text());
                    obj.addProperty("active", true);
                    obj.addProperty("x", w.x());
                    obj.addProperty("y", w.y());
                    obj.addProperty("w", w.w());
                    obj.addProperty("h", w.h());
                    widgets.add(obj);
                }
            }
        }
        out.add("widgets", widgets);
        return out;
    }

    /** A widget's box in GUI coordinates. */
    public record Bounds(int x, int y, int w, int h) {}

    /** The box of the widget with this id in the current {@link #tree}, or null when there is none. */
    public static Bounds boundsFor(class_310 minecraft, String id) {
        JsonObject tree = tree(minecraft);
        if (!tree.has("widgets")) {
            return null;
        }
        for (JsonElement el : tree.getAsJsonArray("widgets")) {
            JsonObject w = el.getAsJsonObject();
            if (w.get("id").getAsString().equals(id)) {
                return new Bounds(w.get("x").getAsInt(), w.get("y").getAsInt(), w.get("w").getAsInt(), w.get("h").getAsInt());
            }
        }
        return null;
    }
}
