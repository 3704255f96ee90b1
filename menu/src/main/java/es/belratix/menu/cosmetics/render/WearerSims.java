package es.belratix.menu.cosmetics.render;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.Compat;
import es.belratix.menu.cosmetics.Catalog;
import es.belratix.menu.cosmetics.Cosmetics;
import es.belratix.menu.cosmetics.Loadout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10055;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_742;

/**
 * Single per-tick resolver for every visible wearer's rendered loadout and
 * motion.
 *
 * <p>{@link #loadoutFor} owns the dev preview hook: when
 * {@code espectral.cosmetics.preview} names catalog ids AND we are in a dev
 * environment, those items render on the LOCAL PLAYER ONLY (identified by
 * own-UUID compare; remote wearers are never overridden) with all flags
 * asserted so every variant shows. Remote wearers use
 * {@link Cosmetics#loadoutFor} unchanged.
 *
 * <p>{@link #tick} runs once per client tick: it refreshes each spawned
 * player's {@link Entry} loadout + input vector and steps the motion engine
 * for the nearest 8 wearers within 24 blocks; everyone else is held at rest.
 *
 * <p>{@link Entry#statesFor} reads the state set through a single volatile
 * reference, so it never tears against the tick thread.
 */
public final class WearerSims {
    private WearerSims() {}

    /** Dev preview hook: comma-separated catalog ids shown on the local player. */
    public static final String PREVIEW_PROPERTY = "espectral.cosmetics.preview";

    /** Per-tick simulation budget: at most the nearest N get full motion. */
    public static final int MAX_SIMULATED = 8;
    public static final float SIM_RANGE = 24f;

    private static final String[] NO_IDS = new String[0];
    private static final MotionDriver.State[][] NO_STATES = new MotionDriver.State[0][];

    /** Per-player render/sim state, keyed by uuid. */
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();

    /** Reused per-tick sort buffer. */
    private static final List<Entry> SORTED = new ArrayList<>();

    /** Lazily resolved dev-preview loadout (null = no preview / dev disabled). */
    private static Loadout previewLoadout;
    private static boolean previewResolved;

    /** Per-wearer state set, published as ONE volatile ref so readers never tear. */
    private static final class StateSet {
        final String[] ids;
        final MotionDriver.State[][] states;
        StateSet(String[] ids, MotionDriver.State[][] states) {
            this.ids = ids;
            this.states = states;
        }
    }

    /**
     * Per-player render/sim state, updated from {@link #tick} and
     * {@link #entryFor}; read by the render passes through {@link #statesFor}.
     */
    public static final class Entry {
        /**
         * Entry.uuid is the map key and is never reassigned.
         */
        final UUID uuid;
        /** Last resolved loadout (local-player preview override applied). */
        public Loadout loadout;
        /** Current motion-engine input, rewritten in place each tick. */
        final MotionDriver.Input input = new MotionDriver.Input();

        /** Motion integrator state set. Replaced wholesale when the loadout changes; read lock-free. */
        private volatile StateSet motion = new StateSet(NO_IDS, NO_STATES);

        float prevBodyRot, prevHeadRot, vySmooth;
        boolean hasPrev;
        /** True when this entry is inside the simulation budget this tick. */
        boolean simulated;
        /** Squared distance to the local player this tick. */
        double distSq;

        Entry(UUID uuid) {
            this.uuid = uuid;
        }

        /**
         * Sets the resolved loadout and (re)builds motion state on a CHANGE —
         * equal values keep the existing state.
         */
        void setLoadout(Loadout loadout) {
            // loadout must be non-null because equals is called on it. tick guarantees this, but
            // direct entryFor callers must ensure it too.
            if (loadout == this.loadout || loadout.equals(this.loadout)) return;
            this.loadout = loadout;
            // A new StateSet is published, rather than the old one being edited, so statesFor
            // always sees ids and states from the same set.
            this.motion = buildState(loadout);
        }

        /** Motion states for a catalog id on this wearer (null when none). */
        public MotionDriver.State[] statesFor(String itemId) {
            if (itemId == null) return null;
            // The volatile field is read once into a local, so ids and states below come from the
            // same set even if the loadout is swapped meanwhile.
            StateSet set = motion;
            for (int i = 0; i < set.ids.length; i++) {
                if (itemId.equals(set.ids[i])) return set.states[i];
            }
            return null;
        }

