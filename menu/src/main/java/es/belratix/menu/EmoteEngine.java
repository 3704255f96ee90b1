/*
 * Plays one emote at a time for the local player on the client. Each client tick opens or closes
 * the emote wheel on the emote key and cancels the running emote when any stop condition holds.
 * Each model pose call asks EmotePose for per-part deltas at the elapsed time, scales them by the
 * blend weight and writes them onto the model parts. start and stop set and clear the shared
 * active id and start time that both paths read, and pose also ends timed emotes once their
 * duration passes.
 */
package es.belratix.menu;

import es.belratix.menu.cosmetics.Cosmetics;
import es.belratix.menu.ui.EmoteWheelScreen;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_437;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_746;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Owns emote activation, cancellation and the ModelPart pose writes. */
public final class EmoteEngine {

    private static final Logger LOGGER = LogManager.getLogger("espectral-emotes");

    /** Dev-only: force emotes unlocked when no MVP entitlement is present. */
    public static final String PREVIEW_PROPERTY = "espectral.emotes.preview";

    public static final String[] EMOTES = {
            EmotePose.WAVE, EmotePose.BOW, EmotePose.CLAP, EmotePose.SIT, EmotePose.INVOCATION
    };

    private static final EmoteEngine INSTANCE = new EmoteEngine();

    /**
     * Scratch buffer of PARTS * STRIDE = 7 * 6 = 42 floats, reused on every pose call;
     * EmotePose.write zeroes it before each fill.
     */
    private final float[] pose = new float[EmotePose.PARTS * EmotePose.STRIDE];
    /**
     * Both onClientTick and pose copy this into a local once, so a stop during the call cannot
     * change the id halfway through.
     */
    private volatile String active;
    private volatile long startedMillis;
    /**
     * Hurt counter seen on the last tick; only a rise above it counts as damage in stopCheck.
     */
    private int lastHurtTime;
    /**
     * Starts at 0, so the first key press is never held back by the debounce.
     */
    private long wheelClosedAt;

    private EmoteEngine() {
    }

    public static EmoteEngine getInstance() {
        return INSTANCE;
    }

    public String active() {
        return active;
    }

    public void noteWheelClosed() {
        wheelClosedAt = System.currentTimeMillis();
    }

    /**
     * The preview property unlocks emotes only in a development environment, and
     * Cosmetics.emotesEnabled must still be true.
     */
    public static boolean canEmote() {
        boolean mvp = Cosmetics.ownMvp();
        if (!mvp && FabricLoader.getInstance().isDevelopmentEnvironment()
                && Boolean.getBoolean(PREVIEW_PROPERTY)) {
            mvp = true;
        }
        return mvp && Cosmetics.emotesEnabled();
    }

    public void onClientTick(class_310 client) {
        if (EspectralClient.EMOTE_KEY == null) {
            return;
        }
        class_437 current = Compat.getScreen(client);
        // A press closes the wheel if it is showing. Otherwise it opens the wheel only when a
        // player exists, no screen is shown and more than 250 ms have passed since
        // noteWheelClosed: a close at 1000 ms and a press at 1200 ms gives 200, which is ignored.
        if (EspectralClient.EMOTE_KEY.method_1436()) {
            if (current instanceof EmoteWheelScreen) {
                current.method_25419();
            } else if (client.field_1724 != null && current == null
                    // Debounce: don't reopen the wheel right after it was closed.
                    && System.currentTimeMillis() - wheelClosedAt > 250L) {
                if (canEmote()) {
                    Compat.open(client, new EmoteWheelScreen());
                } else {
                    LOGGER.debug("Emote wheel suppressed: emotes not unlocked");
                }
            }
        }

        String id = active;
        // While idle, the hurt baseline keeps tracking the player so that damage taken earlier
        // cannot cancel a later emote.
        if (id == null) {
            if (client.field_1724 != null) {
                lastHurtTime = client.field_1724.field_6235;
            }
            return;
        }
        // The baseline moves only when the emote survives, so it is compared against the previous
        // tick's value.
        if (stopCheck(client, current)) {
            stop();
        } else if (client.field_1724 != null) {
            lastHurtTime = client.field_1724.field_6235;
        }
    }

    public void start(String id) {
        active = id;
        startedMillis = System.currentTimeMillis();
        class_310 client = class_310.method_1551();
        // Resets the baseline at start so that hurt time already present does not cancel the new
        // emote; 0 is used when there is no player.
        lastHurtTime = client.field_1724 != null ? client.field_1724.field_6235 : 0;
    }

    public void stop() {
        active = null;
    }

