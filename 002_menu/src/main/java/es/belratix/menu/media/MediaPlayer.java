package es.belratix.menu.media;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import es.belratix.menu.ClientConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The local media player core: a singleton owning the
 * {@link MediaLibrary library}, the streaming
 * {@link MediaDecoder decoder} and the {@link MediaAudio audio}
 * path, plus the queue/repeat/shuffle state and the playlist data.
 *
 * <p><b>Threading.</b> The public mutators are {@code synchronized}
 * on this instance so read-modify-write operations on the queue can't
 * interleave; {@link #onClientTick} also mutates the queue at song end
 * (auto-advance).</p>
 *
 * <p><b>Session state vs persisted state.</b> The current queue,
 * position and pause flag are session-only. Volume, shuffle, repeat,
 * ducking, toast, the last track id and the playlist definitions
 * persist to the {@code mediaplayer} feature bucket.</p>
 */
public final class MediaPlayer {

    /**
     * Key of the config bucket for every persisted setting and the playlists; a different value
     * reads and writes a different bucket.
     */
    public static final String FEATURE_ID = "mediaplayer";

    /** Repeat modes, cycled by {@link #cycleRepeat()}: OFF → ALL → ONE → OFF. */
    public static final String REPEAT_OFF = "off";
    /**
     * These strings are persisted as-is; reloadSettings maps any other stored value back to
     * REPEAT_OFF.
     */
    public static final String REPEAT_ALL = "all";
    public static final String REPEAT_ONE = "one";

    /** Elapsed time beyond which "previous" restarts the current track
     *  instead of jumping to the previous one. */
    private static final long RESTART_AFTER_MS = 3000L;

    private static final Logger LOGGER = LogManager.getLogger("espectral-media");

    /** Shared instance; lazily bootstrapped (library scan started) on
     *  first access. */
    private static final MediaPlayer INSTANCE = new MediaPlayer();

    private final MediaLibrary library = new MediaLibrary();
    private final MediaRing ring = new MediaRing();
    private final MediaDecoder decoder = new MediaDecoder(ring);

    // Queue state (client tick thread + UI via synchronized methods).
    private List<String> queue = new ArrayList<String>();
    /**
     * -1 means no position. From -1, advance(1) tries index 0 first, while advance(-1) runs off
     * the front and either stops or wraps to the last entry.
     */
    private int queueIndex = -1;
    /**
     * The empty string is the library sentinel, so equality checks against a playlist id never
     * match it.
     */
    private String sourcePlaylist = "";            // "" = whole library

    // Session state (same discipline).
    private List<Playlist> playlists = new ArrayList<Playlist>();
    private boolean loaded;
    private volatile boolean playing;
    private volatile boolean paused;
    private volatile float volume = 0.7f;
    private volatile boolean shuffle;
    private volatile String repeat = REPEAT_OFF;
    private volatile boolean duckMusic = true;
    private volatile boolean toastEnabled = true;
    private volatile MediaTrack current;
    /**
     * Makes one finished source trigger at most one restart or advance; startDecode clears it for
     * the next track.
     */
    private boolean eofHandled;

    // Toast state (client tick thread writes, any thread reads).
    private volatile String toastText = "";
    private volatile int toastTicks;
    static final int TOAST_TICKS = 60; // 3 s @ 20 TPS

    private MediaPlayer() {
    }

    /** The shared player, bootstrapped on first call (idempotent). */
    public static synchronized MediaPlayer get() {
        // loaded is set before the rest of init runs, so a nested get() on the same thread returns
        // the instance instead of initializing it twice.
        if (!INSTANCE.loaded) {
            INSTANCE.init();
        }
        return INSTANCE;
    }

    private void init() {
        loaded = true;
        reloadSettings();
        MediaAudio.registerMusicGate();
        // A null callback means nothing is notified when this first scan completes.
        library.scanAsync(null);
    }

    /** The library (folders, scans, metadata). */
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

    /** Playlist id the current queue was built from ("" when it was
     *  built from the whole library, null-free). */
    public synchronized String currentPlaylistId() {
        return sourcePlaylist;
    }

    /** Elapsed milliseconds of the current track (0 when stopped). */
    public long elapsedMs() {
        // While paused this still reports the audio position, so the clock holds rather than
        // dropping to 0.
        return playing && current != null ? MediaAudio.get().playedMs() : 0L;
    }

    // ------------------------------------------------------------------
    //  Settings (persisted via ClientConfig)
    // ------------------------------------------------------------------

    /** Re-reads persisted settings and playlists from the feature
     *  bucket. */
    public synchronized void reloadSettings() {
        ClientConfig config = ClientConfig.getInstance();
        JsonObject raw = config.featureRaw(FEATURE_ID);
        // With no stored bucket the in-memory defaults stay, but volume is still applied and
        // playlists still reloaded.
        if (raw != null) {
            // has() accepts only JSON primitives, so an object, array or null value falls back to
            // the default.
            if (has(raw, "volume")) {
                volume = clamp01((float) raw.get("volume").getAsDouble());
            }
            shuffle = bool(raw, "shuffle", false);
            String mode = has(raw, "repeat") ? raw.get("repeat").getAsString() : REPEAT_OFF;
            repeat = REPEAT_ALL.equals(mode) || REPEAT_ONE.equals(mode) ? mode : REPEAT_OFF;
            duckMusic = bool(raw, "duckMusic", true);
            toastEnabled = bool(raw, "toast", true);
        }
        MediaAudio.get().applyVolume(volume);
        // Mutators edit this private copy and write it back through persistPlaylists.
        playlists = new ArrayList<Playlist>(config.getPlaylists(FEATURE_ID));
    }

    /** Sets the master volume (applies live to the stream) and persists. */
    public synchronized void setVolume(float value) {
        float clamped = clamp01(value);
        // Dead-band against slider jitter: 0.700 to 0.703 is ignored, with no save and no audio
        // update.
        if (Math.abs(clamped - volume) < 0.005f) {
            return;
        }
        volume = clamped;
        // Stored at two decimals while the live value keeps full precision, so 0.456 plays as
        // 0.456 and saves as 46 / 100.0 = 0.46.
        saveSetting("volume", Math.round(clamped * 100) / 100.0);
        MediaAudio.get().applyVolume(clamped);
    }

    /** Toggles shuffle, persists, and rebuilds the order while keeping
     *  the current track (when on: queue reshuffled; when off: back to
     *  playlist/library order positioned on the current song). */
    public synchronized void toggleShuffle() {
        shuffle = !shuffle;
        saveSetting("shuffle", shuffle);
        // A no-op on an empty queue, so toggling with nothing queued only flips the flag.
        rebuildQueue();
    }

    /** Cycles the repeat mode (off → all → one → off) and persists. */
    public synchronized void cycleRepeat() {
        if (REPEAT_OFF.equals(repeat)) {
            repeat = REPEAT_ALL;
        } else if (REPEAT_ALL.equals(repeat)) {
            repeat = REPEAT_ONE;
        } else {
            repeat = REPEAT_OFF;
        }
        saveSetting("repeat", repeat);
    }

    /** Enables/disables ducking the vanilla music while playing, and
     *  applies the change immediately to match the CURRENT playback
     *  state. */
    public synchronized void setDuckMusic(boolean value) {
        duckMusic = value;
        saveSetting("duckMusic", value);
        // Ducks only when sound is actually coming out; a paused or stopped player leaves the
        // vanilla music alone.
        MediaAudio.get().duckVanillaMusic(value && playing && !paused);
    }

    /** Enables/disables the now-playing toast and persists. */
    public synchronized void setToastEnabled(boolean value) {
        toastEnabled = value;
        saveSetting("toast", value);
    }

    /** Rescans the library off-thread. */
    public void refreshLibrary(Runnable onChange) {
        library.scanAsync(onChange);
    }

    // ------------------------------------------------------------------
    //  Playlists (ClientConfig-backed)
    // ------------------------------------------------------------------

    /** Cached playlists in storage order (read-only). */
    public synchronized List<Playlist> playlists() {
        // Snapshot, so callers can iterate without holding the lock while playlists change.
        return Collections.unmodifiableList(new ArrayList<Playlist>(playlists));
    }

    /** The playlist with the given id, or null. */
    public synchronized Playlist playlistById(String id) {
        int i = indexOfPlaylist(id);
        return i < 0 ? null : playlists.get(i);
    }

    /** Creates a playlist and persists; returns it, or null when the
     *  name is empty or the 40-playlist cap is reached. */
    public synchronized Playlist createPlaylist(String name) {
        String clean = cleanName(name);
        // The cap is 40 playlists, and names are trimmed and cut to 40 characters by cleanName.
        if (clean.isEmpty() || playlists.size() >= 40) {
            return null;
        }
        Playlist created = new Playlist(ClientConfig.getInstance().newPlaylistId(clean),
                clean, Collections.<String>emptyList());
        playlists.add(created);
        persistPlaylists();
        return created;
    }

    /** Renames a playlist and persists; false when id or name are bad. */
    public synchronized boolean renamePlaylist(String id, String name) {
        int i = indexOfPlaylist(id);
        String clean = cleanName(name);
        if (i < 0 || clean.isEmpty()) {
            return false;
        }
        Playlist old = playlists.get(i);
        // Playlist is immutable, so a rename replaces the entry and keeps its id and track list.
        playlists.set(i, new Playlist(old.id(), clean, old.tracks()));
        persistPlaylists();
        return true;
    }

    /** Deletes a playlist (non-destructive to the music files). If it
     *  was the active source, playback stops. */
    public synchronized void deletePlaylist(String id) {
        Iterator<Playlist> it = playlists.iterator();
        while (it.hasNext()) {
            // Removes every entry with this id, not just the first.
            if (it.next().id().equals(id)) {
                it.remove();
            }
        }
        // Playback stops before the source is cleared and before persisting, so no queue keeps
        // pointing at the deleted list.
        if (id.equals(sourcePlaylist)) {
            // Session-only queue position resets to no source; drop
            // playback as well so the vanished list isn't "playing".
            stop();
            sourcePlaylist = "";
        }
        persistPlaylists();
    }

    /** Appends a track id to a playlist; false when already present,
     *  the playlist is unknown, the id is null, or the 500-track cap
     *  is reached. Refreshes the live queue when it mirrors the list. */
    public synchronized boolean addToPlaylist(String playlistId, String trackId) {
        int i = indexOfPlaylist(playlistId);
        if (i < 0 || trackId == null) {
            return false;
        }
        Playlist old = playlists.get(i);
        // Rejects duplicates and caps the list at 500 ids; unknown track ids are still accepted.
        if (old.tracks().contains(trackId) || old.tracks().size() >= 500) {
            return false;
        }
        List<String> tracks = new ArrayList<String>(old.tracks());
        tracks.add(trackId);
        playlists.set(i, new Playlist(old.id(), old.name(), tracks));
        persistPlaylists();
        // The queue is rebuilt only when it was built from this playlist; other queues are left
        // alone.
        if (playlistId.equals(sourcePlaylist)) {
            rebuildQueue();
        }
        return true;
    }

    /** Removes the given track id from the playlist (files are never
     *  touched). Refreshes the live queue when it mirrors the list,
     *  preserving the current song. */
    public synchronized void removeFromPlaylist(String playlistId, String trackId) {
        int i = indexOfPlaylist(playlistId);
        if (i < 0) {
            return;
        }
        Playlist old = playlists.get(i);
        List<String> tracks = new ArrayList<String>(old.tracks());
        if (!tracks.remove(trackId)) { // first occurrence; duplicates tolerated
            return;
        }
        playlists.set(i, new Playlist(old.id(), old.name(), tracks));
        persistPlaylists();
        if (playlistId.equals(sourcePlaylist)) {
            rebuildQueue();
        }
    }

    /** Moves the track at {@code index} up ({@code delta} −1) or down
     *  (+1) the playlist. False when it can't move that way. */
    public synchronized boolean moveInPlaylist(String playlistId, int index, int delta) {
        int i = indexOfPlaylist(playlistId);
        if (i < 0) {
            return false;
        }
        Playlist old = playlists.get(i);
        int to = index + delta;
        // Both ends must stay in range. For example, index 0 with delta -1 gives to = -1 and
        // returns false.
        if (index < 0 || index >= old.tracks().size() || to < 0 || to >= old.tracks().size()) {
            return false;
        }
        List<String> tracks = new ArrayList<String>(old.tracks());
        // Swaps two entries, so any in-range delta exchanges index with index + delta rather than
        // shifting the items in between.
        Collections.swap(tracks, index, to);
        playlists.set(i, new Playlist(old.id(), old.name(), tracks));
        persistPlaylists();
        if (playlistId.equals(sourcePlaylist)) {
            rebuildQueue();
        }
        return true;
    }

    // ------------------------------------------------------------------
    //  Queue + transport
    // ------------------------------------------------------------------

    /** Starts playing an ordered list of track ids (a playlist's tracks
     *  or the whole library); shuffle reorders the copy. Unknown ids
     *  are skipped; an empty/dead queue stops. Persists the last track.
     *  {@code playlistId} is the source playlist ("" for the library). */
    public synchronized void playQueue(String playlistId, List<String> trackIds) {
        sourcePlaylist = playlistId == null ? "" : playlistId;
        // Copied so that shuffling never reorders the caller's list.
        queue = new ArrayList<String>(trackIds);
        if (shuffle) {
            Collections.shuffle(queue);
        }
        if (queue.isEmpty()) {
            stop();
            return;
        }
        // queueIndex 0 makes advance(1) search from entry 1. Entry 0 is retried last, and only
        // after a wrap, which repeat-off without shuffle never does.
        queueIndex = 0;
        MediaTrack track = library.byId(queue.get(0));
        if (track == null) {
            advance(1); // first entry stale (file removed): skip forward
            return;
        }
        current = track;
        startDecode(track);
        persistLast();
    }

    /** Plays one track immediately, keeping the existing queue for
     *  next/previous. */
    public synchronized void playTrack(MediaTrack track) {
        if (track == null) {
            return;
        }
        current = track;
        // -1 when the track isn't in the queue; next() then starts from entry 0.
        queueIndex = queue.indexOf(track.id());
        startDecode(track);
        persistLast();
    }

    /** Play/pause toggle: with no current track it starts the whole
     *  library; otherwise pauses/resumes the current track. */
    public synchronized void togglePlayPause() {
        if (current == null) {
            // An empty library gives an empty queue, and playQueue stops.
            playQueue("", allTrackIds());
            return;
        }
        if (paused) {
            resume();
        } else {
            pause();
        }
    }

    private void pause() {
        if (!playing || paused) {
            return;
        }
        paused = true;
        MediaAudio.get().setPaused(true);
        // Vanilla music is unducked while paused and re-ducked on resume according to duckMusic.
        MediaAudio.get().duckVanillaMusic(false);
    }

    private void resume() {
        if (!playing || !paused) {
            return;
        }
        paused = false;
        MediaAudio.get().setPaused(false);
        MediaAudio.get().duckVanillaMusic(duckMusic);
    }

    /** Stops playback and tears down the stream (queue kept, position
     *  reset). */
    public synchronized void stop() {
        // The queue and sourcePlaylist are kept, so a later play rebuilds or resumes from them.
        playing = false;
        paused = false;
        current = null;
        queueIndex = -1;
        // The decoder is stopped before the ring is emptied; clear() also wakes any thread waiting
        // on the ring.
        decoder.stop();
        ring.clear();
        MediaAudio.get().setPaused(false);
        MediaAudio.get().stopStreaming();
        MediaAudio.get().duckVanillaMusic(false);
    }

    /** Next track in queue order (shuffle-aware wrap). */
    public synchronized void next() {
        advance(1);
    }

    /** Previous track, or restart the current one past 3 s elapsed. */
    public synchronized void previous() {
        // Past 3000 ms "previous" restarts the track, so at 2.9 s it goes back one track and at
        // 3.1 s it starts this one again.
        if (elapsedMs() > RESTART_AFTER_MS && current != null) {
            restartCurrent();
        } else {
            advance(-1);
        }
    }

    // ------------------------------------------------------------------
    //  Tick pump
    // ------------------------------------------------------------------

    /** Ticks the audio path and the toast timer. Also ends tracks: on
     *  decode/device error stops, on a finished source advances the
     *  queue per the repeat mode. */
    public synchronized void onClientTick(Minecraft mc) {
        MediaAudio.get().tick(mc);

        // The toast counts down even when nothing is playing.
        if (toastTicks > 0) {
            toastTicks--;
        }

        if (!playing || current == null) {
            return;
        }

        String failure = decoder.error();
        // A decoder error takes precedence over an audio device error; either one stops playback.
        if (failure == null) {
            failure = MediaAudio.get().error();
        }
        if (failure != null) {
            LOGGER.warn("Stopping playback after decode error: {}", failure);
            stop();
            return;
        }

        // A paused stream is never treated as ended.
        if (!paused && !eofHandled && MediaAudio.get().finished()) {
            eofHandled = true;
            if (REPEAT_ONE.equals(repeat)) {
                // Repeat-one replays the same track and leaves queueIndex unchanged.
                restartCurrent();
            } else {
                advance(1);
            }
        }
    }

    // ------------------------------------------------------------------
    //  Toast
    // ------------------------------------------------------------------

    /** True while the track-change toast must be drawn. */
    public boolean toastVisible() {
        return toastTicks > 0 && !toastText.isEmpty();
    }

    /** The toast title (valid while {@link #toastVisible()}). */
    public String toastText() {
        return toastText;
    }

    /** Remaining toast time in ticks (drives the fade-out). */
    public int toastTicksLeft() {
        return toastTicks;
    }

    // ------------------------------------------------------------------
    //  Internals
    // ------------------------------------------------------------------

    private void restartCurrent() {
        if (current == null) {
            return;
        }
        startDecode(current);
        persistLast();
    }

    /** Plays the next/previous entry honouring wrap; repeat-off without
     *  shuffle stops at either end. Skips entries whose file is gone
     *  (stale queues after a rescan) within one full pass. */
    private void advance(int step) {
        if (queue.isEmpty()) {
            stop();
            return;
        }
        int size = queue.size();
        int index = queueIndex;
        // At most one full pass. With size 3, queueIndex 1 and step 1, the tries are 2, then 0
        // after the wrap, then 1.
        for (int attempt = 0; attempt < size; attempt++) {
            index += step;
            if (index < 0 || index >= size) {
                // With shuffle on, the queue wraps even when repeat is off; only repeat-off in
                // order stops at either end.
                if (REPEAT_OFF.equals(repeat) && !shuffle) {
                    stop();
                    return;
                }
                // Wraps to the other end: -1 becomes size - 1 and size becomes 0.
                index = index < 0 ? size - 1 : 0;
            }
            MediaTrack candidate = library.byId(queue.get(index));
            if (candidate != null) {
                queueIndex = index;
                current = candidate;
                startDecode(candidate);
                persistLast();
                return;
            }
        }
        LOGGER.info("Media queue is stale (files removed); stopping");
        stop();
    }

    private void startDecode(MediaTrack track) {
        // Flags are reset before the stream restarts so the tick loop sees a live, unfinished,
        // unpaused track.
        playing = true;
        paused = false;
        eofHandled = false;
        MediaAudio audio = MediaAudio.get();
        // The old stream is stopped before the decoder opens the new path.
        audio.stopStreaming();
        decoder.open(track.path());
        audio.startStreaming(ring, decoder, volume);
        audio.duckVanillaMusic(duckMusic);
        showToast(track);
    }

    /** Rebuilds the queue order after a shuffle/playlist mutation,
     *  keeping the current track selected. Session-only. */
    private void rebuildQueue() {
        if (queue.isEmpty()) {
            return;
        }
        String keep = current == null ? null : current.id();
        // When the source playlist no longer exists, the rebuild falls back to the whole library.
        Playlist source = sourcePlaylist.isEmpty() ? null : playlistById(sourcePlaylist);
        List<String> ids = source != null
                ? new ArrayList<String>(source.tracks()) : allTrackIds();
        if (shuffle) {
            Collections.shuffle(ids);
        }
        queue = ids;
        // -1 when the current track is absent from the new order; playback continues and next()
        // starts from entry 0.
        queueIndex = keep == null ? -1 : queue.indexOf(keep);
    }

    private List<String> allTrackIds() {
        List<String> ids = new ArrayList<String>();
        for (MediaTrack track : library.tracks()) {
            ids.add(track.id());
        }
        return ids;
    }

    private void persistLast() {
        MediaTrack track = current;
        if (track != null) {
            saveSetting("lastTrack", track.id());
        }
    }

    private void showToast(MediaTrack track) {
        if (!toastEnabled) {
            return;
        }
        toastText = track.displayName();
        toastTicks = TOAST_TICKS;
    }

    private void persistPlaylists() {
        // The whole list is written on every change.
        ClientConfig.getInstance().setPlaylists(FEATURE_ID, playlists);
    }

    private void saveSetting(String key, boolean value) {
        ClientConfig.getInstance().setFeatureFlag(FEATURE_ID, key, value);
    }

    private void saveSetting(String key, double value) {
        ClientConfig.getInstance().setFeatureFlag(FEATURE_ID, key, value);
    }

    private void saveSetting(String key, String value) {
        ClientConfig.getInstance().setFeatureFlag(FEATURE_ID, key, value);
    }

    private int indexOfPlaylist(String id) {
        for (int i = 0; i < playlists.size(); i++) {
            // A null id never matches, so the result is -1.
            if (playlists.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static String cleanName(String name) {
        if (name == null) {
            return "";
        }
        String trimmed = name.trim();
        // Trimmed before cutting: "  abc  " becomes "abc", and a 50-character name keeps its first
        // 40.
        return trimmed.length() <= 40
                ? trimmed : trimmed.substring(0, 40);
    }

    private static boolean has(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element != null && element.isJsonPrimitive();
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        return has(object, key) ? object.get(key).getAsBoolean() : fallback;
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * An immutable named playlist: an ordered list of track ids.
     * Files are only referenced, never copied. Immutability keeps
     * cross-thread reads of the cached copies safe.
     */
    public static final class Playlist {

        private final String id;
        private final String name;
        private final List<String> tracks;

        public Playlist(String id, String name, List<String> tracks) {
            this.id = id;
            this.name = name;
            // Copied and wrapped, so later changes to the caller's list can't reach this playlist.
            this.tracks = Collections.unmodifiableList(new ArrayList<String>(tracks));
        }

        public String id() {
            return id;
        }

        public String name() {
            return name;
        }

        /** The ordered track ids (read-only). */
        public List<String> tracks() {
            return tracks;
        }
    }
}
