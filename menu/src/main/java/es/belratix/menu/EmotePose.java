package es.belratix.menu;

import java.util.Arrays;

/**
 * The emotes' definition in pure math, separate from rendering. Per-part deltas (positions in
 * 1/16 model units, rotations in radians) are measured from neutral stance.
 *
 * <p>{@link #ROOT} moves the whole body.
 */
public final class EmotePose {

    /**
     * Every method here matches on these strings; any other id counts as unknown.
     */
    public static final String WAVE = "saludo";
    public static final String BOW = "reverencia";
    public static final String CLAP = "aplauso";
    public static final String SIT = "sentarse";
    public static final String INVOCATION = "invocacion";

    public static final int BODY = 0;
    public static final int HEAD = 1;
    public static final int RIGHT_ARM = 2;
    public static final int LEFT_ARM = 3;
    public static final int RIGHT_LEG = 4;
    public static final int LEFT_LEG = 5;
    public static final int ROOT = 6;
    public static final int PARTS = 7;

    /**
     * Component c of part p sits at p*STRIDE + c. For example, LEFT_ARM's Z_ROT is 3*6+5 = 23, and
     * the whole buffer is PARTS*STRIDE = 42 floats.
     */
    public static final int STRIDE = 6;
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;
    public static final int X_ROT = 3;
    public static final int Y_ROT = 4;
    public static final int Z_ROT = 5;

    /** Shoulder and hip pivots in model units. */
    public static final float SHOULDER_X = 5f;
    public static final float SHOULDER_Y = 2f;
    public static final float HIP_Y = 12f;

    /** Head box bounds in model units. */
    public static final float HEAD_MIN_X = -4f;
    public static final float HEAD_MIN_Y = -8f;
    public static final float HEAD_MIN_Z = -4f;
    public static final float HEAD_MAX_X = 4f;
    public static final float HEAD_MAX_Y = 0f;
    public static final float HEAD_MAX_Z = 4f;

    /** Ground plane in model units. */
    public static final float GROUND_Y = 24f;

    /**
     * Only these three emotes have a clip length; see duration().
     */
    public static final float WAVE_SECONDS = 1.8f;
    public static final float BOW_SECONDS = 2.4f;
    public static final float CLAP_SECONDS = 3.2f;
    /**
     * Fade length. At 0.125 s the fade-in weight is smoothstep(0.5) = 0.5.
     */
    public static final float BLEND_SECONDS = 0.25f;

    // --- Wave: right arm raised out to the side with a gentle sway ---
    public static final float WAVE_ZROT = 2.44f;
    public static final float WAVE_SWAY = 0.25f;
    public static final float WAVE_SWAY_RATE = 7f;
    public static final float WAVE_XROT = -0.3f;
    public static final float WAVE_SHOULDER_OUT = 1.5f;
    public static final float WAVE_SHOULDER_UP = 0.9f;
    public static final float WAVE_HEAD_YROT = 0.10f;
    public static final float WAVE_HEAD_ZROT = -0.04f;
    public static final float WAVE_HEAD_XROT = -0.1f;

    // --- Clap: arms forward, hands meeting and parting at CLAP_HZ ---
    public static final float CLAP_XROT = -1.42f;
    public static final float CLAP_CONTACT = 0.4979f;
    public static final float CLAP_OPEN = 0.17f;
    public static final float CLAP_HZ = 3f;
    public static final float CLAP_SHOULDER_FWD = 1.2f;
    public static final float CLAP_SHOULDER_OUT = 0.6f;

    // --- Bow: torso leans forward, arms riding along, head nodding deeper ---
    public static final float BOW_PITCH = 0.55f;
    public static final float BOW_NOD = 0.1f;
    public static final float BOW_ARM = -0.1f;
    public static final float BOW_ARM_OUT = 0.6f;

