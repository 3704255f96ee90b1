/*
 * Holds the fixed, ordered list of suite features and answers queries over it: the whole list, the
 * features of one category, and the distinct categories in order of first appearance. It also
 * builds translation keys by plain concatenation, so each key follows from the id or category
 * alone.
 */
package es.belratix.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * The features the suite lists, in display order: each with its id (the config bucket the code
 * reads) and its category. Names and descriptions are translation keys derived from the id.
 */
public final class FeatureRegistry {

    /** One feature of the suite. */
    public static final class Feature {
        public final String id;
        public final String category;

        Feature(String id, String category) {
            this.id = id;
            this.category = category;
        }
    }

    /**
     * List.of makes the list immutable, so all() can hand it out directly. The order here is the
     * display order, and the first feature of each category fixes where that category appears in
     * availableCategories.
     */
    private static final List<Feature> ALL = List.of(
            new Feature("fullbright", "visual"),
            new Feature("nofog", "visual"),
            new Feature("clearwater", "visual"),
            new Feature("lowfire", "visual"),
            new Feature("zoom", "visual"),
            new Feature("fpsping", "hud"),
            new Feature("coords", "hud"),
            new Feature("healthstatus", "hud"),
            new Feature("armorstatus", "hud"),
            new Feature("potionstatus", "hud"),
            new Feature("mediahud", "hud"),
            new Feature("skin3d", "social"),
            new Feature("tabheads", "social"),
            new Feature("cosmetics", "social"),
            new Feature("badges", "social"),
            new Feature("macros", "tools"),
            new Feature("mediaplayer", "tools"));

    private FeatureRegistry() {}

    /** Every feature, in display order. */
    public static List<Feature> all() {
        return ALL;
    }

    /** The features of a category, or of every category for null. */
    public static List<Feature> available(String category) {
        // Builds a fresh list on each call. A category with no features, such as an unknown name,
        // gives an empty list.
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
            // The linear contains check keeps first-seen order; with the list above the result is
            // visual, hud, social, tools.
            if (!out.contains(f.category)) out.add(f.category);
        }
        return out;
    }

    public static String categoryKey(String category) {
        // For example, "hud" gives espectral.category.hud.
        return "espectral.category." + category;
    }

    public static String nameKey(String id) {
        return "espectral.feature." + id;
    }

    public static String descriptionKey(String id) {
        // This is the name key with ".desc" added; for example, "zoom" gives
        // espectral.feature.zoom.desc.
        return "espectral.feature." + id + ".desc";
    }
}
