package es.belratix.menu.media;

import com.google.gson.JsonObject;

import es.belratix.menu.ClientConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Media Player facade — the seam between the UI and decode/playback.
 *
 * <p>Owns the {@link MediaLibrary}, the shared {@link MediaRing}, the
 * {@link MediaDecoder} and the queue/position state. Transport actions,
 * settings, playlists and the per-tick handler all go through here.
 *
 * <ul>
 *   <li><b>playing</b> — set when a track starts decoding; cleared on stop.</li>
 *   <li><b>EOF</b> — when the decoder is at EOF and the ring has drained, we
 *       auto-advance (honouring repeat mode) exactly once.</li>
 *   <li><b>paused</b> — pause freezes the elapsed position and pauses the mixer.</li>
 *   <li><b>duckMusic</b> — vanilla music is ducked while playing and restored
 *       on pause/stop.</li>
 *   <li>The {@code mediaplayer} feature gate kills playback if disabled.</li>
 * </ul>
 */
public final class MediaPlayer {

    /**
     * Logger for decode errors that end playback.
     */
    private static final Logger LOGGER = LogManager.getLogger("espectral-media");

    /** Shared singleton. */
    private static final MediaPlayer INSTANCE = new MediaPlayer();

    /**
     * One config key holds the settings, the playlists, and the feature gate checked each tick.
     */
    public static final String FEATURE_ID = "mediaplayer";
    /**
     * Persisted as these exact strings. reloadSettings turns any other stored value into off.
     */
    public static final String REPEAT_OFF = "off";
    public static final String REPEAT_ALL = "all";
    public static final String REPEAT_ONE = "one";

    /** The shared instance. */
    public static MediaPlayer get() {
        return INSTANCE;
    }

    private MediaPlayer() {
    }

    /** The offline library, exposed so the screen can render + search it. */
    private final MediaLibrary library = new MediaLibrary();

    /** The shared buffer: decoder produces, mixer consumes. */
    private final MediaRing ring = new MediaRing();

    private final MediaDecoder decoder = new MediaDecoder(ring);

    /** The ordered playback queue (track ids). */
    private final List<String> queue = new ArrayList<>();

    /** Saved playlists - the source of truth for persisted playlist state. */
    private final List<Playlist> playlists = new ArrayList<>();

    /**
     * A saved playlist. Immutable value - every mutation replaces the
     * instance in the playlist list.
     */
    public static final class Playlist {
        private final String id;
        private final String name;
        private final List<String> tracks;

        /**
         * Stores the list as given. Mutators in this class always pass a fresh unmodifiable list,
         * so a stored playlist is never edited in place.
         */
        public Playlist(String id, String name, List<String> tracks) {
            this.id = id;
            this.name = name;
            this.tracks = tracks;
        }

        public String id() { return id; }
        public String name() { return name; }
        public List<String> tracks() { return tracks; }
    }

    /** Index into {@link #queue} of the track currently loaded/playing. */
    private int queueIndex = -1;

    /** Playlist id the current queue was started from ("" if library). */
    private String sourcePlaylist = "";

    /** True while a track is being streamed. */
    private volatile boolean playing;
    /** True while the user paused. */
    private volatile boolean paused;
    /** Current volume, 0..1. Persisted. */
    private volatile float volume = 0.7f;
    /** Persisted shuffle flag. */
    private boolean shuffle = false;
    /** Persisted repeat mode. */
    private String repeat = REPEAT_OFF;
    /** Persisted duck-vanilla-music flag. */
    private boolean duckMusic = true;
    /** Persisted show-toast flag. */
    private boolean toastEnabled = true;

    /** Currently loaded track, if any; cleared by stop(). */
    private MediaTrack current;

    /** Wall-clock (System.currentTimeMillis) when the current segment started. */
    private long startedAt;
    /**
     * Milliseconds already played before the current segment (set on pause so
     * {@link #elapsedMs()} freezes; 0 after a fresh start).
     */
    private long elapsedBaseMs;

    /** Guard so EOF auto-advance fires once per track, not every poll. */
    private boolean eofHandled;

    // Now-playing toast (HUD fade-out).
    private String toastText = "";
    private int toastTicks;
    private static final int TOAST_TICKS = 60;

    public MediaLibrary library() {
        return library;
    }

