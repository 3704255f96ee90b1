package es.belratix.menu.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.StandInGame;
import es.belratix.menu.mixin.SoundEngineAccessor;
import es.belratix.menu.mixin.SoundManagerAccessor;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import net.minecraft.class_4224;
import net.minecraft.class_4235;
import net.minecraft.class_642;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player on three half-second tracks, streamed into the stand-in sound channel. */
class MediaPlayerTest {

    @TempDir
    static Path dir;
    static class_310 client;
    static class_4235 channels;
    static final MediaPlayer player = MediaPlayer.get();

    @BeforeAll
    static void startWithThreeTracks() throws Exception {
        Path music = dir.resolve("music");
        System.setProperty(MediaPaths.MUSIC_DIR_PROPERTY, music.toString());
        MediaFiles.write(music.resolve("a.mp3"), MediaFiles.id3v2("Uno", "A"), MediaFiles.tone("tone44.mp3"));
        MediaFiles.write(music.resolve("b.mp3"), MediaFiles.id3v2("Dos", "B"), MediaFiles.tone("tone48.mp3"));
        MediaFiles.write(music.resolve("c.mp3"), MediaFiles.id3v2("Tres", "C"), MediaFiles.tone("tone44.mp3"));
        client = StandInGame.start(dir);
        client.joinPlainWorld(new class_642("Local", "localhost", false));
        ClientConfig.getInstance().setFeatureEnabled(MediaPlayer.FEATURE_ID, true);
        ClientConfig.getInstance().setFeatureEnabled(MediaHudCard.FEATURE_ID, true);
        player.reloadSettings();
        CountDownLatch scanned = new CountDownLatch(1);
        // The scan runs off this thread, and the latch holds setup until its callback runs, for up
        // to ten seconds.
        player.refreshLibrary(scanned::countDown);
        assertTrue(scanned.await(10, TimeUnit.SECONDS));
        // Two accessor casts reach the sound engine's channel access, whose created list records
        // every stream the player opens.
        channels = ((SoundEngineAccessor) ((SoundManagerAccessor) client.method_1483()).espectral$soundEngine())
                .espectral$channelAccess();
    }

    @AfterEach
    void stop() {
        // Repeat cycles through off, all and one, so it is stepped until it reads off; the loop
        // runs zero to two times.
        player.stop();
        while (!MediaPlayer.REPEAT_OFF.equals(player.repeat())) player.cycleRepeat();
        if (player.shuffle()) player.toggleShuffle();
    }

    @Test
    void playPauseNextAndPreviousStreamThroughTheChannel() throws Exception {
        // With nothing loaded, play starts the library's first track.
        player.togglePlayPause();
        assertEquals("a.mp3", player.current().id(), "nothing loaded: the library plays in order");
        class_4224 first = lastSource();
        assertEquals(44100f, first.stream.method_19719().getSampleRate());
        until(() -> first.bytesRead > 0);
        List<String> hud = StandInGame.run(client, "wait 1\nprint\n").lines().map(l -> l.replaceFirst("^ +\\[\\d+,\\d+\\] ", "")).toList();
        assertTrue(hud.containsAll(List.of("Uno", "A", "Uno — A")), "the HUD card and the toast: " + hud);

        player.togglePlayPause();
        assertTrue(player.isPaused() && first.paused);
        player.togglePlayPause();
        assertFalse(player.isPaused() || first.paused);

        player.next();
        assertEquals("b.mp3", player.current().id());
        assertTrue(first.method_19656(), "the old channel stops before the next track streams");
        class_4224 second = lastSource();
        // b.mp3 is the 48 kHz mono tone, so the stream for it carries its own format.
        assertEquals(48000f, second.stream.method_19719().getSampleRate());
        assertEquals(1, second.stream.method_19719().getChannels());
        until(() -> second.bytesRead > 0);

        player.previous();
        assertEquals("a.mp3", player.current().id(), "within three seconds previous goes back");
        // A second previous from the first track, with repeat off, stops playback and clears the
        // current track.
        player.previous();
        assertFalse(player.isPlaying(), "before the first track, with repeat off, it stops");
        assertNull(player.current());
    }

