package es.belratix.menu.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.system.MemoryStack;

class AgentAudioTest {

    static {
        System.setProperty("espectral.agent", "1");
    }

    @Test
    void loopbackTapRendersTheMixAsPcm() throws Exception {
        assertNotNull(AgentAudio.unavailableReason(), "closed until the sound engine opens it");
        // What the sound engine does with the hooks: open the device, make a context with the tap's
        // attributes, play a sound, start the pump.
        long device = AgentAudio.openLoopback();
        assertNotEquals(0L, device, AgentAudio.unavailableReason());
        try (MemoryStack stack = MemoryStack.stackPush()) {
            long context = ALC10.alcCreateContext(device, AgentAudio.attributes(stack, stack.ints(0)));
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(ALC.createCapabilities(device));
        }
        short[] wave = new short[4800];
        for (int i = 0; i < wave.length; i++) wave[i] = (short) ((i / 50) % 2 == 0 ? 12000 : -12000);
        int buffer = AL10.alGenBuffers();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, wave, 48_000);
        int source = AL10.alGenSources();
        AL10.alSourcei(source, AL10.AL_BUFFER, buffer);
        AL10.alSourcei(source, AL10.AL_LOOPING, AL10.AL_TRUE);
        AL10.alSourcePlay(source);
        AgentAudio.startPump();
        assertNull(AgentAudio.unavailableReason());

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        AgentAudio.Sink sink = AgentAudio.attach(pcm);
        Thread.sleep(400);
        long frames = AgentAudio.detach(sink);
        AgentAudio.stopPump();

        assertTrue(frames >= 48_000 / 10, "frames " + frames);
        assertEquals(frames * 4, pcm.size());
        byte[] bytes = pcm.toByteArray();
        int loud = 0;
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            if (Math.abs((short) ((bytes[i] & 0xFF) | bytes[i + 1] << 8)) > 1000) loud++;
        }
        assertTrue(loud > frames / 2, "the tone reaches the PCM");
        assertEquals(0L, AgentAudio.detach(null));
    }
}
