package es.belratix.menu;

import es.belratix.menu.media.MediaHudCard;
import es.belratix.menu.mixin.MinecraftAccessor;
import es.belratix.menu.ui.HudEditScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_746;

/**
 * The modular HUD: every block owns its own labelled rows, a shared
 * {@link #drawBlock} renders one anywhere, and {@link #blocks} works out the
 * content once a tick ({@link #onTick}). {@link #draw} shows each active block at its saved position
 * ({@link HudLayout}), styled by {@link HudTheme}.
 */
public final class HudEngine {
    private static final HudEngine INSTANCE = new HudEngine();

    /** The blocks worked out on the last tick; drawn every frame until the next one. */
    private volatile List<Block> current = Collections.emptyList();

    private HudEngine() {}

    public static HudEngine getInstance() {
        return INSTANCE;
    }

    /** Works the blocks out for this tick's state. */
    public void onTick(class_310 mc) {
        current = blocks(mc);
    }

    /** One line of a block: the text and the icon leading it (nullable). */
    public static final class Row {
        public final String text;
        public final HudIcon icon;

        public Row(String text, HudIcon icon) { this.text = text; this.icon = icon; }
    }

    /** One drawable block: the layout id it is keyed by, and its rows. */
    public static final class Block {
        public final String id;
        public final List<Row> rows;

        public Block(String id, List<Row> rows) { this.id = id; this.rows = rows; }
    }

    /**
     * Block ids double as feature ids and layout keys, so renaming one means renaming all three.
     */
    public static boolean isEnabled(String id) {
        return ClientConfig.getInstance().isFeatureEnabled(id);
    }

    /** The active blocks for the current state, in their fixed draw order. */
    public static List<Block> blocks(class_310 mc) {
        // Returns an empty list while mc, its player or the other required field is null, so
        // draw() simply has nothing to show.
        if (mc == null || mc.field_1724 == null || mc.field_1687 == null) return Collections.emptyList();
        class_746 player = mc.field_1724;
        // Capacity 5 matches the five block kinds below.
        List<Block> out = new ArrayList<Block>(5);

        if (isEnabled("fpsping")) out.add(new Block("fpsping",
                Collections.singletonList(new Row(fpsPing(mc), null))));

        if (isEnabled("coords")) out.add(new Block("coords", Collections.singletonList(new Row(
                tr("espectral.hud.coords", fmt(player.method_23317()),
                        fmt(player.method_23318()), fmt(player.method_23321()),
                        facing(player)), null))));

        if (isEnabled("healthstatus")) out.add(new Block("healthstatus",
                Collections.singletonList(healthRow(player))));

        // Armor and potion blocks are added only when they have rows, so no empty box is ever
        // drawn.
        if (isEnabled("armorstatus")) {
            List<Row> armor = armorRows(player);
            if (!armor.isEmpty()) out.add(new Block("armorstatus", armor));
        }

        if (isEnabled("potionstatus")) {
            List<Row> potions = potionRows(player);
            if (!potions.isEmpty()) out.add(new Block("potionstatus", potions));
        }
        return out;
    }

    /** The health line with the heart that matches how the player is hurt. */
    static Row healthRow(class_1657 player) {
        float absorption = player.method_6067();
        // The 0.05 threshold keeps a near-zero absorption value from switching both the text and
        // the heart.
        String line = absorption > 0.05F
                ? tr("espectral.hud.health.absorption", fmt(player.method_6032()),
                        fmt(player.method_6063()), fmt(absorption))
                : tr("espectral.hud.health", fmt(player.method_6032()),
                        fmt(player.method_6063()));
        // First match wins: the POISONED check outranks WITHERED, and both outrank the absorption
        // heart.
        HudIcon.Heart heart = player.method_6059(class_1294.field_5899) ? HudIcon.Heart.POISONED
                : player.method_6059(class_1294.field_5920) ? HudIcon.Heart.WITHERED
                : absorption > 0.05F ? HudIcon.Heart.ABSORBING : HudIcon.Heart.NORMAL;
        return new Row(line, HudIcon.heart(heart));
    }