        /** Derives the motion-engine input from the player's current state. */
        void updateMotion(class_1657 p) {
            float bodyRot = p.field_6283;  // body yaw; the model root follows this
            float headRot = p.field_6241;
            float yawDelta = 0f, headYawDelta = 0f;
            // The first update has no previous rotation, so both deltas stay 0 instead of reading
            // the absolute yaw as a turn.
            if (hasPrev) {
                yawDelta = class_3532.method_15393(bodyRot - prevBodyRot);
                headYawDelta = class_3532.method_15393(headRot - prevHeadRot);
            } else {
                hasPrev = true;
            }
            prevBodyRot = bodyRot;
            prevHeadRot = headRot;

            float vy = (float) p.method_18798().field_1351;
            // Landing is tested against the smoothed value from before this tick's update. A fall
            // settling at vySmooth −0.4 with vy 0 fires. The average then drops to −0.2, which is
            // above −0.22, so it fires only once.
            boolean landing = vySmooth < -0.22f && vy > -0.05f;
            vySmooth += (vy - vySmooth) * 0.5f;

            boolean gliding = p.method_6128();
            boolean swimming = p.method_18376() == class_4050.field_18079;
            float yaw = (float) Math.toRadians(bodyRot);
            // This is the horizontal velocity component along the body yaw, so backwards movement
            // is negative.
            float forward =
                    (float) (-p.method_18798().field_1352 * Math.sin(yaw)
                            + p.method_18798().field_1350 * Math.cos(yaw));

            input.sneak = p.method_18276();
            input.sprint = p.method_5624();
            input.glide = gliding;
            input.swim = swimming;
            input.airborne = !Compat.isOnGround(p);
            input.speed = forward;
            // Only downward motion counts as falling; rising gives 0.
            input.fallSpeed = Math.max(0f, -vy);
            input.yawDelta = yawDelta;
            input.headYawDelta = headYawDelta;
            input.landing = landing;
            input.ageInTicks = p.field_6012;
        }

        /**
         * Runs real motion for every motion-bearing item this wearer wears.
         * A state array whose size no longer matches the model's spec count is
         * rebuilt in place before stepping.
         */
        void stepMotion() {
            StateSet set = motion;
            for (int i = 0; i < set.ids.length; i++) {
                String id = set.ids[i];
                MotionDriver.State[] states = set.states[i];
                // A model's spec count can differ from the one the array was built with. In that
                // case the array is rebuilt at rest in the published set instead of being indexed
                // out of range.
                if (ItemModels.specCount(id) != states.length) {
                    states = newArray(id);
                    set.states[i] = states;
                }
                ItemModels.step(id, states, input);
            }
        }

        /** Holds every item's motion at rest (unsimulated wearer or physics disabled). */
        void restMotion() {
            StateSet set = motion;
            for (int i = 0; i < set.ids.length; i++) {
                ItemModels.rest(set.ids[i], set.states[i]);
            }
        }

        private static StateSet buildState(Loadout loadout) {
            if (loadout == null || loadout.isEmpty()) return new StateSet(NO_IDS, NO_STATES);
            // Only these three slots carry motion, always in this order. ids and states stay
            // index-aligned.
            String[] slots = {"espalda", "cuello", "cabeza"};
            List<String> ids = new ArrayList<>(slots.length);
            List<MotionDriver.State[]> states = new ArrayList<>(slots.length);
            for (String slot : slots) {
                String id = loadout.forSlot(slot);
                // Items without motion specs get no entry, so statesFor returns null for them.
                if (id == null || ItemModels.specCount(id) <= 0) continue;
                ids.add(id);
                states.add(newArray(id));
            }
            return new StateSet(ids.toArray(new String[0]), states.toArray(new MotionDriver.State[0][]));
        }

        /** Allocates a state array sized to the model and parks its motion at rest. */
        private static MotionDriver.State[] newArray(String id) {
            MotionDriver.State[] array = new MotionDriver.State[ItemModels.specCount(id)];
            for (int i = 0; i < array.length; i++) array[i] = new MotionDriver.State();
            // Fresh states start at rest, so a new item does not snap from zeroed angles.
            ItemModels.rest(id, array);
            return array;
        }
    }

    /**
     * Resolves the rendered loadout for any wearer: the dev preview hook on the
     * local player (dev environment + preview property only), the regular
     * cosmetics lookup for everyone else, {@code null} unless {@code cosmetics}
     * is enabled.
     */
    public static Loadout loadoutFor(UUID uuid) {
        if (!ClientConfig.getInstance().isFeatureEnabled("cosmetics")) return null;
        if (previewActive() && isSelf(uuid)) {
            Loadout preview = previewLoadout();
            // If the preview resolves to nothing, the local player falls back to the regular
            // lookup.
            return preview != null ? preview : Cosmetics.loadoutFor(uuid);
        }
        return Cosmetics.loadoutFor(uuid);
    }

    /** True only under the dev preview hook (dev environment + non-empty property). */
    public static boolean previewActive() {
        String p = System.getProperty(PREVIEW_PROPERTY);
        return FabricLoader.getInstance().isDevelopmentEnvironment() && p != null && !p.trim().isEmpty();
    }

    /** The wearer of a player render state: the world's player with the state's entity id, or null. */
    public static UUID uuidOf(class_10055 state) {
        class_742 player = playerOf(state);
        return player == null ? null : player.method_5667();
    }

    /** The world's player a render state was filled from, or null. */
    public static class_742 playerOf(class_10055 state) {
        class_310 mc = class_310.method_1551();
        if (state == null || mc == null || mc.field_1687 == null) return null;
        for (class_742 p : mc.field_1687.method_18456()) {
            if (p.method_5628() == state.field_53528) return p;
        }
        return null;
    }

