/*
 * Fills a temporary music folder once and points the music-folder property at it, then checks the
 * scanner and the decoder on those files. The scan test waits on MediaLibrary.scanAsync through a
 * latch and compares ids, display names and durations. The decoder test drains a MediaRing while
 * MediaDecoder fills it, checks the PCM's length and both tone frequencies, and checks that a
 * failed open clears the format.
 */
package es.belratix.menu.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaLibraryTest {

    @TempDir
    static Path music;

    @BeforeAll
    static void fillTheMusicFolder() throws Exception {
        // The property has to be set before any library or decoder code reads the folder, so it is
        // set in the BeforeAll step.
        System.setProperty(MediaPaths.MUSIC_DIR_PROPERTY, music.toString());
        MediaFiles.write(music.resolve("tagged.mp3"), MediaFiles.id3v2("Canción de prueba", "Grupo Ñ"), MediaFiles.tone("tone44.mp3"));
        MediaFiles.write(music.resolve("Plain Name.mp3"), MediaFiles.tone("tone44.mp3"));
        // The album frame is 301 bytes in size; read as 8-bit bytes, its 2.4 size bytes 0, 0, 2,
        // 45 would give 557.
        MediaFiles.write(music.resolve("v24.mp3"), MediaFiles.id3v2(4, "Á".repeat(150), "Cuarta", "Grupo"), MediaFiles.tone("tone44.mp3"));
        MediaFiles.write(music.resolve("old/v1.mp3"), MediaFiles.tone("tone48.mp3"), MediaFiles.id3v1("Vieja", "Banda"));
        MediaFiles.write(music.resolve("notes.txt"), new byte[] {1, 2, 3});
    }

    @Test
    void theScanReadsTagsFileNamesAndDurations() throws Exception {
        MediaLibrary library = new MediaLibrary();
        CountDownLatch done = new CountDownLatch(1);
        library.scanAsync(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        List<MediaTrack> tracks = library.tracks();
        // Ids are paths relative to the folder with forward slashes. The order is not plain
        // character order, where 'P' sorts before 'o'; it fits a case-insensitive sort. notes.txt
        // is left out.
        assertEquals(List.of("old/v1.mp3", "Plain Name.mp3", "tagged.mp3", "v24.mp3"), tracks.stream().map(MediaTrack::id).toList());
        assertEquals("Vieja — Banda", tracks.get(0).displayName());
        assertEquals("Plain Name", tracks.get(1).displayName());
        assertEquals("Canción de prueba — Grupo Ñ", tracks.get(2).displayName());
        assertEquals("Cuarta — Grupo", tracks.get(3).displayName(), "ID3v2.4 frame sizes are synchsafe");
        long plain = tracks.get(1).durationMs();
        assertTrue(plain > 450 && plain < 650, "half a second: " + plain);
        // Both files carry the same tone, so equal durations show the tag bytes were not counted
        // as audio.
        assertEquals(plain, tracks.get(2).durationMs(), "the ID3v2 tag is skipped before the frames are counted");
        assertTrue(Math.abs(tracks.get(0).durationMs() - 500) < 150, "48 kHz mono: " + tracks.get(0).durationMs());
        assertEquals(tracks.get(2), library.byId("tagged.mp3"));
    }

    @Test
    void theDecoderWritesTheTonesPcmAndAFailedOpenLeavesNoFormat() throws Exception {
        MediaRing ring = new MediaRing();
        MediaDecoder decoder = new MediaDecoder(ring);
        decoder.open(music.resolve("tagged.mp3"));
        AudioFormat format = decoder.format();
        assertNotNull(format);
        assertEquals(44100f, format.getSampleRate());
        assertEquals(2, format.getChannels());
        assertEquals(16, format.getSampleSizeInBits());

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        long end = System.currentTimeMillis() + 10_000;
        // The loop ends when the decoder is at its end and the ring is empty, or after ten
        // seconds; an empty read sleeps 5 ms and adds nothing.
        while (!(decoder.atEof() && ring.available() == 0) && System.currentTimeMillis() < end) {
            int n = ring.read(chunk, 0, chunk.length);
            if (n == 0) Thread.sleep(5);
            pcm.write(chunk, 0, n);
        }
        byte[] bytes = pcm.toByteArray();
        // Each 16-bit stereo frame is 4 bytes, so 88200 bytes are 22050 frames, half a second at
        // 44100 Hz.
        double seconds = bytes.length / 4 / 44100.0;
        assertTrue(seconds > 0.45 && seconds < 0.65, "about half a second of PCM: " + seconds);
        // The tone is 440 Hz on the left and 660 Hz on the right.
        assertTrue(power(bytes, 0, 440) > 10 * power(bytes, 0, 660), "440 Hz on the left");
        assertTrue(power(bytes, 1, 660) > 10 * power(bytes, 1, 440), "660 Hz on the right");

        Path broken = Files.write(music.resolve("broken.bin"), new byte[4096]);
        decoder.open(broken);
        assertNotNull(decoder.error());
        assertNull(decoder.format(), "the last track's format is not kept");
    }

    /** The power of one frequency in one channel of 16-bit stereo PCM at 44.1 kHz. */
    private static double power(byte[] pcm, int channel, int hz) {
        double re = 0;
        double im = 0;
        for (int i = 0; 4 * i + 3 < pcm.length; i++) {
            // Samples are little-endian: the masked low byte, plus the high byte shifted in with
            // its sign. Channel 1 starts 2 bytes into each 4-byte frame.
            short v = (short) ((pcm[4 * i + 2 * channel] & 0xFF) | pcm[4 * i + 2 * channel + 1] << 8);
            re += v * Math.cos(2 * Math.PI * hz * i / 44100.0);
            im += v * Math.sin(2 * Math.PI * hz * i / 44100.0);
        }
        // re and im sum the samples against a cosine and a sine at hz, one bin of a Fourier
        // transform; the squared magnitude grows with how much of that frequency is present.
        return re * re + im * im;
    }
}