    public MediaTrack current() {
        return current;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPaused() {
        return paused;
    }

    public float volume() {
        return volume;
    }

    public boolean shuffle() {
        return shuffle;
    }

    public String repeat() {
        return repeat;
    }

    public boolean duckMusic() {
        return duckMusic;
    }

    public boolean toastEnabled() {
        return toastEnabled;
    }

    public String currentPlaylistId() {
        return sourcePlaylist;
    }

    /**
     * Elapsed playback position in milliseconds, clamped to the track length
     * once it is known. Frozen while paused; resets when a track starts.
     */
    public long elapsedMs() {
        // With nothing advancing, the frozen base is returned. After stop() or a fresh start that
        // base is 0.
        if (!playing || paused || current == null) {
            return Math.max(0L, elapsedBaseMs);
        }
        // Example: base 5000, 2500 ms since startedAt and a 6000 ms track give 6000 after the
        // clamp. With an unknown duration (0) the result is 7500. A clock that stepped backwards
        // adds nothing.
        long wall = System.currentTimeMillis() - startedAt;
        long total = current.durationMs();
        long v = elapsedBaseMs + Math.max(0L, wall);
        return total > 0 ? Math.min(total, v) : Math.max(0L, v);
    }

    // ── Settings ────────────────────────────────────────────────────────

    /** Reload persisted settings and playlists from ClientConfig. */
    public void reloadSettings() {
        // Locals start at the field defaults, so a key missing from config resets that setting
        // instead of keeping the live value.
        ClientConfig cfg = ClientConfig.getInstance();
        JsonObject raw = cfg.featureRaw(FEATURE_ID);
        float v = 0.7f;
        boolean sh = false;
        String rep = REPEAT_OFF;
        boolean duck = true;
        boolean toast = true;
        if (raw != null) {
            if (raw.has("volume")) {
                try {
                    // Out-of-range values are clamped, e.g. 1.4 loads as 1.0. A non-numeric value
                    // keeps 0.7.
                    v = (float) Math.max(0f, Math.min(1f, raw.get("volume").getAsDouble()));
                } catch (Exception ignored) {
                }
            }
            if (raw.has("shuffle")) {
                sh = raw.get("shuffle").getAsBoolean();
            }
            if (raw.has("repeat")) {
                rep = raw.get("repeat").getAsString();
                if (!REPEAT_ALL.equals(rep) && !REPEAT_ONE.equals(rep)) {
                    rep = REPEAT_OFF;
                }
            }
            if (raw.has("duckMusic")) {
                duck = raw.get("duckMusic").getAsBoolean();
            }
            if (raw.has("toast")) {
                toast = raw.get("toast").getAsBoolean();
            }
        }
        // Fields are assigned only after every key has parsed.
        this.volume = v;
        this.shuffle = sh;
        this.repeat = rep;
        this.duckMusic = duck;
        this.toastEnabled = toast;
        // Replace the in-memory playlists with the persisted ones.
        this.playlists.clear();
        this.playlists.addAll(cfg.getPlaylists(FEATURE_ID));
    }

    // ── Playlists ───────────────────────────────────────────────────────

    /** The loaded playlists, in persisted order. */
    public List<Playlist> playlists() {
        // Returns a snapshot, so later edits don't show through a list the UI is holding.
        return Collections.unmodifiableList(new ArrayList<>(playlists));
    }

    /** Look up a playlist by id, or null. */
    public Playlist playlistById(String id) {
        for (Playlist p : playlists) {
            if (p.id().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Create a playlist. Returns null when 40 playlists already exist.
     */
    public Playlist createPlaylist(String name) {
        // At most 40 playlists. At the cap nothing is created or persisted.
        if (playlists.size() >= 40) {
            return null;
        }
        // The id comes from ClientConfig. A new playlist starts with no tracks.
        Playlist p = new Playlist(ClientConfig.getInstance().newPlaylistId(name), name, Collections.emptyList());
        playlists.add(p);
        persistPlaylists();
        return p;
    }

    /** Rename a playlist in place. */
    public void renamePlaylist(String id, String newName) {
        for (int i = 0; i < playlists.size(); i++) {
            Playlist p = playlists.get(i);
            if (p.id().equals(id)) {
                // Keeps the id and tracks. An unknown id is a no-op and nothing is persisted.
                playlists.set(i, new Playlist(p.id(), newName, p.tracks()));
                persistPlaylists();
                return;
            }
        }
    }

    /** Delete a playlist. If it is the live queue source, playback is stopped. */
    public void deletePlaylist(String id) {
        boolean removed = playlists.removeIf(p -> p.id().equals(id));
        if (!removed) {
            return;
        }
        // stop() does not touch sourcePlaylist, so it is cleared here. Otherwise a later rebuild
        // would look up a deleted id.
        if (id.equals(sourcePlaylist)) {
            stop();
            sourcePlaylist = "";
        }
        persistPlaylists();
    }

    /** Append a track to a playlist (no-op if already present). */
    public void addToPlaylist(String id, String trackId) {
        for (int i = 0; i < playlists.size(); i++) {
            Playlist p = playlists.get(i);
            if (!p.id().equals(id)) {
                continue;
            }
            List<String> tracks = new ArrayList<>(p.tracks());
            // Adding a duplicate leaves the list unchanged but still persists.
            if (!tracks.contains(trackId)) {
                tracks.add(trackId);
            }
            playlists.set(i, new Playlist(p.id(), p.name(), Collections.unmodifiableList(tracks)));
            persistPlaylists();
            return;
        }
    }

    /** Remove a track from a playlist by id. */
    public void removeFromPlaylist(String id, String trackId) {
        for (int i = 0; i < playlists.size(); i++) {
            Playlist p = playlists.get(i);
            if (!p.id().equals(id)) {
                continue;
            }
            List<String> tracks = new ArrayList<>(p.tracks());
            // List.remove(Object) drops only the first matching entry. A missing id changes
            // nothing.
            tracks.remove(trackId);
            playlists.set(i, new Playlist(p.id(), p.name(), Collections.unmodifiableList(tracks)));
            persistPlaylists();
            return;
        }
    }

    /** Reorder a track within a playlist: move (index, delta). */
    public void moveInPlaylist(String id, int index, int delta) {
        for (int i = 0; i < playlists.size(); i++) {
            Playlist p = playlists.get(i);
            if (!p.id().equals(id)) {
                continue;
            }
            List<String> tracks = new ArrayList<>(p.tracks());
            // Example: index 2, delta -1 gives target 1. Any index or target outside the list
            // makes the call a silent no-op.
            int target = index + delta;
            if (index < 0 || index >= tracks.size() || target < 0 || target >= tracks.size()) {
                return;
            }
            // Remove-then-insert at target. Example: [a,b,c] with index 0, delta 2 gives [b,c,a].
            String moved = tracks.remove(index);
            tracks.add(target, moved);
            playlists.set(i, new Playlist(p.id(), p.name(), Collections.unmodifiableList(tracks)));
            persistPlaylists();
            return;
        }
    }

    private void persistPlaylists() {
        ClientConfig.getInstance().setPlaylists(FEATURE_ID, playlists);
    }

    /** Persist a single setting key. */
    private void saveSetting(String key, boolean value) {
        ClientConfig.getInstance().setFeatureFlag(FEATURE_ID, key, value);
    }

    private void saveSetting(String key, double value) {
        ClientConfig.getInstance().setFeatureFlag(FEATURE_ID, key, value);
    }

    private void saveSetting(String key, String value) {
        ClientConfig.getInstance().setFeatureFlag(FEATURE_ID, key, value);
    }

    public void setVolume(float v) {
        float clamped = Math.max(0f, Math.min(1f, v));
        // Changes under 0.005 are dropped without saving or reapplying volume.
        if (Math.abs(clamped - volume) < 0.005f) {
            return;
        }
        volume = clamped;
        // Round to 2dp so the persisted value stays clean and re-load is stable.
        saveSetting("volume", Math.round(clamped * 100.0) / 100.0);
        MediaAudio.get().applyVolume(clamped);
    }

    public void toggleShuffle() {
        shuffle = !shuffle;
        saveSetting("shuffle", shuffle);
        // Re-derives the queue from its source, either shuffled or back in source order, and keeps
        // the current track's position.
        rebuildQueue();
    }

    public void cycleRepeat() {
        if (REPEAT_ALL.equals(repeat)) {
            // Cycle order: all, then one, then off, then all.
            repeat = REPEAT_ONE;
        } else if (REPEAT_ONE.equals(repeat)) {
            repeat = REPEAT_OFF;
        } else {
            repeat = REPEAT_ALL;
        }
        saveSetting("repeat", repeat);
    }

    public void setDuckMusic(boolean duck) {
        this.duckMusic = duck;
        saveSetting("duckMusic", duck);
        // Music is only ducked while a track is playing and not paused.
        MediaAudio.get().duckVanillaMusic(duck && playing && !paused);
    }

    public void setToastEnabled(boolean toast) {
        this.toastEnabled = toast;
        saveSetting("toast", toast);
    }

    // ── Library scan ────────────────────────────────────────────────────

    /** Scan the music folder asynchronously; {@code onDone} is passed to the library scan. */
    public void refreshLibrary(Runnable onDone) {
        library.scanAsync(onDone);
    }

    // ── Queue / transport ───────────────────────────────────────────────

    /**
     * Start playing the given track, keeping the current queue and pointing
     * the queue position at it (or -1 if it is not queued).
     */
    public void playTrack(MediaTrack track) {
        if (track == null) {
            return;
        }
        current = track;
        // queueIndex is -1 when the track is not queued, so the next advance(1) starts at the
        // first queue entry.
        queueIndex = queue.indexOf(track.id());
        startDecode(track);
        persistLast();
    }

    /** Rebuild the active queue and shuffle order from the current source. */
    private void rebuildQueue() {
        // With no queue there is nothing to rebuild.
        if (queue.isEmpty() || sourcePlaylist == null) {
            return;
        }
        // The current track is found again after rebuilding. If it is no longer in the source,
        // queueIndex becomes -1.
        String keep = current == null ? null : current.id();
        // Resolve source ids.
        List<String> ids = new ArrayList<>();
        // When the source id matches no playlist, the whole library is the source.
        Playlist pl = playlistById(sourcePlaylist);
        if (pl != null) {
            ids.addAll(pl.tracks());
        } else {
            for (MediaTrack t : library.tracks()) {
                ids.add(t.id());
            }
        }
        if (shuffle) {
            Collections.shuffle(ids);
        }
        queue.clear();
        queue.addAll(ids);
        queueIndex = keep == null ? -1 : queue.indexOf(keep);
    }

    /** Start playing the given ordered list from its first track. */
    public void playQueue(String sourceListId, List<String> trackIds) {
        // A null source is stored as "", since other code calls equals on it.
        this.sourcePlaylist = sourceListId == null ? "" : sourceListId;
        queue.clear();
        queue.addAll(trackIds);
        if (shuffle) {
            Collections.shuffle(queue);
        }
        // Start at -1 so advance(1) lands on index 0, skipping ahead past tracks missing from the
        // library.
        queueIndex = -1;
        advance(1);
    }

    /** Toggle pause, or start the queue if nothing is loaded. */
    public void togglePlayPause() {
        if (current == null) {
            // Nothing loaded - play the whole library in library order.
            List<String> all = new ArrayList<>();
            for (MediaTrack t : library.tracks()) {
                all.add(t.id());
            }
            playQueue("", all);
            return;
        }
        if (paused) {
            resume();
        } else {
            pause();
        }
    }

    public void pause() {
        if (!playing || paused) {
            return;
        }
        // Capture the position before setting paused, because elapsedMs() returns only the base
        // once paused.
        elapsedBaseMs = elapsedMs();
        paused = true;
        MediaAudio.get().setPaused(true);
        // Stop ducking vanilla music while paused.
        MediaAudio.get().duckVanillaMusic(false);
    }

    public void resume() {
        if (!playing || !paused) {
            return;
        }
        paused = false;
        // Restart the elapsed clock so the wall-clock since resume adds to base.
        startedAt = System.currentTimeMillis();
        MediaAudio.get().setPaused(false);
        MediaAudio.get().duckVanillaMusic(duckMusic);
    }

    public void stop() {
        // The queue and sourcePlaylist survive stop(). Only the loaded track and position are
        // cleared.
        playing = false;
        paused = false;
        current = null;
        queueIndex = -1;
        elapsedBaseMs = 0L;
        decoder.stop();
        ring.clear();
        MediaAudio.get().setPaused(false);
        MediaAudio.get().stopStreaming();
        MediaAudio.get().duckVanillaMusic(false);
    }

    /** Skip to the next queue entry. */
    public void next() {
        advance(1);
    }

    /** Called on EOF: honour repeat-one, then advance. */
    private void onTrackEnded() {
        // Repeat-one applies only to a natural end. next() always moves on.
        if (REPEAT_ONE.equals(repeat) && current != null) {
            // Loop the same track from the start.
            restartCurrent();
            return;
        }
        advance(1);
    }

    /** Skip to the previous queue entry. */
    public void previous() {
        // 3-second rule: if we're past 3s, restart instead of going back.
        if (elapsedMs() > 3000L && current != null) {
            restartCurrent();
            return;
        }
        advance(-1);
    }

    /** Re-stream the currently loaded track from its start. */
    private void restartCurrent() {
        if (current == null) {
            return;
        }
        startDecode(current);
        persistLast();
    }

    /**
     * Advance the queue by one step in either direction, opening the next
     * (or previous) track found in the library. Wraps around under repeat or
     * shuffle; otherwise stops when the end is reached.
     */
    private void advance(int step) {
        if (queue.isEmpty()) {
            stop();
            return;
        }
        int size = queue.size();
        int idx = queueIndex;
        // At most one pass over the queue, so a queue whose ids are all missing from the library
        // stops instead of looping forever.
        for (int attempts = 0; attempts < size; attempts++) {
            idx += step;
            if (idx < 0) {
                // With repeat off and shuffle off, both ends stop playback. Shuffle alone still
                // wraps.
                if (REPEAT_OFF.equals(repeat) && !shuffle) {
                    stop();
                    return;
                }
                idx = size - 1;
            } else if (idx >= size) {
                if (REPEAT_OFF.equals(repeat) && !shuffle) {
                    stop();
                    return;
                }
                idx = 0;
            }
            MediaTrack t = library.byId(queue.get(idx));
            if (t == null) {
                continue; // not in the library - try the next slot
            }
            queueIndex = idx;
            current = t;
            startDecode(t);
            persistLast();
            return;
        }
        stop();
    }

    /** Open + stream a track to the mixer, resetting position state. */
    private void startDecode(MediaTrack track) {
        // Clearing eofHandled lets the new track auto-advance at its own end.
        playing = true;
        paused = false;
        eofHandled = false;
        elapsedBaseMs = 0L;
        startedAt = System.currentTimeMillis();

        Path p = track.path();
        // The old channel is stopped first, so it no longer reads the ring the new track fills.
        MediaAudio.get().stopStreaming();
        decoder.open(p);
        MediaAudio.get().startStreaming(ring, decoder, volume);
        MediaAudio.get().duckVanillaMusic(duckMusic);
        showToast(track);
    }

    private void persistLast() {
        if (current != null) {
            saveSetting("lastTrack", current.id());
        }
    }

    // ── Tick ────────────────────────────────────────────────────────────

    /**
     * Client-tick housekeeping: checks the feature gate, ticks the audio,
     * drives toast aging, stops on decode errors, and auto-advances on EOF.
     */
    public void onClientTick(class_310 mc) {
        // Feature-gate kill switch.
        if (playing && !ClientConfig.getInstance().isFeatureEnabled(FEATURE_ID)) {
            stop();
        }

        // The audio tick runs every client tick, playing or not.
        MediaAudio.get().tick(mc);

        // Toast aging.
        if (toastTicks > 0) {
            toastTicks--;
        }

        if (!playing || current == null) {
            return;
        }

        // Stop cleanly on a decoder error.
        if (decoder.error() != null && !paused) {
            LOGGER.warn("Stopping playback after decode error: {}", decoder.error());
            stop();
            return;
        }

        // EOF: only advance once the ring has drained too - otherwise the tail
        // of the track is still queued inside the ring.
        if (decoder.atEof() && ring.available() == 0 && !paused && !eofHandled) {
            // Set the guard before onTrackEnded. That call may start a new track, which clears the
            // guard for its own EOF. Setting it afterwards would block the next track's
            // auto-advance.
            eofHandled = true;
            onTrackEnded();
        }
    }

    // ── Toast ───────────────────────────────────────────────────────────

    private void showToast(MediaTrack track) {
        // With toasts disabled the old text stays, but its ticks keep counting down, so it does
        // not show.
        if (!toastEnabled) {
            return;
        }
        toastText = track.displayName();
        toastTicks = TOAST_TICKS;
    }

    public boolean toastVisible() {
        // Empty text is never shown, whatever the tick count.
        return toastTicks > 0 && !toastText.isEmpty();
    }

    public String toastText() {
        return toastText;
    }

    public int toastTicksLeft() {
        return toastTicks;
    }
}
