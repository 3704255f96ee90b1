package es.belratix.menu;

import es.belratix.menu.media.MediaHudCard;
import es.belratix.menu.ui.Gfx;
import es.belratix.menu.ui.HudEditScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.I18n;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;

/**
 * The modular HUD: every block owns its own labelled rows, a shared
 * {@link #drawBlock} renders one anywhere, and {@link #blocks} works out the
 * content. {@link #draw} shows each active block at its saved position
 * ({@link HudLayout}), styled by {@link HudTheme}.
 */
public final class HudEngine {
    private HudEngine() {}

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
    private static boolean on(String id) {
        return ClientConfig.getInstance().isFeatureEnabled(id);
    }

    /** The active blocks for the current state, in their fixed draw order. */
    public static List<Block> blocks(Minecraft mc) {
        // Returns an empty list while mc, its player or the other required field is null, so
        // draw() simply has nothing to show.
        if (mc == null || mc.field_71439_g == null || mc.field_71441_e == null) return Collections.emptyList();
        EntityPlayerSP player = mc.field_71439_g;
        // Capacity 5 matches the five block kinds below.
        List<Block> out = new ArrayList<Block>(5);

        if (on("fpsping")) out.add(new Block("fpsping",
                Collections.singletonList(new Row(fpsPing(mc), null))));

        if (on("coords")) out.add(new Block("coords", Collections.singletonList(new Row(
                I18n.func_135052_a("espectral.hud.coords", fmt(player.field_70165_t),
                        fmt(player.func_174813_aQ().field_72338_b), fmt(player.field_70161_v),
                        facing(player)), null))));

        if (on("healthstatus")) out.add(new Block("healthstatus",
                Collections.singletonList(healthRow(player))));

        // Armor and potion blocks are added only when they have rows, so no empty box is ever
        // drawn.
        if (on("armorstatus")) {
            List<Row> armor = armorRows(player);
            if (!armor.isEmpty()) out.add(new Block("armorstatus", armor));
        }

        if (on("potionstatus")) {
            List<Row> potions = potionRows(player);
            if (!potions.isEmpty()) out.add(new Block("potionstatus", potions));
        }
        return out;
    }

