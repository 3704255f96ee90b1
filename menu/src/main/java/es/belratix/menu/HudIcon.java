/*
 * Immutable value describing the icon at the start of a HUD row. Each factory fills only the field
 * its kind uses and leaves the others null, so callers must check kind() before using heart(),
 * stack() or effect().
 */
package es.belratix.menu;

import net.minecraft.class_1291;
import net.minecraft.class_1799;

/**
 * The icon leading a HUD row: a heart (health), an item (armour) or a status effect (potions).
 * {@link Compat#drawIcon} paints it.
 */
public final class HudIcon {

    /** Which heart the health row shows. */
    public enum Heart { NORMAL, POISONED, WITHERED, ABSORBING }

    /** What the icon shows. */
    public enum Kind { HEART, ITEM, EFFECT }

    private final Kind kind;
    private final Heart heart;
    private final class_1799 stack;
    private final class_1291 effect;

    /**
     * Private, so only the factories create icons; this keeps kind and the filled field in step.
     */
    private HudIcon(Kind kind, Heart heart, class_1799 stack, class_1291 effect) {
        this.kind = kind;
        this.heart = heart;
        this.stack = stack;
        this.effect = effect;
    }

    public static HudIcon heart(Heart heart) {
        return new HudIcon(Kind.HEART, heart, null, null);
    }

    public static HudIcon item(class_1799 stack) {
        return new HudIcon(Kind.ITEM, null, stack, null);
    }

    public static HudIcon effect(class_1291 effect) {
        return new HudIcon(Kind.EFFECT, null, null, effect);
    }

    /** The square size in GUI pixels: hearts 9, items 16, effects 18. */
    public int size() {
        // The switch covers every Kind without a default, so adding a Kind will not compile until
        // it is given a size.
        return switch (kind) {
            case HEART -> 9;
            case ITEM -> 16;
            case EFFECT -> 18;
        };
    }

    public Kind kind() {
        return kind;
    }

    public Heart heart() {
        return heart;
    }

    public class_1799 stack() {
        return stack;
    }

    public class_1291 effect() {
        return effect;
    }
}