    // --- Sit: cubes can't bend, so the whole body drops and the legs rotate up over the seat ---
    public static final float SIT_DROP = 11f;
    public static final float SIT_LEG = -1.5f;
    public static final float SIT_SPREAD = 0.14f;
    public static final float SIT_ARM = -1.05f;
    public static final float SIT_ARM_OUT = 0.6f;

    // --- Invocation: both arms raised overhead and spreading, with a slow hover bob ---
    public static final float INVOCATION_XROT = -2.6f;
    public static final float INVOCATION_ZROT = 0.5f;
    public static final float INVOCATION_HEAD = -0.25f;
    public static final float INVOCATION_BODY = -0.05f;
    public static final float INVOCATION_BOB = 0.5f;
    public static final float INVOCATION_SHOULDER_OUT = 1.2f;
    public static final float INVOCATION_SHOULDER_UP = 0.4f;

    private EmotePose() {
    }

    /** Seconds until the gesture ends and the engine stops; {@code <=0} = holds until cancelled. */
    public static float duration(String id) {
        if (WAVE.equals(id)) return WAVE_SECONDS;
        if (BOW.equals(id)) return BOW_SECONDS;
        if (CLAP.equals(id)) return CLAP_SECONDS;
        // SIT, INVOCATION and any unknown id give -1.
        return -1f;
    }

    /**
     * Rotation combination rule per part: body and head add to the existing rotation, the other
     * parts replace it.
     */
    public static boolean additiveRotation(int part) {
        return part == HEAD || part == BODY;
    }

    /** Looping emotes end only by cancellation (sit / invocation); the rest end by clock. */
    public static boolean loops(String id) {
        // This matches the ids duration() gives -1 for, except unknown ids.
        return SIT.equals(id) || INVOCATION.equals(id);
    }

    /**
     * Writes the per-part deltas for the gesture at {@code seconds} into {@code out}
     * (length {@link #PARTS} * {@link #STRIDE}, zeroed first). Positions in model units,
     * rotations in radians. Returns false for an unknown id.
     */
    public static boolean write(String id, float seconds, boolean reducedMotion, float[] out) {
        // Zeroing first means a part the emote never sets stays all-zero, which the engine skips
        // as identity. out must hold at least 42 floats.
        Arrays.fill(out, 0, PARTS * STRIDE, 0f);
        if (WAVE.equals(id)) {
            wave(seconds, reducedMotion, out);
            return true;
        }
        if (BOW.equals(id)) {
            bow(seconds, reducedMotion, out);
            return true;
        }
        if (CLAP.equals(id)) {
            clap(seconds, reducedMotion, out);
            return true;
        }
        if (SIT.equals(id)) {
            sit(seconds, reducedMotion, out);
            return true;
        }
        if (INVOCATION.equals(id)) {
            invocation(seconds, reducedMotion, out);
            return true;
        }
        return false;
    }

    /** Activation blend multiplier: smooth in, clipped smooth out near the end of the clip. */
    public static float blendWeight(String id, float seconds) {
        float w = smoothstep(seconds / BLEND_SECONDS);
        float d = duration(id);
        // Only timed emotes fade out; looping ones reach 1 after 0.25 s and stay there. For WAVE
        // at t = 1.7 s, 0.1/0.25 = 0.4 gives smoothstep 0.352.
        if (d > 0f) {
            w = Math.min(w, smoothstep((d - seconds) / BLEND_SECONDS));
        }
        return clamp01(w);
    }

    // ------------------------------------------------------------------ poses

