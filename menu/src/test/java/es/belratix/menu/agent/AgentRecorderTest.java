/*
 * Records a short clip through record_start and record_stop on one shared game with no world. It
 * first checks the argument errors. It then checks that a recording reports its size and audio
 * source, refuses a second start, shows in state, and ends as a non-empty video file.
 */
package es.belratix.menu.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** record_start / record_stop through the bridge: frames read back each frame end and piped to ffmpeg. */
class AgentRecorderTest {

    static {
        AgentHarness.agentOn();
    }

    @TempDir
    static Path dir;
    static AgentHarness game;

    @BeforeAll
    static void start() throws Exception {
        game = new AgentHarness(dir, false);
    }

    @Test
    void aRecordingBecomesAnMp4() throws Exception {
        // Stopping with nothing running and giving a width without a height are both BAD_ARGS. A
        // full 640x360 size is a separate UNSUPPORTED case.
        assertEquals("BAD_ARGS", game.error("record_stop {}"));
        assertEquals("BAD_ARGS", game.error("record_start {\"width\":640}"));
        assertEquals("UNSUPPORTED", game.error("record_start {\"width\":640,\"height\":360}"));

        JsonObject started = game.ok("record_start {\"fps\":10}");
        assertEquals(1280, started.get("width").getAsInt());
        // The audio is "game" because the sound engine opened the tap when the game started.
        assertEquals("game", started.get("audio").getAsString(), "the sound engine opened the tap");
        assertTrue(game.ok("state {}").get("recording").getAsBoolean());
        assertEquals("BUSY", game.error("record_start {}"));
        // 1500 ms at 10 fps is about 15 frames, which leaves room above the check for at least 10.
        game.run(1500);

        // Sent as a full JSON command so it can carry a timeout_ms of 120000. The harness itself
        // still waits at most 60 s for the result.
        JsonObject done = game.ok("{\"id\":\"stop\",\"tool\":\"record_stop\",\"args\":{},\"timeout_ms\":120000}");
        Path video = dir.resolve(done.get("video_path").getAsString());
        assertTrue(Files.size(video) > 0, done.toString());
        assertTrue(done.get("frames").getAsLong() >= 10, done.toString());
        assertTrue(!game.ok("state {}").get("recording").getAsBoolean());
    }
}
