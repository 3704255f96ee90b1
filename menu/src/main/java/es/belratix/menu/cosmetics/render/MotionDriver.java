package es.belratix.menu.cosmetics.render;

/**
 * Deterministic animation engine for the item-motion layer: five pure motion
 * primitives evaluated per tick.
 *
 * <p>This class is a pure function of the inputs it is handed: it reads no time
 * source, random, or accumulator of its own. Every value that varies over
 * time — phase, springs, momentum — lives in a caller-supplied
 * {@link State} record. {@link #step} performs exactly one motion integration
 * step; {@link #accumulate} is pure read-only baking from the committed state,
 * so it is safe to call once per rendered frame.
 *
 * <h3>Primitives</h3>
 * <ul>
 *   <li>{@link #TYPE_SWING} — pendulum pulled toward a target by speed, drag,
 *       and idle sway; velocity integrates across ticks so momentum carries
 *       over, and angle clamps to {@code [min, max]}.</li>
 *   <li>{@link #TYPE_REACT} — eases per-axis euler rotation toward whichever
 *       action overrides currently apply.</li>
 *   <li>{@link #TYPE_HEAD_TURN} — lags the wearer's head yaw delta.</li>
 *   <li>{@link #TYPE_LAND} — impulse on the landing edge, decaying to zero.</li>
 *   <li>{@link #TYPE_FLAP} — eased open/close amount with an oscillating beat
 *       scaled by how far the wings are open.</li>
 * </ul>
 *
 * <h3>Units</h3>
 * Every angle carried in {@link Spec}, {@link State}, and {@link Input} is in
 * <em>degrees</em>; {@link #accumulate} converts to radians only at the export.
 *
 * <p>Pure Java: no Minecraft imports, to stay unit-testable.
 */
public final class MotionDriver {
    private MotionDriver() {}

    // ---- primitive types & axes (byte-coded so the definition stays pure data) ----

    public static final byte TYPE_SWING = 0;
    public static final byte TYPE_REACT = 1;
    public static final byte TYPE_HEAD_TURN = 2;
    public static final byte TYPE_LAND = 3;
    public static final byte TYPE_FLAP = 4;

    public static final byte AXIS_X = 0;
    public static final byte AXIS_Y = 1;
    public static final byte AXIS_Z = 2;

    /**
     * Order must match the TYPE_ codes, because typeOf returns the array index as the code;
     * reordering either one remaps every parsed definition.
     */
    private static final String[] NAMES = {"swing", "react", "head_turn", "land", "flap"};

    /** Idle-sway speed normaliser and per-tick phase advance. */
    static final float SWAY_RATE = 0.08f;
    static final float SWAY_SPEED = 0.08f;
    /** Fraction of the remaining gap the flap amount closes per tick. */
    static final float FLAP_RATE = 0.2f;
    /** Falling-speed threshold (blocks/tick) at which wings start opening. */
    static final float FALLING_SPEED = 0.12f;

