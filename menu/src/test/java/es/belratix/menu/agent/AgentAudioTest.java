/*
 * Checks that AgentAudio's loopback tap carries the game's audio mix out as PCM. The tap reports
 * why it is closed until the game's sound system opens it. A looping wave played through OpenAL is
 * captured by a Sink attached for about 400 ms, and ending the game closes the tap again.
 */
package es.belratix.menu.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.belratix.menu.StandInGame;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openal.AL10;

class AgentAudioTest {

    static {
        // The static initialiser runs before any test code, so the property is set before
        // AgentAudio is first used.
        System.setProperty("espectral.agent", "1");
    }

    @TempDir
    static Path dir;

    @Test
    void loopbackTapRendersTheMixAsPcm() throws Exception {
        assertNotNull(AgentAudio.unavailableReason(), "closed until the sound engine opens it");
        // The game starts its sound system, which opens the tap's device, makes its context
        // current and starts the pump; then a sound plays.
        class_310 client = StandInGame.start(dir);
        assertNull(AgentAudio.unavailableReason());

        short[] wave = new short[4800];
        // The sign flips every 50 samples, which gives a 100-sample period (480 Hz at 48 kHz). The
        // 4800 samples are a tenth of a second, looped.
        for (int i = 0; i < wave.length; i++) wave[i] = (short) ((i / 50) % 2 == 0 ? 12000 : -12000);
        int buffer = AL10.alGenBuffers();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, wave, 48_000);
        int source = AL10.alGenSources();
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
        AL10.alSourcei(source, AL10.AL_LOOPING, AL10.AL_TRUE);
        AL10.alSourcePlay(source);

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        AgentAudio.Sink sink = AgentAudio.attach(pcm);
        Thread.sleep(400);
        // detach returns how many frames the sink received.
        long frames = AgentAudio.detach(sink);
        // The game ends through method_1592 and then method_1514, after which the tap reports a
        // reason again.
        client.method_1592();
        client.method_1514();
        assertNotNull(AgentAudio.unavailableReason(), "the game's end closed the tap");

        // 48_000 / 10 is 4800 frames, a tenth of a second, well under the roughly 400 ms that were
        // slept.
        assertTrue(frames >= 48_000 / 10, "frames " + frames);
        // Each captured frame takes exactly four bytes of the stream.
        assertEquals(frames * 4, pcm.size());
        byte[] bytes = pcm.toByteArray();
        int loud = 0;
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            // Reads 16-bit little-endian samples: the low byte is masked and the high byte keeps
            // its sign. Samples with a size over 1000 count as loud.
            if (Math.abs((short) ((bytes[i] & 0xFF) | bytes[i + 1] << 8)) > 1000) loud++;
        }
        // There are two samples per frame, so more than frames / 2 loud samples means over a
        // quarter of them carry the tone.
        assertTrue(loud > frames / 2, "the tone reaches the PCM");
        assertEquals(0L, AgentAudio.detach(null));
    }
}