    /**
     * Returns true on the first reason found: no player or world, a failed player-state check, new
     * damage, a foreign screen, or one of the eight option keys held.
     */
    private boolean stopCheck(class_310 client, class_437 current) {
        class_746 player = client.field_1724;
        if (player == null || client.field_1687 == null) {
            return true;
        }
        if (player.method_7325() || !player.method_5805() || player.field_5988) {
            return true;
        }
        if (player.field_6235 > lastHurtTime) { // took damage
            return true;
        }
        // Any screen except our own wheel cancels (inventory, pause, chat, signs…).
        if (current != null && !(current instanceof EmoteWheelScreen)) {
            return true;
        }
        class_315 options = client.field_1690;
        return options.field_1894.method_1434() || options.field_1881.method_1434()
                || options.field_1913.method_1434() || options.field_1849.method_1434()
                || options.field_1903.method_1434() || options.field_1832.method_1434()
                || options.field_1886.method_1434() || options.field_1904.method_1434();
    }

    /**
     * Blends the active emote over the model's current pose for the local player.
     * Kept allocation-free: one reused buffer.
     */
    public void pose(class_591<?> model, class_1309 entity) {
        String id = active;
        if (id == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        // Compares entity ids so that only the local player's own model is posed.
        if (player == null || entity == null || entity.method_7325()
                || entity.method_5628() != player.method_5628()) {
            return; // another player's model: never animate peers from our state
        }
        if (!canEmote()) {
            return;
        }

        // Elapsed seconds since start. Timed emotes stop at their duration, for example the wave
        // at t >= 1.8. Sit and invocation return -1 and end only through stopCheck or stop.
        float t = (System.currentTimeMillis() - startedMillis) / 1000.0f;
        float d = EmotePose.duration(id);
        if (d > 0f && t >= d) {
            stop();
            return;
        }
        // At t = 0.125 s the weight is smoothstep(0.125 / 0.25) = 0.5. Timed clips also fade out
        // over their last 0.25 s.
        float weight = EmotePose.blendWeight(id, t);
        if (weight <= 0f) {
            return;
        }

        // An unknown id returns false and leaves the model untouched.
        if (!EmotePose.write(id, t, Cosmetics.reducedMotion(), pose)) {
            return;
        }

        // Whole-body root first (sitting), then the parts; identity parts skipped.
        int rIdx = EmotePose.ROOT * EmotePose.STRIDE;
        // The root offset goes on every mapped part, including parts with no own deltas. Sitting
        // at full weight lowers each part by 11 units.
        float rootX = pose[rIdx] * weight;
        float rootY = pose[rIdx + 1] * weight;
        float rootZ = pose[rIdx + 2] * weight;
        for (int part = 0; part < EmotePose.ROOT; part++) {
            int i = part * EmotePose.STRIDE;
            class_630 p = partOf(model, part);
            if (p == null) {
                continue;
            }
            p.field_3657 += rootX;
            p.field_3656 += rootY;
            p.field_3655 += rootZ;
            if (pose[i] == 0f && pose[i + 1] == 0f && pose[i + 2] == 0f
                    && pose[i + 3] == 0f && pose[i + 4] == 0f && pose[i + 5] == 0f) {
                continue;
            }
            p.field_3657 += pose[i] * weight;
            p.field_3656 += pose[i + 1] * weight;
            p.field_3655 += pose[i + 2] * weight;
            if (EmotePose.additiveRotation(part)) {
                // For body and head the rotations add to the model's existing ones.
                p.field_3654 += pose[i + 3] * weight;
                p.field_3675 += pose[i + 4] * weight;
                p.field_3674 += pose[i + 5] * weight;
            } else {
                // Overriding part: blend from the existing rotation toward the emote's.
                p.field_3654 = lerp(p.field_3654, pose[i + 3], weight);
                // With weight 0.5, an existing rotation of 0 and a target of -1.05, the result is
                // -0.525.
                p.field_3675 = lerp(p.field_3675, pose[i + 4], weight);
                p.field_3674 = lerp(p.field_3674, pose[i + 5], weight);
            }
        }

        // Copy the posed parts onto their overlay layers.
        model.field_3394.method_17138(model.field_3398);
        // These copies run after every part write, so the overlays pick up both root and part
        // offsets.
        model.field_3483.method_17138(model.field_3391);
        model.field_3484.method_17138(model.field_3390);
        model.field_3486.method_17138(model.field_3401);
        model.field_3482.method_17138(model.field_3397);
        model.field_3479.method_17138(model.field_3392);
    }

    /**
     * Maps indices 0 to 5 to model parts and returns null for any other index; the pose loop stops
     * before ROOT.
     */
    private static class_630 partOf(class_591<?> model, int part) {
        switch (part) {
            case EmotePose.BODY: return model.field_3391;
            case EmotePose.HEAD: return model.field_3398;
            case EmotePose.RIGHT_ARM: return model.field_3401;
            case EmotePose.LEFT_ARM: return model.field_3390;
            case EmotePose.RIGHT_LEG: return model.field_3392;
            case EmotePose.LEFT_LEG: return model.field_3397;
            default: return null;
        }
    }

    /**
     * Weight 0 keeps from and weight 1 gives to; weights are not clamped here.
     */
    private static float lerp(float from, float to, float weight) {
        return from + (to - from) * weight;
    }
}
