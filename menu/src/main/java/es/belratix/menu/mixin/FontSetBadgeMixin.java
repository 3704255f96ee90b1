package es.belratix.menu.mixin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_377;
import net.minecraft.class_386;
import net.minecraft.class_390;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Prepends a bitmap glyph provider for the ⚛ (U+269B) and ★ (U+2605) codepoints, drawn
 * from the mod's {@code font/badge.png}, so the badge decorations render with the mod's
 * own glyphs. If the provider can't be built, the provider list is left unchanged.
 */
@Mixin(class_377.class)
public abstract class FontSetBadgeMixin {

    /** Resource id of the sprite sheet containing our two custom glyphs. */
    private static final class_2960 BADGE_SHEET =
        new class_2960("espectral-menu", "font/badge.png");

    @ModifyVariable(
        method = "method_2004",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 0
    )
    private List<class_390> espectral$prependBadgeGlyphs(List<class_390> providers) {
        try {
            class_310 mc = class_310.method_1551();
            // If there is no client or resource manager yet, the list is returned unchanged.
            if (mc == null || mc.method_1478() == null) return providers;
            // 2 glyphs on one row: U+269B (⚛) first, then U+2605 (★).
            class_386.class_387 builder = new class_386.class_387(
                BADGE_SHEET, 8, 7, Collections.singletonList("\u269B\u2605"));
            class_390 custom = builder.method_2039(mc.method_1478());
            // When the provider can't be built, the original list is used as is.
            if (custom == null) return providers;
            // A new list is built and the caller's list is never modified. Our provider comes
            // first, ahead of every existing one.
            List<class_390> out = new ArrayList<>(providers.size() + 1);
            out.add(custom);
            out.addAll(providers);
            return out;
        } catch (Throwable ignored) {
            return providers;
        }
    }
}
