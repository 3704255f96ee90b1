package es.belratix.menu.media;

import es.belratix.menu.Compat;
import es.belratix.menu.mixin.SoundEngineAccessor;
import es.belratix.menu.mixin.SoundManagerAccessor;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_1140;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_4224;
import net.minecraft.class_4235;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pipes decoded PCM from a {@link MediaRing} into vanilla's audio engine as a
 * streaming source, scaled by the vanilla master volume. Also stops the vanilla
 * music track while ours plays.
 *
 * The channel access comes from {@link SoundEngineAccessor}; see {@link
 * Compat#createStreamingHandle}.
 */
public final class MediaAudio {

    private static final Logger LOGGER = LogManager.getLogger("espectral-media");
    private static final MediaAudio INSTANCE = new MediaAudio();

    /** Used when the decoder reports no format: 44.1 kHz stereo 16-bit signed little-endian PCM. */
    private static final AudioFormat FALLBACK_FORMAT = new AudioFormat(44100f, 16, 2, true, false);

    /* Lifecycle of the single streaming channel. */
    private static final int STATE_IDLE = 0;       // nothing playing
    /**
     * A channel arrives through a callback, so this state lets the callback tell whether its
     * request is still wanted.
     */
    private static final int STATE_REQUESTED = 1;  // channel requested, not yet delivered
    private static final int STATE_ACTIVE = 2;     // channel live and streaming (none: tick asks again)

    private MediaRing ring;
    private AudioFormat format = FALLBACK_FORMAT;
    private class_4235.class_4236 handle;
    private int state = STATE_IDLE;
    private boolean paused;

    /** The player's own volume level, before the master slider is applied. */
    private float volume = 0.7f;

    /** The volume last handed to the channel, so we only call into the audio engine
     * when the effective level actually changes ({@code -1} forces the first push). */
    private float appliedVolume = -1f;

    /**
     * The last duck decision, so that vanilla music is stopped only on the change from not ducked
     * to ducked.
     */
    private boolean ducked;

    private MediaAudio() {}

    public static MediaAudio get() { return INSTANCE; }

    /** Starts streaming {@code ring} on a fresh channel. The channel is acquired
     * asynchronously; {@link #tick} drives it. */
    public synchronized void startStreaming(MediaRing ring, MediaDecoder decoder, float volume) {
        this.ring = ring;
        this.format = (decoder != null && decoder.format() != null) ? decoder.format() : FALLBACK_FORMAT;
        this.volume = volume;
        this.paused = false;
        // This is set before acquire() because the delivery callback commits a channel only while
        // the state is still REQUESTED.
        this.state = STATE_REQUESTED;
        this.appliedVolume = -1f;
        acquire();
    }

    /** Asks the audio engine for a fresh streaming channel. Does nothing while the
     * sound system is unavailable. On an audio fault we degrade to idle rather
     * than crash. */
    private void acquire() {
        final class_310 client = class_310.method_1551();
        if (client == null || client.method_1483() == null) return;
        try {
            final class_1140 engine =
                    ((SoundManagerAccessor) client.method_1483()).espectral$soundEngine();
            if (engine == null) return;
            final class_4235 access = ((SoundEngineAccessor) engine).espectral$channelAccess();
            if (access == null) return;
            Compat.createStreamingHandle(access, created -> {
                // Commit only if we are still the requester; otherwise the caller
                // moved on and we discard this channel.
                synchronized (MediaAudio.this) {
                    // If stopStreaming ran in the meantime, the state is IDLE and the late channel
                    // is stopped instead of kept.
                    if (state != STATE_REQUESTED || created == null) {
                        if (created != null) stopHandle(created);
                        // No channel free: with no handle, tick() asks again, as for a channel
                        // that died.
                        else if (state == STATE_REQUESTED) state = STATE_ACTIVE;
                        return;
                    }
                    handle = created;
                    state = STATE_ACTIVE;
                    created.method_19735(channel -> {
                        channel.method_19643(new MediaStream(ring, format));
                        channel.method_19649(true);
                        channel.method_19657();
                        // appliedVolume stays at -1 here, so the first pushVolume after this still
                        // sends the level once.
                        channel.method_19647(effectiveVolume());
                        channel.method_19650();
                        // A pause requested while the channel was being acquired takes effect
                        // here, using the same call as setPaused(true).
                        if (paused) channel.method_19653();
                    });
                }
            });
        } catch (final Throwable t) {
            LOGGER.warn("Could not acquire a streaming channel: {}", t.toString());
            // On a fault the state goes to IDLE, so tick() stops watching and no retry loop
            // starts.
            state = STATE_IDLE;
        }
    }

    /** The volume actually sent to the engine: the player's level scaled by the
     * vanilla master volume (read live), clamped to the channel's 0..1 range. */
    private float effectiveVolume() {
        final class_310 client = class_310.method_1551();
        final float master = (client != null && client.field_1690 != null)
                ? client.field_1690.method_1630(class_3419.field_15250)
                : 1.0f;
        // For example, a player level of 0.7 with master at 0.5 gives 0.35, and a level of 1.5
        // with master at 1.0 is clamped to 1.0.
        return Math.max(0f, Math.min(1f, volume * master));
    }

    public synchronized void applyVolume(final float value) { this.volume = value; pushVolume(); }

    /** Pushes the current effective volume into the live channel, throttled to real
     * changes so frequent calls do not spam the audio engine. */
    private void pushVolume() {
        final class_4235.class_4236 h = handle;
        if (h == null || state != STATE_ACTIVE) return;
        final float want = effectiveVolume();
        // Changes smaller than 0.005 are skipped. The -1 sentinel is always at least 1 away from a
        // value in 0..1, so it always passes.
        if (Math.abs(want - appliedVolume) < 0.005f) return;
        appliedVolume = want;
        h.method_19735(channel -> channel.method_19647(want));
    }

    public synchronized void setPaused(final boolean value) {
        this.paused = value;
        final class_4235.class_4236 h = handle;
        if (h == null || state != STATE_ACTIVE) return;
        h.method_19735(channel -> {
            if (value) channel.method_19653(); else channel.method_19654();
        });
    }

    /** Stops the channel and returns to idle. */
    public synchronized void stopStreaming() {
        final class_4235.class_4236 h = handle;
        handle = null;
        state = STATE_IDLE;
        appliedVolume = -1f;
        if (h != null) stopHandle(h);
    }

    private static void stopHandle(final class_4235.class_4236 h) {
        try {
            // A handle that already reports the same condition tick() treats as dead is left
            // alone. Stopping is best-effort, so a failure is only logged at debug level.
            if (!h.method_19732()) h.method_19735(class_4224::method_19655);
        } catch (final Throwable t) {
            LOGGER.debug("Channel stop failed: {}", t.toString());
        }
    }

    /** Records whether vanilla music should be ducked; when ducking starts, the
     * vanilla music track and any playing music sounds are stopped. */
    public void duckVanillaMusic(final boolean duck) {
        final class_310 client = class_310.method_1551();
        if (client == null || client.method_1483() == null) return;
        // Repeated calls with the same value do nothing, so the music is stopped once per duck and
        // not on every tick.
        if (duck == ducked) return;
        ducked = duck;
        if (duck) {
            // Stop any playing background music while ours owns the audio.
            client.method_1538().method_4859();
            client.method_1483().method_4875(null, class_3419.field_15253);
        }
    }

    /** Called every client tick: keeps the volume in sync with the mixer, watches
     * for the channel dying, and gates vanilla music. */
    public synchronized void tick(final class_310 client) {
        // When idle, nothing is streaming, and the duck state is not touched.
        if (state == STATE_IDLE || client == null || client.method_1483() == null) return;
        // Channel still being acquired: leave vanilla music alone for now.
        if (state == STATE_REQUESTED) return;
        final class_4235.class_4236 h = handle;
        final boolean alive = h != null && !h.method_19732();
        if (!alive) {
            // The channel died under us. Recover by requesting a new one rather
            // than leaving silence.
            handle = null;
            // The state goes back to REQUESTED before acquire() so the new channel is committed.
            // If acquire() throws, the state falls to IDLE and recovery stops there.
            state = STATE_REQUESTED;
            appliedVolume = -1f;
            acquire();
            return;
        }
        // Keep the engine volume in sync with the master slider, then duck vanilla
        // music only while the player is actually playing.
        pushVolume();
        final boolean wantDuck = MediaPlayer.get().isPlaying() && !MediaPlayer.get().isPaused()
                && MediaPlayer.get().duckMusic();
        // Only a change is forwarded. Unducking just clears the flag and does not restart vanilla
        // music.
        if (ducked != wantDuck) duckVanillaMusic(wantDuck);
    }
}
