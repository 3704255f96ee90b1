/*
 * Reads display tags and playback length from MP3 files using static helpers only. readTags fills
 * each field from the first source that has it: an ID3v2 block at the file start, then the
 * 128-byte ID3v1 block at the end, then the file name for the title. durationMs skips any leading
 * ID3v2 block with skipId3v2, then walks frame headers, using the sampleRate, bitrateKbps and
 * frameLength tables to size and time each frame.
 */
package es.belratix.menu.media;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** Lectura de cabeceras MP3: etiquetas (ID3v2/ID3v1) y duración calculada
 *  recorriendo cada frame MPEG. */
public final class Mp3Header {
    /** Máximo de frames válidos que se recorren al calcular la duración. */
    private static final int MAX_FRAMES = 400000;

    private Mp3Header() {}

    /** Solo los archivos MP3 se consideran reproducibles. */
    public static boolean isPlayableName(String name) {
        // Locale.ROOT keeps the lower-casing independent of the default locale, so a name such as
        // TRACK.MP3 matches on any system.
        return name.toLowerCase(Locale.ROOT).endsWith(".mp3");
    }

    /** Etiquetas [título, artista]: primero ID3v2 (cabecera "ID3" al inicio),
     *  con fallback a ID3v1 (últimos 128 bytes); cae al nombre del archivo. */
    public static String[] readTags(Path path) {
        // An empty string marks a field as still missing; each later source fills only the fields
        // that are still empty.
        String title = "", artist = "";
        try (InputStream in = Files.newInputStream(path)) {
            // readFully throws EOFException on files shorter than 10 bytes; the catch below
            // swallows it and leaves both fields empty for the fallbacks.
            byte[] hdr = readFully(in, 10);
            if (hdr != null && hdr.length == 10 && hdr[0] == 'I' && hdr[1] == 'D' && hdr[2] == '3') {
                // The tag size is synchsafe, 7 bits per byte: bytes 00 00 02 01 give (2 << 7) | 1
                // = 257, not counting the 10-byte header already read.
                int size = ((hdr[6] & 0x7F) << 21) | ((hdr[7] & 0x7F) << 14)
                        | ((hdr[8] & 0x7F) << 7) | (hdr[9] & 0x7F);
                // Reading is capped at 1 MiB; a frame reaching past the cap overruns the buffer
                // and ends the scan in id3v2Frame.
                byte[] tag = readFully(in, Math.min(size, 1_048_576));
                if (tag != null) {
                    // Byte 3 is the major version, and only version 4 has synchsafe frame sizes.
                    title = id3v2Frame(tag, "TIT2", hdr[3] == 4);
                    artist = id3v2Frame(tag, "TPE1", hdr[3] == 4);
                }
            }
        } catch (Exception ignored) {}
        // ID3v1 values are used only for fields ID3v2 left empty and never overwrite them.
        if (title.isEmpty() || artist.isEmpty()) {
            String[] v1 = readId3v1(path);
            if (title.isEmpty()) title = v1[0];
            if (artist.isEmpty()) artist = v1[1];
        }
        if (title.isEmpty()) {
            String file = path.getFileName() == null ? "" : path.getFileName().toString();
            int dot = file.lastIndexOf('.');
            // dot > 0 keeps a name starting with a dot whole, so ".mp3" stays ".mp3" while
            // "song.mp3" becomes "song".
            title = dot > 0 ? file.substring(0, dot) : file;
        }
        return new String[]{title, artist};
    }