    private static boolean isSelf(UUID uuid) {
        class_310 mc = class_310.method_1551();
        return mc != null && mc.field_1724 != null && uuid.equals(mc.field_1724.method_5667());
    }

    /**
     * The dev-preview loadout (built once): valid catalog ids from the property,
     * flags asserted ON so every variant renders. Invalid ids are ignored.
     */
    public static Loadout previewLoadout() {
        if (previewResolved) return previewLoadout;
        // The flag is set before parsing, so an empty or invalid property is also parsed only
        // once. Later changes to the property are ignored.
        previewResolved = true;
        String prop = System.getProperty(PREVIEW_PROPERTY);
        if (prop == null || prop.trim().isEmpty()) return null;
        Map<String, String> bySlot = new LinkedHashMap<>(5);
        for (String raw : prop.split(",")) {
            String id = raw.trim().toLowerCase(Locale.ROOT);
            if (id.isEmpty()) continue;
            Catalog.Item item = Catalog.get().item(id);
            if (item == null) continue; // valid ids only
            // putIfAbsent keeps the first listed id for each slot.
            bySlot.putIfAbsent(item.slot(), id);
        }
        Set<String> allFlags = new HashSet<>(Arrays.asList("supporter", "mvp"));
        previewLoadout = Catalog.get()
                .filter(Catalog.get().fromMap(bySlot), allFlags);
        return previewLoadout;
    }

    /**
     * Entry for a wearer with a freshly resolved loadout. Entries are created
     * lazily and persist across ticks so motion state carries over.
     */
    public static Entry entryFor(UUID uuid, Loadout loadout) {
        Entry e = ENTRIES.get(uuid);
        if (e == null) {
            e = new Entry(uuid);
            ENTRIES.put(uuid, e);
        }
        e.setLoadout(loadout); // builds motion state only on a change
        return e;
    }

    /** Drops every entry. Ticks reseed them. */
    public static void clear() {
        ENTRIES.clear();
    }

    /** Lookup without creation. */
    public static Entry lookup(UUID uuid) {
        return uuid == null ? null : ENTRIES.get(uuid);
    }

    /**
     * Once-per-client-tick resolver: refresh loadouts + inputs, then pick the
     * simulated wearers and step or rest each entry's motion.
     */
    public static void tick(class_310 mc) {
        // Models tick even when there is no world, because this runs before the early return.
        ItemModels.tick(mc);
        if (previewActive() && !previewResolved) previewLoadout(); // warm-up
        if (mc == null || mc.field_1687 == null || mc.field_1724 == null) {
            // Without a world or local player, every entry is dropped, so motion restarts from
            // rest on rejoin.
            if (!ENTRIES.isEmpty()) ENTRIES.clear();
            return;
        }
        List<class_742> players = mc.field_1687.method_18456();
        double px = mc.field_1724.method_23317();
        double py = mc.field_1724.method_23318();
        double pz = mc.field_1724.method_23321();

        SORTED.clear();
        for (class_742 p : players) {
            Loadout loadout = loadoutFor(p.method_5667());
            if (loadout == null) {
                // A wearer who stops resolving a loadout loses their motion state at once.
                ENTRIES.remove(p.method_5667());
                continue;
            }
            Entry e = entryFor(p.method_5667(), loadout);
            e.updateMotion(p);
            double dx = p.method_23317() - px;
            double dy = p.method_23318() - py;
            double dz = p.method_23321() - pz;
            e.distSq = dx * dx + dy * dy + dz * dz;
            // The flag is reset every tick, so last tick's budget never leaks into this one.
            e.simulated = false;
            SORTED.add(e);
        }

        // Simulation budget: the nearest MAX_SIMULATED within SIM_RANGE get
        // motion, the rest render at rest.
        SORTED.sort((a, b) -> Double.compare(a.distSq, b.distSq));
        int simulated = 0;
        for (Entry e : SORTED) {
            // The list is sorted ascending, so the first entry out of range (24² = 576) or over
            // the budget ends the loop for everyone after it.
            if (e.distSq > (double) SIM_RANGE * SIM_RANGE || simulated >= MAX_SIMULATED) break;
            e.simulated = true;
            simulated++;
        }

        boolean physics = Cosmetics.physicsEnabled();
        for (Entry e : SORTED) {
            // Unsimulated wearers are actively held at rest each tick, so they stay at rest
            // instead of keeping their last simulated pose.
            if (e.simulated && physics) e.stepMotion();
            else e.restMotion();
        }

        // Drop entries for players that left.
        if (ENTRIES.size() > SORTED.size()) {
            Iterator<Map.Entry<UUID, Entry>> it = ENTRIES.entrySet().iterator();
            while (it.hasNext()) {
                if (!containsEntry(SORTED, it.next().getValue())) it.remove();
            }
        }
    }

    /** Identity membership test without allocating a set per tick. */
    private static boolean containsEntry(List<Entry> list, Entry e) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == e) return true;
        }
        return false;
    }
}