    /** The translated text as a plain string. */
    private static String tr(String key, Object... args) {
        return Compat.translatable(key, args).getString();
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps a dot separator whatever the default locale; 3.14159 becomes "3.1".
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /** FPS and the server-reported local ping, when the net handler is up. */
    private static String fpsPing(class_310 mc) {
        String line = tr("espectral.hud.fps", MinecraftAccessor.espectral$getFps());
        // Ping is appended only when the net handler and this player's entry both exist; otherwise
        // the line is FPS alone.
        class_634 handler = mc.method_1562();
        if (handler != null) {
            class_640 info = handler.method_2871(mc.field_1724.method_5667());
            if (info != null) {
                line += " | " + tr("espectral.hud.ping", info.method_2959());
            }
        }
        return line;
    }

    private static String facing(class_1657 player) {
        // The key is built from the direction's name, so each name needs its own
        // espectral.hud.facing.* entry.
        return tr("espectral.hud.facing." + player.method_5735().method_10151());
    }

    private static List<Row> armorRows(class_1657 player) {
        List<Row> rows = new ArrayList<Row>(4);
        String[] labels = { "head", "chest", "legs", "feet" };
        class_1304[] slots = { class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166 };
        for (int i = 0; i < 4; i++) {
            // The labels head..feet pair with the slots in the same order; empty slots are
            // skipped.
            class_1799 stack = player.method_6118(slots[i]);
            if (stack == null || stack.method_7960()) continue;
            String label = tr("espectral.hud.armor." + labels[i]);
            // Items without durability show "--" instead of a count.
            if (!stack.method_7963()) {
                rows.add(new Row(label + ": --", HudIcon.item(stack)));
            } else {
                int max = stack.method_7936();
                // Clamped at 0; max 240 with damage 40 shows 200/240.
                int left = Math.max(0, max - stack.method_7919());
                rows.add(new Row(label + ": " + left + "/" + max, HudIcon.item(stack)));
            }
        }
        return rows;
    }

    private static List<Row> potionRows(class_1657 player) {
        List<Row> rows = new ArrayList<Row>();
        for (class_1293 effect : player.method_6026()) {
            // Effects with no effect type are skipped.
            if (effect.method_5579() == null) continue;
            // The duration counts 20 per second: 1250 gives 62 seconds, shown as 1:02; negatives
            // clamp to 0.
            int seconds = Math.max(0, effect.method_5584() / 20);
            String line = tr(effect.method_5579().method_5567()) + " "
                    + roman(effect.method_5578() + 1) + " "
                    + String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
            rows.add(new Row(line, HudIcon.effect(effect.method_5579())));
        }
        return rows;
    }

    static String roman(int n) {
        String[] r = { "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X" };
        // 1 to 10 use the table; anything else, including 0 or negatives, prints as a plain
        // number, so 11 gives "11".
        return (n >= 1 && n <= 10) ? r[n - 1] : String.valueOf(n);
    }

    /** A row is as tall as its icon, with a floor so text-only rows read evenly. */
    public static int rowHeight(Row row) {
        // A 16 px icon gives 18; text-only rows are always 10.
        return row.icon != null ? Math.max(10, row.icon.size() + 2) : 10;
    }

    /** One row's width: icon + gap + text. */
    public static int rowWidth(class_327 font, Row row) {
        // This 3 px gap must match the tx advance in drawBlock or text runs past the box.
        return font.method_1727(row.text) + (row.icon != null ? row.icon.size() + 3 : 0);
    }

    /** The box size a block with these rows occupies: {width, height}. */
    public static int[] size(class_327 font, List<Row> rows) {
        int w = 0;
        // 6 is 3 px padding top and bottom, and w + 6 is 3 px each side, matching drawBlock's x +
        // 3 and y + 3. Two text rows 40 and 52 wide give {58, 26}.
        int h = 6;
        for (Row row : rows) {
            w = Math.max(w, rowWidth(font, row));
            h += rowHeight(row);
        }
        return new int[] { w + 6, h };
    }

    /** Draw every active block of the last tick at its saved position, on a GUI of this size. */
    public void draw(Object gfx, class_310 mc, int guiW, int guiH) {
        // Nothing draws while the HUD is hidden.
        if (Compat.hudHidden(mc)) return;
        // While HudEditScreen is open this draws nothing, media card included.
        if (mc.field_1755 instanceof HudEditScreen) return;
        // The media card draws before the empty check, so it shows even when no block is active.
        MediaHudCard.draw(gfx, mc, guiW, guiH);

        List<Block> blocks = current;
        if (blocks.isEmpty()) return;

        class_327 font = mc.field_1772;
        HudTheme theme = HudTheme.current();
        for (Block block : blocks) {
            int[] size = size(font, block.rows);
            // Position depends on the measured size, so measuring must come first.
            int[] pos = HudLayout.pos(block.id, guiW, guiH, size[0], size[1]);
            drawBlock(gfx, mc, theme, block.rows, pos[0], pos[1], size[0], size[1]);
        }
    }

    /** Draw one block's box and rows at an exact position. */
    public static void drawBlock(Object gfx, class_310 mc, HudTheme theme, List<Row> rows,
            int x, int y, int w, int h) {
        // Fill goes first so the frame and rows draw over it.
        if (theme.hasFill()) {
            Compat.uiFill(gfx, x, y, x + w, y + h, theme.fill);
        }
        if (theme.hasFrame()) Compat.uiOutline(gfx, x, y, w, h, theme.frame);

        int ry = y + 3;
        for (Row row : rows) {
            int rh = rowHeight(row);
            int tx = x + 3;
            if (row.icon != null) {
                // The icon is centred vertically in its row by (rh - size) / 2.
                Compat.drawIcon(gfx, mc, row.icon, tx, ry + (rh - row.icon.size()) / 2);
                tx += row.icon.size() + 3;
            }
            // (rh - 8) / 2 centres an 8 px line; in an 18 px row the text starts 5 px down.
            Compat.uiText(gfx, mc.field_1772, Compat.literal(row.text), tx, ry + (rh - 8) / 2, theme.text, theme.shadow);
            ry += rh;
        }
    }
}
