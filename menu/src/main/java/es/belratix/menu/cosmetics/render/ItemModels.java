/*
 * Loads wearable cosmetic models from JSON into cached trees of class_630 parts and drives their
 * per-wearer rotations. item() reads a shipped model from the classpath on first request and
 * caches either the model or a MISSING marker in ITEMS. Along the way, parse and bakePart turn the
 * JSON into Parts whose Bones record which motion specs and state slots target them. Renderers
 * call rest or step to advance a wearer's MotionDriver.State array, then Part.setupAnim to write
 * the summed rotations onto the shared model parts before renderToBuffer draws them. tick() warms
 * equippable models once and, while the development property names a directory, polls file
 * modification times to swap cached models and dynamic textures in and out.
 */
package es.belratix.menu.cosmetics.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.belratix.menu.cosmetics.Catalog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The catalog of declarative wearable models, with development hot reload.
 *
 * <h2>The data model</h2>
 * An item is {@code {models-dir}/{id}.json}: a declarative bone tree of cubes attached to a
 * named part of the player rig. Shipped items are read from
 * {@code assets/espectral-menu/cosmetics/models/} on the classpath.
 *
 * <h2>The motion layer</h2>
 * Each bone carries declarative {@code motion} rules. The rules read a per-wearer
 * {@link es.belratix.menu.cosmetics.render.MotionDriver.State}. {@link Bone} sums every rule
 * that targets the bone into {@link class_630}'s own rotation fields.
 *
 * <h2>Hot reload</h2>
 * At most once a second the tick samples {@code models/} and {@code textures/} under the
 * directory named by {@value #DIR_PROPERTY}; a directory holding
 * {@code assets/espectral-menu/} is read in place as well. Changed files replace cached models.
 * Textures bind under {@code espectral-menu:textures/cosmetics_dev/}.
 */
public final class ItemModels {

    /** The development asset directory. */
    public static final String DIR_PROPERTY = "espectral.cosmetics.dir";

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");
    private static final String MODEL_PATH = "assets/espectral-menu/cosmetics/models/";
    private static final String DEV_TEXTURE_PATH = "textures/cosmetics_dev/";

    /** The vanilla player rig parts a cosmetic may decorate. */
    static final String[] PARTS = {
            "head", "body", "right_arm", "left_arm", "right_leg", "left_leg"
    };

    /** Slot names whose items are expected to have a model. */
    private static final Set<String> EQUIPPABLE_SLOTS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("espalda", "cuello", "cabeza")));

    /**
     * Cache of every id ever asked for, shipped or development. A ConcurrentHashMap cannot hold
     * null, so a failed load is stored as Item.MISSING; that also stops the classpath from being
     * probed again on every frame.
     */
    private static final Map<String, Item> ITEMS = new ConcurrentHashMap<>();
    /**
     * Item id to the identifier of its registered development texture; entries exist only while a
     * development overlay is open.
     */
    private static final Map<String, class_2960> DEV_TEXTURES = new ConcurrentHashMap<>();
    /**
     * Last seen modification time per watched file, keyed "m:id" for models and "t:id" for
     * textures so both share one map. It is read and written only by scan helpers and closeDev,
     * all reached from tick.
     */
    private static final Map<String, Long> MTIMES = new HashMap<>();
    /**
     * One reusable three-float buffer per thread that MotionDriver.accumulate fills, so posing a
     * bone allocates nothing per frame.
     */
    private static final ThreadLocal<float[]> SCRATCH = ThreadLocal.withInitial(() -> new float[3]);

    /**
     * The directory currently watched, or null when no overlay is open; a change of value forces
     * closeDev before rescanning.
     */
    private static Path devDir;
    /**
     * Time of the last scan in class_156.method_658 units; closeDev resets it to 0 so the next
     * valid tick scans at once.
     */
    private static long lastScanMs;
    /**
     * Set before the warm loop runs, so warming is attempted once even if a catalog entry throws.
     */
    private static boolean warmed;

    private ItemModels() {
    }

    /** The wearable model with the given id, or null. Loads the shipped model on first ask. */
    public static Item item(String id) {
        if (id == null) {
            return null;
        }
        // A hit on the MISSING marker returns null without retrying the load; only ITEMS.remove
        // (from scanModel or closeDev) lets the shipped file be read again.
        Item cached = ITEMS.get(id);
        if (cached != null) {
            return cached.missing ? null : cached;
        }

        // Both an absent resource and a parse failure come back as null here.
        Item model = loadBundled(id);
        if (model == null) {
            // An equippable item without a model would be invisible; say so at load.
            Catalog.Item definition = Catalog.get().item(id);
            if (definition != null && EQUIPPABLE_SLOTS.contains(definition.slot())) {
                LOGGER.warn("[espectral] cosmetic {} has no model file; it renders nothing", id);
            }
        }
        // The miss is cached too, so the warning above is logged at most once per id until the
        // entry is removed.
        ITEMS.put(id, model == null ? Item.MISSING : model);
        return model;
    }

    /** The state slot count a wearable's motion blocks declare - 0 for static or missing items. */
    public static int specCount(String id) {
        Item model = item(id);
        // Each spec owns one state slot, so this is the length a caller should give the states
        // array passed to rest, step and setupAnim.
        return model == null ? 0 : model.specs.length;
    }

    /**
     * The texture a wearable renders with.
     *
     * <p>A development texture bound under {@value #DEV_TEXTURE_PATH} takes priority; otherwise
     * the call delegates to {@link CosmeticTextures}.
     */
    public static class_2960 texture(String id) {
        class_2960 dev = DEV_TEXTURES.get(id);
        // A development texture wins only while it is registered; closeDev empties the map, which
        // falls back to CosmeticTextures.
        return dev != null ? dev : CosmeticTextures.texture(id);
    }

    // ---- the frame the renderer drives ----

    /**
     * Seeds a wearer's states at rest.
     *
     * <p>A missing or short {@code states} array is tolerated: only the prefix present is seeded.
     */
    public static void rest(String id, MotionDriver.State[] states) {
        Item item = item(id);
        if (item == null || states == null) {
            return;
        }
        // Clamping to the shorter length means a states array sized for an older version of the
        // model neither overflows nor blocks seeding: e.g. 3 specs and 2 states seed slots 0 and 1
        // only.
        int n = Math.min(item.specs.length, states.length);
        for (int i = 0; i < n; i++) {
            MotionDriver.neutral(item.specs[i], states[i]);
        }
    }

    /** Advances a wearer's states one step. */
    public static void step(String id, MotionDriver.State[] states, MotionDriver.Input in) {
        Item item = item(id);
        if (item == null || states == null) {
            return;
        }
        // Same shorter-of-two rule as rest; slot i is always advanced by spec i, matching the
        // order in which bakePart claimed slots.
        int n = Math.min(item.specs.length, states.length);
        for (int i = 0; i < n; i++) {
            MotionDriver.step(item.specs[i], states[i], in);
        }
    }

    // ---- hot reload ----

    /**
     * Once a tick: warms the shipped models and, at most once a second, rescans the directory
     * named by {@value #DIR_PROPERTY} for changed models and textures. With the property unset a
     * lingering development overlay is closed; shipped geometry and textures are unaffected.
     */
    public static void tick(class_310 client) {
        // Warming runs on every tick path, before the property check, so shipped models load even
        // when hot reload is off.
        warm();
        String property = System.getProperty(DIR_PROPERTY);
        // Clearing the property or setting it to blanks closes any open overlay, which reverts
        // items to their shipped models on their next item() call.
        if (property == null || property.trim().isEmpty()) {
            if (devDir != null) {
                closeDev();
            }
            return;
        }

        long now = class_156.method_658();
        // Throttle: a reading less than 1000 past the previous scan returns early; e.g. last scan
        // at 5000 and now 5600 skips, now 6000 scans.
        if (now - lastScanMs < 1000L) {
            return;
        }
        lastScanMs = now;

        // resolveDir runs only after the throttle, so a non-directory path is rechecked at the
        // same rate as scans.
        Path dir = resolveDir(property);
        if (dir == null) {
            if (devDir != null) {
                closeDev();
            }
            return;
        }
        // On the first valid directory devDir is null, so closeDev runs then too; it also zeroes
        // lastScanMs, so the tick after a switch scans again without waiting.
        if (!dir.equals(devDir)) {
            closeDev();
            devDir = dir;
            LOGGER.info("[espectral] cosmetics hot reload watching {}", dir);
        }

        try {
            // Only RuntimeExceptions are caught, so a failure inside one scan is logged and the
            // next throttled tick tries again.
            scan(dir);
        } catch (RuntimeException exception) {
            LOGGER.warn("[espectral] cosmetics hot reload failed: {}", exception.toString());
        }
    }

    /** Loads the shipped model of every equippable catalog item, once. */
    private static void warm() {
        if (warmed) {
            return;
        }
        warmed = true;
        // Only equippable slots are loaded, so an item in another slot is read only when something
        // asks for it.
        for (Catalog.Item definition : Catalog.get().items()) {
            if (!EQUIPPABLE_SLOTS.contains(definition.slot())) {
                continue;
            }
            item(definition.id());
        }
    }

    /** The trimmed property as a path if it names a directory, else null. */
    private static Path resolveDir(String property) {
        try {
            // Paths.get throws InvalidPathException, a RuntimeException, for strings the file
            // system cannot parse; that case also yields null.
            Path dir = Paths.get(property.trim());
            return Files.isDirectory(dir) ? dir : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Looks up the models and textures folders and checks the model JSON and texture PNG of each
     * equippable catalog item. Only catalog ids are watched, so a new file whose id is not in the
     * catalog is ignored.
     */
    private static void scan(Path dir) {
        Path models = dir.resolve("models");
        Path textures = dir.resolve("textures");
        // Two layouts are accepted: dir/models with dir/textures, or the resource tree
        // dir/assets/espectral-menu/cosmetics/models with
        // dir/assets/espectral-menu/textures/cosmetics. With neither, nothing is scanned.
        if (!Files.isDirectory(models)) {
            // Tolerate pointing at a directory that also contains assets/.
            Path assets = dir.resolve("assets").resolve("espectral-menu");
            if (Files.isDirectory(assets.resolve("cosmetics").resolve("models"))) {
                models = assets.resolve("cosmetics").resolve("models");
                textures = assets.resolve("textures").resolve("cosmetics");
            } else {
                return;
            }
        }

        for (Catalog.Item definition : Catalog.get().items()) {
            String id = definition.id();
            if (!EQUIPPABLE_SLOTS.contains(definition.slot())) {
                continue;
            }
            scanModel(id, models.resolve(id + ".json"));
            scanTexture(id, textures.resolve(id + ".png"));
        }
    }

    private static void scanModel(String id, Path file) {
        String key = "m:" + id;
        // A return of 0 means the file is absent, not a regular file or unreadable, so all three
        // count as deleted.
        long mtime = mtime(file);
        Long previous = MTIMES.get(key);
        if (mtime <= 0L) {
            // A model that was tracked and then vanished is dropped from ITEMS, so the next item()
            // call falls back to the shipped file; an id that was never tracked keeps whatever it
            // has.
            if (previous != null) {
                MTIMES.remove(key);
                ITEMS.remove(id);
            }
            return;
        }
        if (previous != null && previous == mtime) {
            return;
        }
        // The time is recorded before parsing, so a broken file is parsed once and not every
        // second; it stays MISSING until it is saved again.
        MTIMES.put(key, mtime);
        Item model = loadFile(id, file);
        // A development file that fails to parse caches MISSING, which hides the shipped model for
        // that id as well.
        ITEMS.put(id, model == null ? Item.MISSING : model);
    }

    private static void scanTexture(String id, Path file) {
        // Textures need the client instance to register; without it the scan skips textures but
        // still handles models.
        class_310 client = class_310.method_1551();
        if (client == null) {
            return;
        }
        String key = "t:" + id;
        long mtime = mtime(file);
        Long previous = MTIMES.get(key);
        if (mtime <= 0L) {
            if (previous != null) {
                MTIMES.remove(key);
                // Removing the map entry first means texture() stops returning the identifier
                // before the old texture is handed back to the client.
                class_2960 old = DEV_TEXTURES.remove(id);
                if (old != null) {
                    client.method_1531().method_4615(old);
                }
            }
            return;
        }
        if (previous != null && previous == mtime) {
            return;
        }

        // The image stays local until the dynamic texture takes it over; it is closed in the catch
        // only while still owned here.
        class_1011 image = null;
        try {
            try (InputStream in = Files.newInputStream(file)) {
                image = class_1011.method_4309(in);
            }
            // The identifier depends only on the id, so a changed file is registered again under
            // the same name and texture() keeps returning it.
            class_2960 texture = new class_2960("espectral-menu", DEV_TEXTURE_PATH + id + ".png");
            class_1043 dynamic = new class_1043(image);
            // From here the image belongs to the dynamic texture, so a later failure must not
            // close it through this variable.
            image = null;
            client.method_1531().method_4616(texture, dynamic);
            DEV_TEXTURES.put(id, texture);
            // The time is recorded only after a successful registration, so an unreadable PNG is
            // retried on every scan.
            MTIMES.put(key, mtime);
        } catch (Exception exception) {
            LOGGER.warn("[espectral] cosmetic texture {} could not be read: {}", file, exception.toString());
            if (image != null) {
                image.close();
            }
        }
    }

    private static long mtime(Path file) {
        try {
            // Uses milliseconds since the epoch, so a file dated exactly at the epoch would also
            // read as absent.
            return Files.isRegularFile(file) ? Files.getLastModifiedTime(file).toMillis() : 0L;
        } catch (Exception exception) {
            return 0L;
        }
    }

    private static void closeDev() {
        class_310 client = class_310.method_1551();
        if (client != null) {
            for (class_2960 id : DEV_TEXTURES.values()) {
                client.method_1531().method_4615(id);
            }
        }
        DEV_TEXTURES.clear();
        // Drop models loaded from the development directory; shipped ones load again on demand.
        for (String key : MTIMES.keySet()) {
            if (key.startsWith("m:")) {
                ITEMS.remove(key.substring(2));
            }
        }
        MTIMES.clear();
        devDir = null;
        lastScanMs = 0L;
    }

    // ---- shipped model loading ----

    private static Item loadBundled(String id) {
        // Resources are looked up by id, so the id must be a plain file name under MODEL_PATH.
        String path = MODEL_PATH + id + ".json";
        try (InputStream in = ItemModels.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            // A JSON root that is not an object makes getAsJsonObject throw; that, malformed JSON
            // and any exception thrown while baking all land in the catch below.
            return parse(id, new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(), path);
        } catch (Exception exception) {
            LOGGER.warn("[espectral] cosmetic model {} could not be read: {}", path, exception.toString());
            return null;
        }
    }

    private static Item loadFile(String id, Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            // Same parsing path as loadBundled, with the file path as the source label for logs.
            return parse(id, new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(), file.toString());
        } catch (Exception exception) {
            LOGGER.warn("[espectral] cosmetic model {} could not be read: {}", file, exception.toString());
            return null;
        }
    }

    // ---- parsing and baking ----

    private static Item parse(String id, JsonObject root, String source) {
        // Texture size defaults to 64 by 32 when the texture object or either field is absent, and
        // is passed to every part and cube.
        int texW = 64;
        int texH = 32;
        if (root.has("texture") && root.get("texture").isJsonObject()) {
            JsonObject texture = root.getAsJsonObject("texture");
            texW = intOr(texture, "width", 64);
            texH = intOr(texture, "height", 32);
        }

        // Any render value other than "translucent", including a misspelling, gives the cutout
        // render type in bakePart.
        String render = stringOr(root, "render", "cutout");
        String hideWith = stringOr(root, "hide_with", defaultHideAnchor(id));

        JsonArray parts = root.getAsJsonArray("parts");
        if (parts == null || parts.size() == 0) {
            return null;
        }

        List<Part> baked = new ArrayList<>(parts.size());
        // One spec list is shared by every part of the item, so state slots are numbered across
        // the whole item: if the first part's bones declare two rules they take slots 0 and 1, and
        // the second part's first rule takes slot 2.
        List<MotionDriver.Spec> specs = new ArrayList<>();
        for (JsonElement element : parts) {
            Part part = bakePart(id, element.getAsJsonObject(), texW, texH, render, specs);
            // A part that fails to bake is dropped alone, but an item with no surviving part is
            // treated as having no model.
            if (part != null) {
                baked.add(part);
            }
        }
        return baked.isEmpty() ? null : new Item(id, hideWith, Collections.unmodifiableList(baked),
                specs.toArray(new MotionDriver.Spec[0]));
    }

    /** The vanilla layer a wearable suppresses by default, from its catalog slot. */
    private static String defaultHideAnchor(String id) {
        Catalog.Item definition = Catalog.get().item(id);
        if (definition == null) {
            return "none";
        }
        // Slots other than "cabeza" and "espalda", such as "cuello", and items missing from the
        // catalog suppress nothing by default.
        if ("cabeza".equals(definition.slot())) {
            return "hat";
        }
        if ("espalda".equals(definition.slot())) {
            return "cape";
        }
        return "none";
    }

    private static Part bakePart(String id, JsonObject json, int texW, int texH, String render, List<MotionDriver.Spec> specs) {
        String partName = stringOr(json, "part", null);
        // Only the six names in PARTS are accepted; any other part name drops the whole part.
        if (partName == null || !isPlayerPart(partName)) {
            return null;
        }

        JsonArray bones = json.getAsJsonArray("bones");
        if (bones == null || bones.size() == 0) {
            return null;
        }

        // First pass: raw bones keyed by name.
        Map<String, BoneDef> byName = new LinkedHashMap<>();
        for (JsonElement element : bones) {
            BoneDef bone = BoneDef.parse(element.getAsJsonObject());
            // A bone without a name drops the whole part, as does any later check in this method.
            if (bone == null) {
                return null;
            }
            if (byName.put(bone.name, bone) != null) {
                return null; // Duplicate bone name.
            }
        }

        // Second pass: wire the tree. A bone with two parents is rejected by the BoneDef.parent guard.
        for (BoneDef bone : byName.values()) {
            for (String childName : bone.childNames) {
                BoneDef child = byName.get(childName);
                // An unknown child name or a child already claimed by another parent rejects the
                // part. Cycles get through this pass: with A listing B and B listing A, each gets
                // a parent, so neither is a root and neither is built.
                if (child == null || child.parent != null) {
                    return null;
                }
                child.parent = bone;
                bone.children.add(child);
            }
        }

        // Third pass: realize the tree under one root ModelPart.
        class_630 root = new class_630(texW, texH, 0, 0);
        Map<String, class_630> built = new LinkedHashMap<>();
        // Only parentless bones start a subtree; the LinkedHashMap keeps roots attached in
        // declaration order.
        for (BoneDef bone : byName.values()) {
            if (bone.parent == null) {
                buildBone(root, bone, texW, texH, built);
            }
        }

        List<Bone> bakedBones = new ArrayList<>(byName.size());
        for (BoneDef definition : byName.values()) {
            class_630 part = built.get(definition.name);
            // A bone never reached from a root, such as one in a cycle or one listing itself as a
            // child, has no built part, so the part is rejected here.
            if (part == null) {
                return null;
            }
            bakedBones.add(new Bone(definition, part));
        }

        // Fourth pass: flatten every motion rule that targets a bone onto that bone, claiming a
        // slot in the wearer's state array in first-declared order.
        for (Bone bone : bakedBones) {
            for (JsonElement motion : bone.def.motion) {
                MotionDriver.Spec spec = parseDriver(motion.getAsJsonObject());
                // A rule with an unknown type claims no state slot, so later rules shift down by
                // one.
                if (spec == null) {
                    continue;
                }
                // specs.size() before the add is the slot this rule will occupy, so bone indices
                // always grow in declaration order.
                bone.attach(spec, specs.size());
                specs.add(spec);
            }
        }

        return new Part(id, partName, "translucent".equals(render), root,
                bakedBones.toArray(new Bone[0]));
    }

    /** Realizes one bone and its subtree under {@code parent}. */
    private static void buildBone(class_630 parent, BoneDef def, int texW, int texH, Map<String, class_630> out) {
        // Each bone gets a fresh part sized to the item texture; the rest rotation set here is the
        // same value Bone stores as restX, restY and restZ.
        class_630 part = new class_630(texW, texH, 0, 0);
        part.method_2851(def.px, def.py, def.pz);
        part.field_3654 = def.rx;
        part.field_3675 = def.ry;
        part.field_3674 = def.rz;

        for (Cube cube : def.cubes) {
            // UV and mirror are set on the part just before each box is added, so every cube keeps
            // its own values.
            part.method_2850(cube.u, cube.v);
            part.field_3666 = cube.mirror;
            part.method_2849(cube.x, cube.y, cube.z, cube.w, cube.h, cube.d, cube.inflate, cube.mirror);
        }
        parent.method_2845(part);
        // The bone is recorded before its children are built; recursion depth equals the depth of
        // the bone tree.
        out.put(def.name, part);

        for (BoneDef child : def.children) {
            buildBone(part, child, texW, texH, out);
        }
    }

    private static MotionDriver.Spec parseDriver(JsonObject json) {
        MotionDriver.Spec spec = new MotionDriver.Spec();
        // A missing type passes null to typeOf; a negative result drops the rule.
        int drive = MotionDriver.typeOf(stringOr(json, "type", null));
        if (drive < 0) {
            return null;
        }
        spec.type = (byte) drive;
        spec.axis = MotionDriver.axisOf(stringOr(json, "axis", "x"));

        switch (drive) {
            case MotionDriver.TYPE_SWING:
                spec.rest = floatOr(json, "rest", 0f);
                // min and max default to rest, so a swing rule that gives only rest has a
                // zero-width range.
                spec.min = floatOr(json, "min", spec.rest);
                spec.max = floatOr(json, "max", spec.rest);
                // Clamped into 0.02 to 0.6: e.g. a stiffness of 0.9 becomes 0.6 and 0.01 becomes
                // 0.02; damping is bounded the same way to 0.5 to 0.98.
                spec.stiffness = clamp(floatOr(json, "stiffness", 0.18f), 0.02f, 0.6f);
                spec.damping = clamp(floatOr(json, "damping", 0.82f), 0.5f, 0.98f);
                spec.drag = floatOr(json, "drag", 0f);
                spec.fall = floatOr(json, "fall", 0f);
                spec.turn = floatOr(json, "turn", 0f);
                spec.sway = floatOr(json, "sway", 0f);
                break;
            case MotionDriver.TYPE_REACT:
                readOffsets(json, "sneak", spec.sneak);
                readOffsets(json, "sprint", spec.sprint);
                readOffsets(json, "airborne", spec.airborne);
                readOffsets(json, "glide", spec.glide);
                readOffsets(json, "swim", spec.swim);
                // rate is kept between 0.05 and 1; an absent value gives 0.2.
                spec.rate = clamp(floatOr(json, "rate", 0.2f), 0.05f, 1f);
                break;
            case MotionDriver.TYPE_HEAD_TURN:
                spec.gain = floatOr(json, "gain", 1f);
                // The JSON key "max" feeds maxAngle here, not spec.max as in the swing branch.
                spec.maxAngle = floatOr(json, "max", 30f);
                spec.decay = clamp(floatOr(json, "decay", 0.8f), 0.5f, 0.95f);
                break;
            case MotionDriver.TYPE_LAND:
                spec.impulse = floatOr(json, "impulse", 0f);
                spec.decay = clamp(floatOr(json, "decay", 0.8f), 0.5f, 0.95f);
                break;
            case MotionDriver.TYPE_FLAP:
                spec.closed = floatOr(json, "closed", 0f);
                spec.open = floatOr(json, "open", 0f);
                spec.beat = floatOr(json, "beat", 0f);
                spec.beatSpeed = floatOr(json, "beat_speed", 0.3f);
                break;
            default:
                break;
        }
        return spec;
    }

    private static void readOffsets(JsonObject json, String key, float[] out) {
        // An absent or non-object key leaves out exactly as the Spec created it; a present object
        // fills missing axes with 0.
        if (!json.has(key) || !json.get(key).isJsonObject()) {
            return;
        }
        JsonObject object = json.getAsJsonObject(key);
        out[0] = floatOr(object, "x", 0f);
        out[1] = floatOr(object, "y", 0f);
        out[2] = floatOr(object, "z", 0f);
    }

    private static boolean isPlayerPart(String name) {
        for (String part : PARTS) {
            if (part.equals(name)) {
                return true;
            }
        }
        return false;
    }

    // ---- the loaded model ----

    /** A loaded wearable: its bone tree, the state slots its drivers claimed, and the render hooks. */
    public static final class Item {
        /**
         * Shared marker for ids with no usable model: empty id, no parts and no specs, so it is
         * never returned by item().
         */
        static final Item MISSING = new Item("", "none", Collections.emptyList(), new MotionDriver.Spec[0], true);

        public final String id;
        public final String hideWith;
        public final List<Part> parts;
        /**
         * Length equals the number of state slots the item needs; index i pairs with states[i].
         */
        final MotionDriver.Spec[] specs;
        final boolean missing;

        Item(String id, String hideWith, List<Part> parts, MotionDriver.Spec[] specs) {
            this(id, hideWith, parts, specs, false);
        }

        private Item(String id, String hideWith, List<Part> parts, MotionDriver.Spec[] specs, boolean missing) {
            this.id = id;
            this.hideWith = hideWith;
            this.parts = parts;
            this.specs = specs;
            this.missing = missing;
        }
    }

    /** One decorated player-rig part: a root carrying no offset plus the bone hierarchy beneath it. */
    public static final class Part {
        /**
         * The rig part name, one of PARTS.
         */
        public final String part;
        private final String itemId;
        private final boolean translucent;
        private final class_630 root;
        private final Bone[] bones;

        Part(String itemId, String part, boolean translucent, class_630 root, Bone[] bones) {
            this.itemId = itemId;
            this.part = part;
            this.translucent = translucent;
            this.root = root;
            this.bones = bones;
        }

        /** The part's root model part, which carries the bones. */
        public class_630 root() {
            return root;
        }

        public class_1921 renderType(class_2960 texture) {
            // translucent is true only when the JSON render value was exactly "translucent".
            return translucent ? CosmeticTextures.cloth(texture) : CosmeticTextures.cutout(texture);
        }

        /** Applies the bone rotations from the wearer's per-item motion state, or rests them without one. */
        public void setupAnim(class_742 player) {
            // The model parts are cached per item and shared by every wearer, so this must run for
            // each player right before renderToBuffer, or the previous wearer's pose is drawn.
            WearerSims.Entry entry = player == null ? null : WearerSims.lookup(player.method_5667());
            MotionDriver.State[] states = entry == null ? null : entry.statesFor(itemId);
            // Without states every bone is set back to its rest rotation, which also clears a pose
            // left by another wearer.
            if (states == null) {
                for (Bone bone : bones) {
                    bone.rest();
                }
                return;
            }
            for (Bone bone : bones) {
                bone.pose(states);
            }
        }

        /** Draws the bone hierarchy with the given pose stack. */
        public void renderToBuffer(class_4587 pose, class_4588 buffer, int light, int overlay) {
            // Draws the root, which has no offset of its own, together with every bone built
            // beneath it.
            root.method_22698(pose, buffer, light, overlay);
        }
    }

    /** One bone as loaded: its model part plus the drivers targeting it. */
    static final class Bone {
        final BoneDef def;
        final class_630 part;
        final float restX;
        final float restY;
        final float restZ;
        /**
         * Specs targeting this bone, parallel to indices: drivers.get(i) reads states[indices[i]].
         */
        private final List<MotionDriver.Spec> drivers = new ArrayList<>(2);
        private int[] indices = new int[0];

        Bone(BoneDef def, class_630 part) {
            this.def = def;
            this.part = part;
            this.restX = def.rx;
            this.restY = def.ry;
            this.restZ = def.rz;
        }

        void attach(MotionDriver.Spec spec, int stateIndex) {
            drivers.add(spec);
            // Grows the array by one per rule; this runs only while baking, so the copy cost does
            // not reach the render path.
            int[] grown = new int[indices.length + 1];
            System.arraycopy(indices, 0, grown, 0, indices.length);
            grown[indices.length] = stateIndex;
            indices = grown;
        }

        void rest() {
            part.field_3654 = restX;
            part.field_3675 = restY;
            part.field_3674 = restZ;
        }

        void pose(MotionDriver.State[] states) {
            // The offsets are summed from zero and added to the rest rotation each frame, so poses
            // are absolute and never drift.
            float px = 0f;
            float py = 0f;
            float pz = 0f;
            float[] add = SCRATCH.get();
            for (int i = 0; i < indices.length; i++) {
                int index = indices[i];
                // Indices only grow, so the first one past the array means all later ones are too:
                // e.g. indices 3 and 5 with four states apply slot 3 only.
                if (index >= states.length) {
                    break;
                }
                // accumulate fills add with this rule's rotation offsets, which are summed per
                // axis.
                MotionDriver.accumulate(drivers.get(i), states[index], add);
                px += add[0];
                py += add[1];
                pz += add[2];
            }
            part.field_3654 = restX + px;
            part.field_3675 = restY + py;
            part.field_3674 = restZ + pz;
        }
    }

    // ---- parsing DTOs ----

    static final class BoneDef {
        /**
         * Required; duplicates within one part reject the part.
         */
        String name;
        float px;
        float py;
        float pz;
        float rx;
        float ry;
        float rz;
        /**
         * Names as written in JSON, resolved in bakePart's second pass into children and parent.
         */
        final List<String> childNames = new ArrayList<>(2);
        final List<BoneDef> children = new ArrayList<>(2);
        final List<Cube> cubes = new ArrayList<>(2);
        /** Raw driver objects, parsed after the bone tree is built. */
        final List<JsonElement> motion = new ArrayList<>(1);
        /**
         * Set by bakePart's second pass; a non-null value there rejects a second claim.
         */
        BoneDef parent;

        static BoneDef parse(JsonObject json) {
            BoneDef def = new BoneDef();
            def.name = stringOr(json, "name", null);
            if (def.name == null) {
                return null;
            }

            // Missing pivot or rotation arrays give zeros, and short ones are padded with zeros.
            float[] pivot = floats(json.getAsJsonArray("pivot"), 3);
            def.px = pivot[0];
            def.py = pivot[1];
            def.pz = pivot[2];

            float[] rotation = floats(json.getAsJsonArray("rotation"), 3);
            def.rx = rotation[0];
            def.ry = rotation[1];
            def.rz = rotation[2];

            JsonArray children = json.getAsJsonArray("children");
            if (children != null) {
                for (JsonElement child : children) {
                    // A child entry that is not a string primitive makes getAsString throw,
                    // failing the whole model load.
                    def.childNames.add(child.getAsString());
                }
            }

            JsonArray cubes = json.getAsJsonArray("cubes");
            if (cubes != null) {
                for (JsonElement cube : cubes) {
                    def.cubes.add(Cube.parse(cube.getAsJsonObject()));
                }
            }

            JsonArray motion = json.getAsJsonArray("motion");
            if (motion != null) {
                for (JsonElement rule : motion) {
                    // Rules are kept raw so slot numbering happens in bakePart's fourth pass,
                    // after all bones of the part are known.
                    def.motion.add(rule);
                }
            }
            return def;
        }
    }

    /** One cuboid with its box-UV. */
    static final class Cube {
        float x;
        float y;
        float z;
        float w;
        float h;
        float d;
        float inflate;
        int u;
        int v;
        boolean mirror;

        static Cube parse(JsonObject json) {
            Cube cube = new Cube();
            // from is the box corner and size its extent on each axis; missing values are 0.
            float[] from = floats(json.getAsJsonArray("from"), 3);
            float[] size = floats(json.getAsJsonArray("size"), 3);
            cube.x = from[0];
            cube.y = from[1];
            cube.z = from[2];
            cube.w = size[0];
            cube.h = size[1];
            cube.d = size[2];

            // Vanilla stores cube UVs as integer texel offsets; never hand it a fraction.
            float[] uv = floats(json.getAsJsonArray("uv"), 2);
            // Math.round rounds half up: a uv of 2.5 becomes 3, 2.4 becomes 2 and -0.5 becomes 0.
            cube.u = Math.round(uv[0]);
            cube.v = Math.round(uv[1]);
            cube.inflate = floatOr(json, "inflate", 0f);
            cube.mirror = boolOr(json, "mirror", false);
            return cube;
        }
    }

    // ---- small JSON helpers ----

    private static String stringOr(JsonObject json, String key, String fallback) {
        if (json == null || !json.has(key) || json.get(key).isJsonNull()) {
            return fallback;
        }
        // Gson's getAsString throws on an object or array value, which fails the whole load
        // through the caller's catch.
        return json.get(key).getAsString();
    }

    private static float floatOr(JsonObject json, String key, float fallback) {
        if (json == null || !json.has(key) || !json.get(key).isJsonPrimitive()) {
            return fallback;
        }
        // A primitive that is not numeric, such as a word string, makes getAsFloat throw; the same
        // holds for getAsInt below.
        return json.get(key).getAsFloat();
    }

    private static int intOr(JsonObject json, String key, int fallback) {
        if (json == null || !json.has(key) || !json.get(key).isJsonPrimitive()) {
            return fallback;
        }
        return json.get(key).getAsInt();
    }

    private static boolean boolOr(JsonObject json, String key, boolean fallback) {
        if (json == null || !json.has(key) || !json.get(key).isJsonPrimitive()) {
            return fallback;
        }
        return json.get(key).getAsBoolean();
    }

    private static float[] floats(JsonArray array, int length) {
        float[] out = new float[length];
        if (array == null) {
            return out;
        }
        // Extra array entries are ignored and missing ones stay 0: e.g. [1, 2] read with length 3
        // gives 1, 2, 0.
        for (int i = 0; i < length && i < array.size(); i++) {
            out[i] = array.get(i).getAsFloat();
        }
        return out;
    }

    private static float clamp(float value, float min, float max) {
        // e.g. clamp(0.99, 0.5, 0.98) gives 0.98 and clamp(0.3, 0.5, 0.98) gives 0.5; a NaN passes
        // through Math.min unchanged.
        return value < min ? min : Math.min(value, max);
    }
}
