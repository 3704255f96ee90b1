/*
 * Keeps, for each skin texture location, a map of which texels are opaque. It turns the overlay
 * regions of that map into voxel cubes attached to a fresh player model's wear parts. captureSkin
 * must run for a skin before getOrBuild can return anything for it, and it also discards sets
 * baked from that location's earlier pixels. Both maps are access-ordered LRU maps capped at 64
 * entries, and they are touched only inside synchronized static methods, so capture and building
 * share them under the class lock.
 */
package es.belratix.menu;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 3D skin layers: turns every opaque texel of the second ("overlay") skin layer into a one-pixel cube,
 * giving hair, hoodies and accessories depth. The pixels come from the downloaded skin as it is
 * uploaded ({@link #captureSkin}); the voxel parts are built per skin and model type on first use and
 * kept in a small LRU cache.
 *
 * <p>Each wear part is built as an ordinary model part with vanilla box UV mapping, as the wear part of
 * a player model ({@link VoxelSet#model}), so the posed model moves it like the vanilla layer.
 */
public final class SkinModelCache {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    /** Baked sets beyond this are dropped LRU-style (leavers, skin churn); captured skins too. */
    private static final int MAX_ENTRIES = 64;
    /** Oversized ("HD") skins skip the layer: the parts are read at 64-px skin offsets. */
    private static final int MAX_IMAGE_DIM = 64;

    /** The voxel wear parts of one skin (a part is null when its template lies outside the skin). */
    public static final class VoxelSet {
        /**
         * Each of these is the model's own wear part, returned by voxelPart after the voxels are
         * added to it.
         */
        public final class_630 hat;
        public final class_630 jacket;
        public final class_630 leftSleeve;
        public final class_630 rightSleeve;
        public final class_630 leftPants;
        public final class_630 rightPants;
        /** A whole player model whose wear parts are the voxel parts, for renderers that swap models. */
        public final class_591<?> model;

        VoxelSet(class_591<?> model, class_630 hat, class_630 jacket, class_630 leftSleeve, class_630 rightSleeve,
                class_630 leftPants, class_630 rightPants) {
            this.model = model;
            this.hat = hat;
            this.jacket = jacket;
            this.leftSleeve = leftSleeve;
            this.rightSleeve = rightSleeve;
            this.leftPants = leftPants;
            this.rightPants = rightPants;
        }
    }

    /** Which texels of a captured skin are opaque. */
    private record Pixels(boolean[] occupied, int width, int height) {}

    /** Receives one voxel: its texture offset and its corner in model pixels. */
    private interface VoxelSink {
        void voxel(int u, int v, float x, float y, float z);
    }

    /**
     * Captured opacity for each skin location, evicted by the same LRU rule.
     */
    private static final Map<class_2960, Pixels> SKINS = lru();
    /** Baked sets, keyed by skin location and model type. */
    private static final Map<String, VoxelSet> SETS = lru();

    private SkinModelCache() {}

    private static <K, V> Map<K, V> lru() {
        // Passing true as the third argument makes iteration follow access order. A get then
        // refreshes an entry, and removeEldestEntry drops the least recently used entry as soon as
        // a put brings the size to 65.
        return new LinkedHashMap<K, V>(MAX_ENTRIES + 1, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > MAX_ENTRIES;
            }
        };
    }

    /** Keeps which texels of a downloaded skin are opaque, and drops what was built from its old pixels. */
    public static synchronized void captureSkin(class_2960 location, class_1011 image) {
        // Set keys are the location plus "#slim" or "#wide", so this prefix matches both model
        // types baked for this location.
        String prefix = location + "#";
        // This runs before the size check, so even a rejected replacement discards sets built from
        // the previous image.
        SETS.keySet().removeIf(k -> k.startsWith(prefix));
        int w = image.method_4307();
        int h = image.method_4323();
        // A rejected image also removes the old pixels, so getOrBuild returns null for this skin
        // from then on.
        if (w <= 0 || h <= 0 || w > MAX_IMAGE_DIM || h > MAX_IMAGE_DIM) {
            SKINS.remove(location);
            return;
        }
        // The flags are stored row by row: texel (x, y) is at y * w + x, and a 64x64 skin needs
        // 4096 flags.
        boolean[] occupied = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Any non-zero alpha counts as a voxel, including half-translucent texels.
                occupied[y * w + x] = (image.method_61940(x, y) >>> 24) != 0;
            }
        }
        SKINS.put(location, new Pixels(occupied, w, h));
    }

    /**
     * The voxel parts for this skin and model type, or null when the skin's pixels were never
     * captured (still downloading, a built-in skin) or the skin is too large: the vanilla layer then
     * stays. The client is the game the parts are for.
     */
    public static synchronized VoxelSet getOrBuild(class_310 client, class_2960 skin, boolean slim) {
        if (skin == null) return null;
        // The model type is part of the key because one skin bakes differently for 3-px and 4-px arms.
        String key = skin + (slim ? "#slim" : "#wide");
        // A hit also refreshes the entry's LRU position.
        VoxelSet cached = SETS.get(key);
        if (cached != null) return cached;
        Pixels pixels = SKINS.get(skin);
        // Nothing is cached on failure, so the skin is looked at again on the next call.
        if (pixels == null) return null;
        VoxelSet built = build(pixels, slim);
        // A put beyond 64 entries drops the least recently used set.
        SETS.put(key, built);
        LOGGER.info("3D Skin Layers: baked {} voxel model for {}", slim ? "slim" : "wide", skin);
        return built;
    }

    /** Drops every built set (the next use builds again from the captured pixels). */
    public static synchronized void clear() {
        SETS.clear();
    }

    private static VoxelSet build(Pixels p, boolean slim) {
        // Every build uses a fresh model, so no two sets share parts.
        class_591<class_1309> model = new class_591<>(slim);
        // Slim arms are 3 pixels wide instead of 4, which changes both the box and its UV
        // footprint.
        int armW = slim ? 3 : 4;
        // The texture origins are the overlay regions of a 64x64 skin. The hat's shell sits 0.5
        // pixel out and the other wear layers 0.25.
        class_630 hat = voxelPart(model.field_3394, p, 32, 0, -4.0f, -8.0f, -4.0f, 8, 8, 8, 0.5f);
        class_630 jacket = voxelPart(model.field_3483, p, 16, 32, -4.0f, 0.0f, -2.0f, 8, 12, 4, 0.25f);
        class_630 leftSleeve = voxelPart(model.field_3484, p, 48, 48, -1.0f, -2.0f, -2.0f, armW, 12, 4, 0.25f);
        // In both cases the right arm ends at x=1: -3 + 4 wide, or -2 + 3 slim.
        class_630 rightSleeve = voxelPart(model.field_3486, p, 40, 32, slim ? -2.0f : -3.0f, -2.0f, -2.0f, armW, 12, 4,
                0.25f);
        class_630 leftPants = voxelPart(model.field_3482, p, 0, 48, -2.0f, 0.0f, -2.0f, 4, 12, 4, 0.25f);
        class_630 rightPants = voxelPart(model.field_3479, p, 0, 32, -2.0f, 0.0f, -2.0f, 4, 12, 4, 0.25f);
        return new VoxelSet(model, hat, jacket, leftSleeve, rightSleeve, leftPants, rightPants);
    }

    /** Bakes one part into the model's wear part, or gives null when its template lies outside the skin. */
    private static class_630 voxelPart(class_630 part, Pixels p, int texU, int texV, float minX, float minY,
            float minZ, int sizeX, int sizeY, int sizeZ, float inflate) {
        // This is the box UV footprint: 2*(sizeX+sizeZ) wide and sizeZ+sizeY tall. On a legacy
        // 64x32 skin, the body at v=32 needs 32+4+12=48 rows, so no voxels are built for it.
        if (texU + 2 * (sizeX + sizeZ) > p.width() || texV + sizeZ + sizeY > p.height()) return null;
        // Each voxel becomes a 1x1x1 cube at (x, y, z) on the wear part, textured from offset (u,
        // v), with 0.0f extra size and false as the last flag.
        voxelize((u, v, x, y, z) -> part.method_2850(u, v).method_2849(x, y, z, 1, 1, 1, 0.0f, false),
                p, texU, texV, minX, minY, minZ, sizeX, sizeY, sizeZ, inflate);
        return part;
    }

    /**
     * One cube per opaque texel of the box's six faces (vanilla box UV layout at texU, texV), placed
     * outside the face with its centre on the inflated shell, and textured so that its outer face
     * shows that texel.
     */
    private static void voxelize(VoxelSink sink, Pixels p, int texU, int texV, float minX, float minY, float minZ,
            int sx, int sy, int sz, float inflate) {
        float maxX = minX + sx;
        float maxY = minY + sy;
        float maxZ = minZ + sz;
        // The offset of a cube's inner side from the face. With inflate 0.25, out is -0.25, so a
        // cube on the maxX face spans maxX-0.25 to maxX+0.75 and its centre lies at maxX+0.25, on
        // the shell.
        float out = inflate - 0.5f;
        // b walks the rows and a the columns of the part's footprint, sz+sy by 2*(sx+sz); the
        // jacket, for example, is 4+12=16 rows by 24 columns from (16, 32).
        for (int b = 0; b < sz + sy; b++) {
            for (int a = 0; a < 2 * (sx + sz); a++) {
                int px = texU + a;
                int py = texV + b;
                // The bounds check in voxelPart keeps every px and py inside the captured image.
                if (!p.occupied()[py * p.width() + px]) continue;
                // A 1x1x1 box's own UV layout is 4 texels wide and 2 tall: its cap faces are at
                // columns 1 and 2 of the first row and its four sides fill the second row.
                // Subtracting that column and row from px and py therefore puts the chosen face of
                // the cube on this texel.
                if (b < sz) {
                    // Top row: the top face, then the bottom one; the rest of the row is unused.
                    if (a >= sz && a < sz + sx) {
                        // A cap-face texel gets a cube on the minY side, one per texel across x
                        // and z.
                        sink.voxel(px - 1, py, minX + a - sz, minY - 1 - out, maxZ - 1 - b);
                    } else if (a >= sz + sx && a < sz + 2 * sx) {
                        // A texel of the other cap face lies one column further over, hence px -
                        // 2, and its cube goes on the maxY side.
                        sink.voxel(px - 2, py, minX + a - sz - sx, maxY + out, maxZ - 1 - b);
                    }
                    continue;
                }
                // Side rows start after the sz cap rows, so row sz maps to minY.
                float y = minY + b - sz;
                if (a < sz) {
                    // After the cap rows, the column bands are, in order, the minX face (sz wide),
                    // the minZ face (sx), the maxX face (sz) and the maxZ face (sx).
                    sink.voxel(px, py - 1, minX - 1 - out, y, maxZ - 1 - a);
                } else if (a < sz + sx) {
                    sink.voxel(px - 1, py - 1, minX + a - sz, y, minZ - 1 - out);
                } else if (a < 2 * sz + sx) {
                    sink.voxel(px - 2, py - 1, maxX + out, y, minZ + a - sz - sx);
                } else {
                    // The maxZ face runs reversed in x: its first column maps to maxX - 1.
                    sink.voxel(px - 3, py - 1, maxX - 1 - (a - 2 * sz - sx), y, maxZ + out);
                }
            }
        }
    }
}