    private static void wave(float t, boolean reduced, float[] out) {
        // Fades in over 0.30 s and out over the last 0.35 s of 1.8 s.
        float env = envelope(t, 0.30f, 0.35f, WAVE_SECONDS);
        // Arm goes up, rests a beat, comes down (smooth head/tail, flat middle).
        float lift = clamp01(Math.min(smoothstep(t / 0.10f),
                smoothstep((WAVE_SECONDS - t) / 0.14f)));
        // The sway adds ±0.25 rad to WAVE_ZROT with period 2π/7 ≈ 0.90 s. Reduced motion keeps it
        // 0.
        float sway = reduced ? 0f : (float) Math.sin(t * WAVE_SWAY_RATE) * WAVE_SWAY;
        float zrot = env * (WAVE_ZROT + sway);
        set(out, RIGHT_ARM, -WAVE_SHOULDER_OUT * lift, WAVE_SHOULDER_UP * lift, 0f,
                WAVE_XROT * env, 0f, zrot);
        // Head tilts and turns slightly for the duration of the gesture.
        set(out, HEAD, 0f, 0f, 0f, WAVE_HEAD_XROT * env, WAVE_HEAD_YROT * env, WAVE_HEAD_ZROT * env);
        // Slight body roll.
        set(out, BODY, 0f, 0f, 0f, 0f, 0f, -0.03f * env);
    }

    private static void clap(float t, boolean reduced, float[] out) {
        float env = envelope(t, 0.25f, 0.25f, CLAP_SECONDS);
        // 0 when the hands touch, 1 when fully parted; cycles at CLAP_HZ.
        float open = reduced ? 0.65f : 0.5f - 0.5f * (float) Math.cos(t * CLAP_HZ * 2.0 * Math.PI);
        // At full envelope this runs from 0.4979 (touching) to 0.3279 (parted); reduced motion
        // gives 0.3874. The right arm takes the negative so the arms mirror.
        float inward = (CLAP_CONTACT - CLAP_OPEN * open) * env;
        set(out, RIGHT_ARM, -CLAP_SHOULDER_OUT * env, 0f, -CLAP_SHOULDER_FWD * env, CLAP_XROT * env, -inward, 0f);
        set(out, LEFT_ARM, CLAP_SHOULDER_OUT * env, 0f, -CLAP_SHOULDER_FWD * env, CLAP_XROT * env, inward, 0f);
        // The body leans in slightly as the hands meet.
        float beat = reduced ? 0f : (1f - open) * 0.03f * env;
        set(out, BODY, 0f, 0f, 0f, beat, 0f, 0f);
        set(out, HEAD, 0f, 0f, 0f, -0.06f * env - beat * 0.5f, 0f, 0f);
    }

    private static void bow(float t, boolean reduced, float[] out) {
        float env = envelope(t, 0.5f, 0.6f, BOW_SECONDS);
        // Torso bows at the hips; head and arms are shifted along the lean so they stay attached.
        float a = BOW_PITCH * env;
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        // Offset of a point HIP_Y above the hip pivot after rotating by a. At full bow a = 0.55,
        // so neckY ≈ 1.77 and neckZ ≈ -6.27.
        float neckY = HIP_Y * (1f - c);
        float neckZ = -HIP_Y * s;
        set(out, BODY, 0f, neckY, neckZ, a, 0f, 0f);
        set(out, HEAD, 0f, neckY, neckZ, a + BOW_NOD * env, 0f, 0f);
        // Arms ride along (lean) and hang slightly out.
        float shY = 10f * (1f - c);
        float shZ = -10f * s;
        set(out, RIGHT_ARM, -BOW_ARM_OUT * env, shY, shZ, BOW_ARM * env, 0f, 0f);
        set(out, LEFT_ARM, BOW_ARM_OUT * env, shY, shZ, BOW_ARM * env, 0f, 0f);
    }

    private static void sit(float t, boolean reduced, float[] out) {
        // Fade-in only, over 0.30 s; the pose then holds until the engine stops it.
        float env = smoothstep(t / 0.30f);
        set(out, ROOT, 0f, SIT_DROP * env, 0f, 0f, 0f, 0f);
        // Legs rotate UP over the seat with a small outward spread so the knees clear the body.
        set(out, RIGHT_LEG, 0f, 0f, 0f, SIT_LEG * env, SIT_SPREAD * env, 0f);
        set(out, LEFT_LEG, 0f, 0f, 0f, SIT_LEG * env, -SIT_SPREAD * env, 0f);
        // Forearms forward over the knees; slight forward lean.
        set(out, RIGHT_ARM, -SIT_ARM_OUT * env, 0f, 0f, SIT_ARM * env, 0f, 0f);
        set(out, LEFT_ARM, SIT_ARM_OUT * env, 0f, 0f, SIT_ARM * env, 0f, 0f);
        set(out, BODY, 0f, 0f, 0f, 0.06f * env, 0f, 0f);
        set(out, HEAD, 0f, 0f, 0f, -0.04f * env, 0f, 0f);
    }