    /** Texto de un frame ID3v2 de texto: cubre ISO-8859-1, UTF-8 y UTF-16
     *  (con BOM o big-endian). */
    private static String id3v2Frame(byte[] tag, String id, boolean synchsafe) {
        int p = 0;
        // Each frame is a 10-byte header (4-byte id, 4-byte size, 2 flag bytes) followed by size
        // body bytes; p always points at a frame header.
        while (p + 10 <= tag.length) {
            String fid = new String(tag, p, 4, StandardCharsets.ISO_8859_1);
            if (fid.charAt(0) == 0) break; // padding
            // Frame sizes are synchsafe in ID3v2.4 and plain 32-bit big-endian before it. A zero,
            // negative or overrunning size ends the scan.
            int size = synchsafe ? ((tag[p + 4] & 0x7F) << 21) | ((tag[p + 5] & 0x7F) << 14)
                    | ((tag[p + 6] & 0x7F) << 7) | (tag[p + 7] & 0x7F)
                    : ((tag[p + 4] & 0xFF) << 24) | ((tag[p + 5] & 0xFF) << 16)
                    | ((tag[p + 6] & 0xFF) << 8) | (tag[p + 7] & 0xFF);
            if (size <= 0 || p + 10 + size > tag.length) break;
            if (id.equals(fid)) {
                // The first body byte picks the encoding: 1 is UTF-16 with BOM, 2 is UTF-16BE, 3
                // is UTF-8, and any other value is read as ISO-8859-1.
                int enc = tag[p + 10] & 0xFF;
                String body;
                if (enc == 1 || enc == 2) {
                    // size - 1 leaves out the encoding byte; the size > 0 check above keeps this
                    // length non-negative.
                    body = new String(tag, p + 11, size - 1, enc == 1 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_16BE);
                } else {
                    body = new String(tag, p + 11, size - 1, enc == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
                }
                return body.replace("\0", "").trim();
            }
            // No match, so advance past this header and body to the next frame.
            p += 10 + size;
        }
        return "";
    }

    /** Campos [título, artista] del bloque ID3v1 al final del archivo. */
    private static String[] readId3v1(Path path) {
        String[] out = {"", ""};
        try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "r")) {
            // A file under 128 bytes cannot hold the block, so both fields stay empty.
            if (raf.length() < 128) return out;
            raf.seek(raf.length() - 128);
            byte[] tag = new byte[128];
            raf.readFully(tag);
            // The title is bytes 3–32 and the artist bytes 33–62, each 30 bytes.
            if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
                out[0] = new String(tag, 3, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
                out[1] = new String(tag, 33, 30, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Salta una cabecera ID3v2 al inicio del flujo (si existe). */
    public static InputStream skipId3v2(InputStream in) throws IOException {
        // mark(10) lets reset rewind when no tag is found, so the stream must support marking;
        // durationMs passes a BufferedInputStream.
        in.mark(10);
        byte[] hdr = new byte[10];
        int got = 0;
        while (got < hdr.length) {
            int r = in.read(hdr, got, hdr.length - got);
            if (r < 0) break;
            got += r;
        }
        if (got == hdr.length && hdr[0] == 'I' && hdr[1] == 'D' && hdr[2] == '3') {
            long size = ((hdr[6] & 0x7FL) << 21) | ((hdr[7] & 0x7FL) << 14)
                    | ((hdr[8] & 0x7FL) << 7) | (hdr[9] & 0x7FL);
            // Flag bit 0x10 of byte 5 signals a 10-byte footer that the declared size leaves out.
            boolean footer = (hdr[5] & 0x10) != 0;
            long skip = size + (footer ? 10 : 0);
            while (skip > 0) {
                long s = in.skip(skip);
                // skip may return 0 before end of stream, so one byte is read to tell end of
                // stream (EOFException) from a stalled skip.
                if (s <= 0) {
                    if (in.read() < 0) throw new EOFException();
                    s = 1;
                }
                skip -= s;
            }
            return in;
        }
        // No tag, or fewer than 10 bytes: rewind so the caller sees the stream from its first
        // byte.
        in.reset();
        return in;
    }

    /** Duración real en ms recorriendo los frames MPEG. -1 si falla. */
    public static long durationMs(Path path) {
        try (InputStream in = Files.newInputStream(path);
             BufferedInputStream buf = new BufferedInputStream(in, 65536)) {
            skipId3v2(buf);
            // primeros tres bytes de la cabecera candidata
            int b0 = buf.read(), b1 = buf.read(), b2 = buf.read();
            double seconds = 0;
            long frames = 0;
            // Only three bytes form the candidate header; a candidate is accepted only when all
            // three lookups below return positive values.
            int header = b0 << 16 | b1 << 8 | b2;
            int guard = 0;
            while (guard < MAX_FRAMES) {
                int h = header;
                int version = (h >>> 19) & 3, layer = (h >>> 17) & 3;
                int bitrateIdx = (h >>> 12) & 0xF, srIdx = (h >>> 10) & 3;
                int padding = (h >>> 9) & 1;
                int sampleRate = sampleRate(version, srIdx);
                // Version 3 frames carry 1152 samples, others 576; at 44100 Hz a frame adds 1152 /
                // 44100 ≈ 26.1 ms.
                int samples = version == 3 ? 1152 : 576;
                int bitrate = bitrateKbps(version, layer, bitrateIdx);
                int frameLen = frameLength(version, layer, bitrate, sampleRate, padding);
                if (sampleRate <= 0 || bitrate <= 0 || frameLen <= 0) {
                    // no es cabecera válida: resincronizar desplazando un byte
                    int nb = buf.read();
                    if (nb < 0) break;
                    // Slides the window one byte: the oldest byte drops out and the mask keeps 24
                    // bits.
                    header = ((header << 8) | nb) & 0xFFFFFF;
                    continue;
                }
                frames++;
                seconds += (double) samples / sampleRate;
                // Three header bytes are already consumed, so a 417-byte frame needs 414 more
                // skipped.
                long toSkip = frameLen - 3L;
                while (toSkip > 0) {
                    long s = buf.skip(toSkip);
                    if (s <= 0) break;
                    toSkip -= s;
                }
                int nb0 = buf.read(), nb1 = buf.read(), nb2 = buf.read();
                // Only nb2 is tested: a stream ending within these three reads makes the last one
                // -1.
                if (nb2 < 0) break;
                header = (nb0 << 16) | (nb1 << 8) | nb2;
                // guard counts accepted frames only, so MAX_FRAMES bounds frames, not resync
                // bytes.
                guard++;
            }
            // Zero accepted frames yields -1, the same as any exception.
            return frames == 0 ? -1 : Math.round(seconds * 1000.0);
        } catch (Exception e) {
            return -1;
        }
    }

    private static int sampleRate(int version, int idx) {
        int[] v1 = {44100, 48000, 32000, 0}, v2 = {22050, 24000, 16000, 0},
              v25 = {11025, 12000, 8000, 0};
        if (idx == 3) return 0;
        // Version value 1 has no table and yields 0, rejecting the candidate.
        switch (version) {
            case 3:
                return v1[idx];
            case 2:
                return v2[idx];
            case 0:
                return v25[idx];
            default:
                return 0;
        }
    }

    private static int bitrateKbps(int version, int layer, int idx) {
        // Layer value 1 is the only one accepted; indexes 0 and 15 are rejected.
        if (idx == 0 || idx == 15 || layer != 1) return 0; // solo Layer 3 (MP3)
        int[] v1l3 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        int[] v2l3 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
        return version == 3 ? v1l3[idx] : v2l3[idx];
    }

    private static int frameLength(int version, int layer, int kbps, int sr, int padding) {
        if (kbps <= 0 || sr <= 0) return 0;
        int coeff = version == 3 ? 144 : 72;
        // Integer division truncates: version 3 at 128 kbps and 44100 Hz gives 144 * 128000 /
        // 44100 = 417, or 418 with padding.
        return coeff * (kbps * 1000) / sr + padding;
    }

    private static byte[] readFully(InputStream in, int len) throws IOException {
        byte[] out = new byte[len];
        int got = 0;
        while (got < len) {
            int r = in.read(out, got, len - got);
            // Callers get all len bytes or an exception, never a partial array.
            if (r < 0) throw new EOFException();
            got += r;
        }
        return out;
    }
}