    @Test
    void repeatModesAtTheEndOfATrack() {
        // From off, one cycle gives all, a second gives one, and a third returns to off, as the
        // last assert shows.
        player.cycleRepeat();
        assertEquals(MediaPlayer.REPEAT_ALL, player.repeat());
        // An empty playlist id with an explicit order plays c then a; seeing a and then c again
        // shows the queue wrapped under repeat all as each half-second track ended.
        player.playQueue("", List.of("c.mp3", "a.mp3"));
        until(() -> "a.mp3".equals(player.current().id()));
        until(() -> "c.mp3".equals(player.current().id()));

        player.cycleRepeat();
        assertEquals(MediaPlayer.REPEAT_ONE, player.repeat());
        // Counting the streams first lets the wait catch the replay as one new stream while the
        // current id stays c.
        int streams = channels.created.size();
        until(() -> channels.created.size() > streams);
        assertEquals("c.mp3", player.current().id(), "repeat one plays the same track again");

        player.cycleRepeat();
        // Repeat is off again and a is the queue's last track, so playback stops when it ends, and
        // the saved repeat value reads off.
        player.next();
        assertEquals("a.mp3", player.current().id());
        until(() -> !player.isPlaying());
        assertEquals(MediaPlayer.REPEAT_OFF, ClientConfig.getInstance().featureRaw(MediaPlayer.FEATURE_ID).get("repeat").getAsString());
    }

    @Test
    void shuffleVisitsEveryTrackAndWraps() {
        player.toggleShuffle();
        assertTrue(ClientConfig.getInstance().featureRaw(MediaPlayer.FEATURE_ID).get("shuffle").getAsBoolean());
        player.playQueue("", List.of("a.mp3", "b.mp3", "c.mp3"));
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            seen.add(player.current().id());
            player.next();
        }
        assertEquals(Set.of("a.mp3", "b.mp3", "c.mp3"), seen);
        assertTrue(player.isPlaying(), "shuffle wraps at the end even with repeat off");
    }

    @Test
    void playlistsAreCreatedRenamedEditedDeletedAndSaved() {
        // "Mi lista" gives the id "mi-lista", and a second list with the same name gets
        // "mi-lista-2"; renaming changes the name but keeps the id.
        assertEquals("mi-lista", player.createPlaylist("Mi lista").id());
        assertEquals("mi-lista-2", player.createPlaylist("Mi lista").id());
        player.renamePlaylist("mi-lista", "Viaje");
        // a.mp3 is added twice; after the moves, including one to -1, and the removal, the saved
        // list must be b.mp3 then a.mp3.
        for (String t : List.of("a.mp3", "b.mp3", "c.mp3", "a.mp3")) player.addToPlaylist("mi-lista", t);
        player.moveInPlaylist("mi-lista", 0, 2);
        player.moveInPlaylist("mi-lista", 0, -1);
        player.removeFromPlaylist("mi-lista", "c.mp3");
        player.deletePlaylist("mi-lista-2");

        // Reloading the config and then the player's settings before reading the lists checks what
        // was saved.
        ClientConfig.getInstance().load();
        player.reloadSettings();
        assertEquals(1, player.playlists().size());
        MediaPlayer.Playlist saved = player.playlists().get(0);
        assertEquals(List.of("mi-lista", "Viaje", List.of("b.mp3", "a.mp3")), List.of(saved.id(), saved.name(), saved.tracks()));

        player.playQueue(saved.id(), saved.tracks());
        assertEquals("b.mp3", player.current().id());
        player.deletePlaylist(saved.id());
        assertFalse(player.isPlaying(), "deleting the playing list stops it");

        // Every earlier list is deleted by now, so 40 new ones reach the cap and the next create
        // returns null.
        for (int i = 0; i < 40; i++) player.createPlaylist("Lista " + i);
        assertNull(player.createPlaylist("Una más"), "no more than 40");
        for (MediaPlayer.Playlist p : player.playlists()) player.deletePlaylist(p.id());
    }

    private static class_4224 lastSource() {
        return channels.created.get(channels.created.size() - 1).source();
    }

    /** Runs client ticks (the player's tick among them) until the condition holds. */
    private static void until(BooleanSupplier done) {
        // Ticks every 10 ms under a ten-second deadline; the final assert fails the test on
        // timeout instead of returning quietly.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            client.method_1574();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // until() declares no checked exceptions, so an interrupt is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