    private static void invocation(float t, boolean reduced, float[] out) {
        // Arms rise first; the spread starts once they are mostly up.
        float rise = smoothstep(t / 0.55f);          // 0.55s to raise the arms
        float spread = smoothstep((t - 0.45f) / 0.6f); // arms spread outward a beat later
        // The spread runs from 0.45 s to 1.05 s, overlapping the last 0.1 s of the rise. The bob
        // ranges from 0 to -0.5 with period 2π/1.9 ≈ 3.3 s; reduced motion holds the lowest point.
        float bob = reduced ? -INVOCATION_BOB
                : -INVOCATION_BOB * (0.5f + 0.5f * (float) Math.sin(t * 1.9f));
        // Both arms rise together over the head.
        set(out, ROOT, 0f, bob * rise, 0f, 0f, 0f, 0f);
        set(out, RIGHT_ARM, -INVOCATION_SHOULDER_OUT * rise, INVOCATION_SHOULDER_UP * rise, 0f,
                INVOCATION_XROT * rise, 0f, -INVOCATION_ZROT * spread);
        set(out, LEFT_ARM, INVOCATION_SHOULDER_OUT * rise, INVOCATION_SHOULDER_UP * rise, 0f,
                INVOCATION_XROT * rise, 0f, INVOCATION_ZROT * spread);
        // Body and head tilt back toward the raised hands.
        set(out, BODY, 0f, 0f, 0f, INVOCATION_BODY * rise, 0f, 0f);
        set(out, HEAD, 0f, 0f, 0f, INVOCATION_HEAD * rise, 0f, 0f);
    }

    private static void set(float[] out, int part, float px, float py, float pz,
            float rx, float ry, float rz) {
        // There is no bounds check: part must be 0..6 and out at least 42 long.
        int i = part * STRIDE;
        out[i] = px;
        out[i + 1] = py;
        out[i + 2] = pz;
        out[i + 3] = rx;
        out[i + 4] = ry;
        out[i + 5] = rz;
    }

    private static float envelope(float t, float in, float out, float duration) {
        // Minimum of fade-in and fade-out. If in + out is longer than the duration, the peak stays
        // below 1.
        return clamp01(Math.min(smoothstep(t / in), smoothstep((duration - t) / out)));
    }

    /**
     * Clamped cubic 3v² − 2v³: it gives 0 at or below 0, 1 at or above 1, and 0.5 at 0.5.
     */
    private static float smoothstep(float x) {
        float v = clamp01(x);
        return v * v * (3f - 2f * v);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /** Rotation pivot of a part in model units. */
    public static void pivot(int part, float[] dst) {
        // dst needs three slots. Head, body, root and any other index pivot at the origin.
        switch (part) {
            case RIGHT_ARM: dst[0] = -SHOULDER_X; dst[1] = SHOULDER_Y; dst[2] = 0f; break;
            case LEFT_ARM: dst[0] = SHOULDER_X; dst[1] = SHOULDER_Y; dst[2] = 0f; break;
            case RIGHT_LEG: dst[0] = -1.9f; dst[1] = HIP_Y; dst[2] = 0f; break;
            case LEFT_LEG: dst[0] = 1.9f; dst[1] = HIP_Y; dst[2] = 0f; break;
            default: dst[0] = 0f; dst[1] = 0f; dst[2] = 0f; break;
        }
    }
}
