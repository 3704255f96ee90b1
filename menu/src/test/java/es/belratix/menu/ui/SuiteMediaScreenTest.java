package es.belratix.menu.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.belratix.menu.StandInGame;
import es.belratix.menu.media.MediaPlayer;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuiteMediaScreenTest {

    /** One game folder for the class: the player and the settings are the process's own. */
    @TempDir
    static Path dir;

    /**
     * Static and set once in start(), so both tests carry on from whatever screen the other left
     * open.
     */
    private static class_310 client;

    /**
     * Eleven tracks (t01..t11, the media tests' tone) in the music folder; the music player switched
     * on in the suite and its screen opened from the gear.
     */
    @BeforeAll
    static void start() throws Exception {
        byte[] tone;
        // If the resource were absent, getResourceAsStream would give null and the read would
        // throw, failing the whole class before any test runs.
        try (InputStream in = SuiteMediaScreenTest.class.getResourceAsStream("/es/belratix/menu/media/tone44.mp3")) {
            tone = in.readAllBytes();
        }
        Path music = Files.createDirectories(dir.resolve("music"));
        for (int i = 1; i <= 11; i++) {
            // %02d pads to two digits, so i = 3 gives t03.mp3, and the names sort as text in
            // numeric order up to t11.
            Files.write(music.resolve(String.format("t%02d.mp3", i)), tone);
        }
        client = StandInGame.start(dir);
        StandInGame.run(client, "click 100 258\nwait 1\nclick 480 57\nwait 1\nclick 470 99\nclick 422 99\nwait 10\n");
        assertEquals("SuiteMediaScreen", client.field_1755.getClass().getSimpleName());
    }

    private static String header(String shown) {
        // Gives the first printed line with that fixed prefix, or "" when none has it, so a
        // missing line fails the caller's contains or endsWith check instead of throwing.
        return shown.lines().filter(l -> l.startsWith("  [118,16] ")).findFirst().orElse("");
    }

    @Test
    void aLibraryRowPlaysItsTrackAndPlusFilesItInThePickedList() throws Exception {
        MediaPlayer player = MediaPlayer.get();
        String library = StandInGame.run(client, "click 200 37\nwait 1\nprint\n");
        // t10 is still on page 1 while there are two pages, so with eleven files only t11 spills
        // onto page 2.
        assertTrue(library.contains("t01") && library.contains("t10") && library.contains("Page 1 of 2"), library);
        StandInGame.run(client, "click 300 162\nwait 1\n");
        // The player identifies a track by its file name, extension included.
        assertEquals("t03.mp3", player.current().id());

        // Created only after the library check, so it is the playlist the "+" pick then offers.
        MediaPlayer.Playlist list = player.createPlaylist("Picks");
        // "+" on t02 picks a list; the Library tab leaves that pick, so a list row then opens the list.
        String pick = StandInGame.run(client, "click 514 144\nwait 1\nprint\n");
        assertTrue(header(pick).contains("Add to playlist"), pick);
        String left = StandInGame.run(client, "click 200 37\nwait 1\nclick 420 37\nwait 1\nprint\n");
        // After leaving the Library tab and coming back, the header no longer shows the add
        // prompt, so the pending pick was dropped.
        assertTrue(header(left).endsWith("Music"), left);

        StandInGame.run(client, "click 200 37\nwait 1\nclick 514 144\nwait 1\nclick 300 126\nwait 1\n");
        // Only the track picked with "+" went in, stored by its file name.
        assertEquals(List.of("t02.mp3"), player.playlistById(list.id()).tracks());
        player.deletePlaylist(list.id());
    }

    @Test
    void theDetailViewPagesMovesRemovesAndPlaysOnTheCurrentOrder() throws Exception {
        MediaPlayer player = MediaPlayer.get();
        // A name over the edit box's default 32 characters (the cap is 40).
        String name = "Mix for the long drive to the coasts";
        // The name is 36 characters, so finding it whole in the detail view shows it is not cut at
        // 32.
        MediaPlayer.Playlist list = player.createPlaylist(name);
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= 11; i++) {
            ids.add(String.format("t%02d.mp3", i));
            player.addToPlaylist(list.id(), ids.get(i - 1));
        }
        String detail = StandInGame.run(client, "click 420 37\nwait 1\nclick 300 126\nwait 1\nprint\n");
        // t09 shows but t10 does not, so a detail page holds nine rows, and the eleven tracks need
        // two pages.
        assertTrue(detail.contains("t09") && !detail.contains("t10") && detail.contains("Page 1 of 2"), detail);
        assertTrue(detail.contains(name), detail);
        String second = StandInGame.run(client, "click 500 316\nwait 1\nprint\n");
        assertTrue(second.contains("t10") && second.contains("t11") && !second.contains("t01"), second);

        // Back on page 1: up on the second track, then remove the first row, which is now t02.
        StandInGame.run(client, "click 130 316\nwait 1\nclick 477 164\nwait 1\nclick 513 146\nwait 1\n");
        ids.remove("t02.mp3");
        // Worked order: t01, t02, t03 … t11, then t02 moves up to give t02, t01, t03 …, and
        // removing the first row leaves t01, t03, t04 … t11.
        assertEquals(ids, player.playlistById(list.id()).tracks());

        // A row plays its own track, in the current order.
        StandInGame.run(client, "click 300 164\nwait 1\n");
        // t03 is second in the new order but third in file order, so the track played shows that
        // rows follow the current order.
        assertEquals("t03.mp3", player.current().id());
        player.deletePlaylist(list.id());
    }
}
