package es.belratix.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * The features the suite lists, in display order: each with its id (the config bucket the code
 * reads), its category and the key it is bound to by default (a {@code key.keyboard.*} name, or
 * null). Names and descriptions are translation keys derived from the id.
 */
public final class FeatureRegistry {

    /** One feature of the suite. */
    public static final class Feature {
        public final String id;
        public final String category;
        public final String keybind;

        Feature(String id, String category, String keybind) {
            this.id = id;
            this.category = category;
            this.keybind = keybind;
        }
    }

    private static final List<Feature> ALL = List.of(
            new Feature("fullbright", "visual", null),
            new Feature("nofog", "visual", null),
            new Feature("clearwater", "visual", null),
            new Feature("lowfire", "visual", null),
            new Feature("zoom", "visual", "key.keyboard.z"),
            new Feature("fpsping", "hud", null),
            new Feature("coords", "hud", null),
            new Feature("healthstatus", "hud", null),
            new Feature("armorstatus", "hud", null),
            new Feature("potionstatus", "hud", null),
            new Feature("mediahud", "hud", null),
            new Feature("skin3d", "social", null),
            new Feature("tabheads", "social", null),
            new Feature("cosmetics", "social", null),
            new Feature("badges", "social", null),
            new Feature("macros", "tools", null),
            new Feature("mediaplayer", "tools", null));

    private FeatureRegistry() {}

    /** Every feature, in display order. */
    public static List<Feature> all() {
        return ALL;
    }

    /** The features of a category, or of every category for null. */
    public static List<Feature> available(String category) {
        List<Feature> out = new ArrayList<>();
        for (Feature f : ALL) {
            if (category == null || category.equals(f.category)) out.add(f);
        }
        return out;
    }

    /** The categories that hold at least one feature, in display order. */
    public static List<String> availableCategories() {
        List<String> out = new ArrayList<>();
        for (Feature f : ALL) {
            if (!out.contains(f.category)) out.add(f.category);
        }
        return out;
    }

    /** The feature with this id, or null. */
    public static Feature findById(String id) {
        for (Feature f : ALL) {
            if (f.id.equals(id)) return f;
        }
        return null;
    }

    public static String categoryKey(String category) {
        return "espectral.category." + category;
    }

    public static String nameKey(String id) {
        return "espectral.feature." + id;
    }

    public static String descriptionKey(String id) {
        return "espectral.feature." + id + ".desc";
    }
}