    /** The health line with the heart that matches how the player is hurt. */
    static Row healthRow(EntityPlayer player) {
        float absorption = player.func_110139_bj();
        // The 0.05 threshold keeps a near-zero absorption value from switching both the text and
        // the heart.
        String line = absorption > 0.05F
                ? I18n.func_135052_a("espectral.hud.health.absorption", fmt(player.func_110143_aJ()),
                        fmt(player.func_110138_aP()), fmt(absorption))
                : I18n.func_135052_a("espectral.hud.health", fmt(player.func_110143_aJ()),
                        fmt(player.func_110138_aP()));
        // First match wins: the POISONED check outranks WITHERED, and both outrank the absorption
        // heart.
        HudIcon.Heart heart = player.func_70644_a(Potion.field_76436_u) ? HudIcon.Heart.POISONED
                : player.func_70644_a(Potion.field_82731_v) ? HudIcon.Heart.WITHERED
                : absorption > 0.05F ? HudIcon.Heart.ABSORBING : HudIcon.Heart.NORMAL;
        return new Row(line, HudIcon.heart(heart));
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps a dot separator whatever the default locale; 3.14159 becomes "3.1".
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /** FPS and the server-reported local ping, when the net handler is up. */
    private static String fpsPing(Minecraft mc) {
        String line = I18n.func_135052_a("espectral.hud.fps", Minecraft.func_175610_ah());
        // Ping is appended only when the net handler and this player's entry both exist; otherwise
        // the line is FPS alone.
        if (mc.func_147114_u() != null) {
            NetworkPlayerInfo info = mc.func_147114_u()
                    .func_175102_a(mc.field_71439_g.func_110124_au());
            if (info != null) {
                line += " | " + I18n.func_135052_a("espectral.hud.ping", info.func_178853_c());
            }
        }
        return line;
    }

    private static String facing(EntityPlayer player) {
        // The key is built from the direction's name, so each name needs its own
        // espectral.hud.facing.* entry.
        return I18n.func_135052_a("espectral.hud.facing." + player.func_174811_aO().func_176610_l());
    }

    private static List<Row> armorRows(EntityPlayer player) {
        List<Row> rows = new ArrayList<Row>(4);
        String[] labels = { "head", "chest", "legs", "feet" };
        for (int i = 0; i < 4; i++) {
            // Slot 3 - i pairs the labels head..feet with slots 3 down to 0; empty slots are
            // skipped.
            ItemStack stack = player.func_82169_q(3 - i);
            if (stack == null) continue;
            String label = I18n.func_135052_a("espectral.hud.armor." + labels[i]);
            // Items without durability show "--" instead of a count.
            if (!stack.func_77984_f()) {
                rows.add(new Row(label + ": --", HudIcon.item(stack)));
            } else {
                int max = stack.func_77958_k();
                // Clamped at 0; max 240 with damage 40 shows 200/240.
                int left = Math.max(0, max - stack.func_77952_i());
                rows.add(new Row(label + ": " + left + "/" + max, HudIcon.item(stack)));
            }
        }
        return rows;
    }

    private static List<Row> potionRows(EntityPlayer player) {
        List<Row> rows = new ArrayList<Row>();
        for (PotionEffect effect : player.func_70651_bq()) {
            Potion potion = Potion.field_76425_a[effect.func_76456_a()];
            // Effects whose id has no Potion entry are skipped.
            if (potion == null) continue;
            // The duration counts 20 per second: 1250 gives 62 seconds, shown as 1:02; negatives
            // clamp to 0.
            int seconds = Math.max(0, effect.func_76459_b() / 20);
            String line = I18n.func_135052_a(potion.func_76393_a()) + " "
                    + roman(effect.func_76458_c() + 1) + " "
                    + String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
            rows.add(new Row(line, HudIcon.effect(potion)));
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
    public static int rowWidth(FontRenderer font, Row row) {
        // This 3 px gap must match the tx advance in drawBlock or text runs past the box.
        return font.func_78256_a(row.text) + (row.icon != null ? row.icon.size() + 3 : 0);
    }

    /** The box size a block with these rows occupies: {width, height}. */
    public static int[] size(FontRenderer font, List<Row> rows) {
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

    /** Draw every active block at its saved position. */
    public static void draw(Minecraft mc, ScaledResolution res) {
        // Nothing draws while either game-settings flag is set.
        if (mc.field_71474_y.field_74330_P || mc.field_71474_y.field_74319_N) return;
        // While HudEditScreen is open this draws nothing, media card included.
        if (mc.field_71462_r instanceof HudEditScreen) return;
        // The media card draws before the empty check, so it shows even when no block is active.
        MediaHudCard.draw(res);

        List<Block> blocks = blocks(mc);
        if (blocks.isEmpty()) return;

        FontRenderer font = mc.field_71466_p;
        HudTheme theme = HudTheme.current();
        for (Block block : blocks) {
            int[] size = size(font, block.rows);
            // Position depends on the measured size, so measuring must come first.
            int[] pos = HudLayout.pos(block.id, res.func_78326_a(),
                    res.func_78328_b(), size[0], size[1]);
            drawBlock(mc, theme, block.rows, pos[0], pos[1], size[0], size[1]);
        }
        // Runs once after all blocks so state left by the last block's drawing does not carry into
        // what the caller draws next.
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** Draw one block's box and rows at an exact position. */
    public static void drawBlock(Minecraft mc, HudTheme theme, List<Row> rows,
            int x, int y, int w, int h) {
        // Fill goes first so the frame and rows draw over it.
        if (theme.hasFill()) {
            Gfx.fill(x, y, x + w, y + h, theme.fill);
        }
        if (theme.hasFrame()) Gfx.outline(x, y, w, h, theme.frame);

        int ry = y + 3;
        for (Row row : rows) {
            int rh = rowHeight(row);
            int tx = x + 3;
            if (row.icon != null) {
                // The icon is centred vertically in its row by (rh - size) / 2.
                row.icon.draw(mc, tx, ry + (rh - row.icon.size()) / 2);
                tx += row.icon.size() + 3;
            }
            // (rh - 8) / 2 centres an 8 px line; in an 18 px row the text starts 5 px down.
            Gfx.text(row.text, tx, ry + (rh - 8) / 2, theme.text, theme.shadow);
            ry += rh;
        }
    }
}
