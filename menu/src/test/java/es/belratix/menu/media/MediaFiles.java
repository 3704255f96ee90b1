/*
 * Builds test mp3 files byte by byte: tone() loads encoded audio from test resources, id3v2() and
 * id3v1() make tags, and write() joins any parts in order into one file. Whether a tag comes
 * before or after the audio depends only on where the caller places it.
 */
package es.belratix.menu.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test mp3 files: two half-second tones (44.1 kHz stereo, 48 kHz mono) with tags written here. */
final class MediaFiles {

    private MediaFiles() {}

    static byte[] tone(String name) throws IOException {
        try (InputStream in = MediaFiles.class.getResourceAsStream(name)) {
            // getResourceAsStream resolves the name next to this class and gives null when it is
            // absent, so a missing tone fails with a NullPointerException.
            return in.readAllBytes();
        }
    }

    /** Writes the file, creating its folder. */
    static Path write(Path file, byte[]... parts) throws IOException {
        Files.createDirectories(file.getParent());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return Files.write(file, out.toByteArray());
    }

    /** An ID3v2.3 tag: the title in UTF-8, the artist in UTF-16 with a byte-order mark. */
    static byte[] id3v2(String title, String artist) {
        return id3v2(3, "", title, artist);
    }

    /** The same in an ID3v2 tag of that version (2.4: synchsafe frame sizes), after an album frame if given. */
    static byte[] id3v2(int version, String album, String title, String artist) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        if (!album.isEmpty()) frame(frames, version, "TALB", 3, album.getBytes(StandardCharsets.UTF_8));
        frame(frames, version, "TIT2", 3, title.getBytes(StandardCharsets.UTF_8));
        // Java's UTF_16 writes a big-endian byte-order mark before the text; encoding byte 1 marks
        // that, and 3 marks UTF-8.
        frame(frames, version, "TPE1", 1, artist.getBytes(StandardCharsets.UTF_16));
        // The tag size leaves out the 10-byte header but counts the 20 zero padding bytes written
        // last. It is always split 7 bits a byte, so 150 becomes 0, 0, 1, 22.
        int size = frames.size() + 20;
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.writeBytes(new byte[] {'I', 'D', '3', (byte) version, 0, 0,
            (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
        tag.writeBytes(frames.toByteArray());
        tag.writeBytes(new byte[20]);
        return tag.toByteArray();
    }

    private static void frame(ByteArrayOutputStream out, int version, String id, int encoding, byte[] text) {
        int size = text.length + 1;
        // 2.4 sizes are synchsafe: 7 bits a byte.
        int shift = version == 4 ? 7 : 8;
        // Example: a 150-letter "Á" album is 300 UTF-8 bytes, so its size is 301. In 2.4 that is
        // 0, 0, 2, 45; in 2.3 it would be 0, 0, 1, 45.
        int mask = (1 << shift) - 1;
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[] {(byte) (size >> 3 * shift & mask), (byte) (size >> 2 * shift & mask),
            (byte) (size >> shift & mask), (byte) (size & mask), 0, 0, (byte) encoding});
        out.writeBytes(text);
    }

    /** An ID3v1 tag (the last 128 bytes of a file). */
    static byte[] id3v1(String title, String artist) {
        byte[] tag = new byte[128];
        tag[0] = 'T';
        tag[1] = 'A';
        tag[2] = 'G';
        byte[] t = title.getBytes(StandardCharsets.ISO_8859_1);
        byte[] a = artist.getBytes(StandardCharsets.ISO_8859_1);
        // Title and artist are cut to 30 bytes in their fixed fields at offsets 3 and 33; the last
        // byte is set to 255.
        System.arraycopy(t, 0, tag, 3, Math.min(30, t.length));
        System.arraycopy(a, 0, tag, 33, Math.min(30, a.length));
        tag[127] = (byte) 255;
        return tag;
    }
}