    /** Resolves a motion type name to its byte code, or -1 for an unknown name. */
    public static int typeOf(String name) {
        if (name == null) return -1;
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return i;
        }
        return -1;
    }

    /** Converts an axis letter ("x"/"y"/"z", case-sensitive) to its axis code, defaulting to {@link #AXIS_X}. */
    public static byte axisOf(String name) {
        if ("y".equals(name)) return AXIS_Y;
        if ("z".equals(name)) return AXIS_Z;
        return AXIS_X;
    }

    // ---- definition & per-wearer-per-item state ----

    /** Motion definition for one attachment spec. Angles in degrees. */
    public static final class Spec {
        public byte type;
        public byte axis = AXIS_X;
        public float rest;
        public float min;
        public float max;
        public float stiffness = 0.18f;
        public float damping = 0.82f;
        public float drag;
        public float fall;
        public float turn;
        public float sway;

        public final float[] sneak = new float[3];
        public final float[] sprint = new float[3];
        public final float[] airborne = new float[3];
        public final float[] glide = new float[3];
        public final float[] swim = new float[3];

        public float rate = 0.2f;

        public float gain;
        public float maxAngle = 30f;

        public float decay = 0.8f;
        public float impulse;

        public float closed;
        public float open;
        public float beat;
        public float beatSpeed = 0.3f;
    }

    /** Per-wearer-per-item mutable state. All angles in degrees. */
    public static final class State {
        public float angle;
        public float vel;
        public float rx;
        public float ry;
        public float rz;
        public float amount;
    }

    /** Tick inputs handed to {@link #step}. Angles in degrees. */
    public static final class Input {
        public boolean sneak;
        public boolean sprint;
        public boolean airborne;
        public boolean glide;
        public boolean swim;
        public float speed;
        public float fallSpeed;
        public float yawDelta;
        public float headYawDelta;
        public boolean landing;
        public float ageInTicks;
    }

    /**
     * Advances one state by one tick against the given input. Dispatches on
     * {@code s.type}; unknown types are a no-op. Deterministic: mutates only
     * {@code st}, derived solely from {@code s} and {@code in}.
     */
    public static void step(Spec s, State st, Input in) {
        // An unknown type leaves the state untouched, so accumulate still exports whatever angle
        // it held.
        switch (s.type) {
            case TYPE_SWING: stepSwing(s, st, in); break;
            case TYPE_REACT: stepReact(s, st, in); break;
            case TYPE_HEAD_TURN: stepHeadTurn(s, st, in); break;
            case TYPE_LAND: stepLand(s, st, in); break;
            case TYPE_FLAP: stepFlap(s, st, in); break;
            default: break;
        }
    }

    // ---- swing: pendulum ----

    private static void stepSwing(Spec s, State st, Input in) {
        final float target = s.rest
                + s.drag * in.speed
                + s.fall * in.fallSpeed
                + idleSway(s, in);

        // The spring pulls in proportion to the gap and damping is applied after it. With angle 0,
        // target 10 and the defaults, vel becomes 10 × 0.18 × 0.82 = 1.476, and the angle moves
        // 1.476 this tick.
        st.vel += (target - st.angle) * s.stiffness;
        st.vel *= s.damping;
        // The turn kick is added after damping, so it reaches the angle at full strength on the
        // tick it happens and only decays from the next tick.
        st.vel += s.turn * in.yawDelta;
        st.angle += st.vel;

        // Clamp to [min, max]; order-safe in case min/max arrive swapped.
        final float lo = Math.min(s.min, s.max);
        final float hi = Math.max(s.min, s.max);
        // Hitting a stop zeroes only the velocity that points further out, so the pendulum rests
        // against the limit and can still swing back freely.
        if (st.angle < lo) {
            st.angle = lo;
            if (st.vel < 0f) st.vel = 0f;
        } else if (st.angle > hi) {
            st.angle = hi;
            if (st.vel > 0f) st.vel = 0f;
        }
    }

    /**
     * Slow idle sway, faded in as horizontal speed fades out ({@code min(1, |speed| / 0.08)}).
     * Phase is {@code ageInTicks * SWAY_SPEED}: a per-tick advance.
     */
    private static float idleSway(Spec s, Input in) {
        if (s.sway == 0f) return 0f;
        // Fade out as horizontal speed rises; fade in as it falls.
        final float idle = 1f - Math.min(1f, Math.abs(in.speed) / SWAY_RATE);
        if (idle <= 0f) return 0f;
        return s.sway * (float) Math.sin(in.ageInTicks * SWAY_SPEED) * idle;
    }

    // ---- react: per-axis euler targets by action ----

    private static void stepReact(Spec s, State st, Input in) {
        // Accumulate every active action override; unused axes stay 0 via the
        // zero-initialized float[3] arrays in Spec.
        float tx = 0f, ty = 0f, tz = 0f;
        // Overrides add together rather than replacing each other, so sneaking while airborne
        // targets sneak + airborne on each axis.
        if (in.sneak) { tx += s.sneak[0]; ty += s.sneak[1]; tz += s.sneak[2]; }
        if (in.sprint) { tx += s.sprint[0]; ty += s.sprint[1]; tz += s.sprint[2]; }
        if (in.airborne) { tx += s.airborne[0]; ty += s.airborne[1]; tz += s.airborne[2]; }
        if (in.glide) { tx += s.glide[0]; ty += s.glide[1]; tz += s.glide[2]; }
        if (in.swim) { tx += s.swim[0]; ty += s.swim[1]; tz += s.swim[2]; }

        // The rate is held to [0.001, 1]. At 1 the target is reached in one tick, values above 1
        // would overshoot, and 0 or less would freeze or diverge.
        final float r = Math.min(1f, Math.max(0.001f, s.rate));
        st.rx += (tx - st.rx) * r;
        st.ry += (ty - st.ry) * r;
        st.rz += (tz - st.rz) * r;
    }

    // ---- head_turn: yaw-delta lag ----

    private static void stepHeadTurn(Spec s, State st, Input in) {
        // The absolute value lets a negative maxAngle still give a symmetric ±limit.
        final float limit = Math.abs(s.maxAngle);
        // A steady delta settles at gain × delta / (1 − decay). Gain 1, delta 10 and decay 0.8
        // would settle at 50, which the default limit of 30 cuts off.
        st.angle = st.angle * s.decay + s.gain * in.headYawDelta;
        if (st.angle > limit) st.angle = limit;
        else if (st.angle < -limit) st.angle = -limit;
    }

    // ---- land: landing impulse, decaying ----

    private static void stepLand(Spec s, State st, Input in) {
        // Decay runs before the impulse so the landing tick shows the full impulse. With decay 0.8
        // and impulse 10, the sequence is 10, 8, 6.4 and so on.
        st.angle *= s.decay;
        if (in.landing) st.angle += s.impulse;
    }

    // ---- flap: eased open/close + beat ----

    private static void stepFlap(Spec s, State st, Input in) {
        final float target;
        // Sneak is checked first, so it keeps the wings closed even while gliding or falling.
        if (in.sneak) {
            target = 0f;
        } else if (in.glide || in.fallSpeed >= FALLING_SPEED) {
            target = 1f;
        } else if (in.sprint) {
            target = 0.5f;
        } else {
            target = 0f;
        }
        // Closes 20% of the gap each tick, so from 0 toward 1 it reads 0.2, 0.36, 0.488.
        st.amount += (target - st.amount) * FLAP_RATE;
        // Snapping ends the asymptotic tail, so amount reaches exactly 0 or 1 and base lands
        // exactly on closed or open.
        if (st.amount < 0.0001f) st.amount = 0f;
        else if (st.amount > 0.9999f) st.amount = 1f;

        final float base = s.closed + (s.open - s.closed) * st.amount;
        // The beat scales with amount, so closed wings do not oscillate.
        final float beat = s.beat * (float) Math.sin(in.ageInTicks * s.beatSpeed) * st.amount;
        st.angle = base + beat;
    }

    // ---- resetting and export ----

    /** Zeroes every integrator output and parks the angle at the primitive's neutral anchor. */
    public static void neutral(Spec s, State st) {
        st.vel = 0f;
        st.rz = 0f;
        st.ry = 0f;
        st.rx = 0f;
        st.amount = 0f;

        // Seed the angle to its neutral anchor.
        switch (s.type) {
            case TYPE_SWING: st.angle = s.rest; break;
            // With amount 0 a flap step yields exactly closed, so this matches the first stepped
            // frame.
            case TYPE_FLAP: st.angle = s.closed; break;
            default: st.angle = 0f; break;
        }
    }

    /**
     * Turns a state into radian euler deltas. It must stay pure: it writes
     * {@code out[0..2]} (x, y, z radians) and touches nothing else.
     */
    public static void accumulate(Spec s, State st, float[] out) {
        float rx = 0f, ry = 0f, rz = 0f;
        // React exports its own three euler values and ignores Spec.axis. Every other type drives
        // a single axis with angle.
        if (s.type == TYPE_REACT) {
            rx = st.rx;
            ry = st.ry;
            rz = st.rz;
        } else {
            switch (s.axis) {
                case AXIS_Y: ry = st.angle; break;
                case AXIS_Z: rz = st.angle; break;
                case AXIS_X:
                // Unknown axis codes fall back to X, the same as axisOf.
                default: rx = st.angle; break;
            }
        }
        // Degrees become radians only here. out must have at least 3 slots.
        out[0] = (float) Math.toRadians(rx);
        out[1] = (float) Math.toRadians(ry);
        out[2] = (float) Math.toRadians(rz);
    }
}
