/*
 * Calls the replays, clip_render, clip_status and shaders tools through the bridge on one shared
 * game. replay writes a replay archive under replay_recordings that holds only metaData.json. One
 * test renders a clip from such a replay and polls it until it is done. Another shows that a
 * replay with bad metadata makes replays fail without stopping the next queued call. The last
 * lists and picks packs in shaderpacks.
 */
package es.belratix.menu.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The replay and shaders tools through the bridge, on the Replay Mod and Iris stand-ins. */
class AgentReplayTest {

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

    private static void replay(String name, String meta) throws Exception {
        // The file name gets the .mcpr suffix, and the folder is created the first time it is
        // needed.
        Path file = dir.resolve("replay_recordings/" + name + ".mcpr");
        Files.createDirectories(file.getParent());
        // The zip holds a single entry, and the try block closes the zip and the file stream.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("metaData.json"));
            zip.write(meta.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void aClipIsRenderedFromAReplay() throws Exception {
        replay("2025-01-01_12-00-00", "{\"duration\":10000,\"date\":1735732800000,\"serverName\":\"Test\"}");
        JsonObject listed = game.ok("replays {}").getAsJsonArray("replays").get(0).getAsJsonObject();
        assertEquals("2025-01-01_12-00-00", listed.get("name").getAsString());
        // The 10000 in duration is listed as 10.0 seconds, and serverName comes back as world.
        assertEquals(10.0, listed.get("duration_s").getAsDouble());
        assertEquals("Test", listed.get("world").getAsString());

        // duration_s 11 runs past the replay's 10 seconds, so this call is refused.
        assertEquals("BAD_ARGS", game.error("clip_render {\"replay\":\"2025-01-01_12-00-00\",\"duration_s\":11,"
                + "\"camera\":{\"path\":{\"points\":[[0,64,0,0,0],[5,64,5,90,10]]}}}"));
        JsonObject job = game.ok("clip_render {\"replay\":\"2025-01-01_12-00-00\",\"preset\":\"landscape\",\"fps\":5,"
                + "\"duration_s\":1,\"camera\":{\"orbit\":{\"center\":[0,64,0],\"radius\":10,\"height\":5}}}");
        // 5 fps over 1 second gives 5 total frames.
        assertEquals(5, job.get("total_frames").getAsInt());
        String id = job.get("job").getAsString();
        JsonObject status = null;
        // At most 20 polls, each waiting up to a second, stopping once the state is done or
        // failed.
        for (int i = 0; i < 20 && (status == null || !status.get("state").getAsString().matches("done|failed")); i++) {
            status = game.ok("clip_status {\"job\":\"" + id + "\",\"wait_s\":1}");
        }
        assertEquals("done", status.get("state").getAsString(), status.toString());
        assertEquals(5, status.get("frames_done").getAsInt());
        assertTrue(Files.size(dir.resolve(status.get("video_path").getAsString())) > 0);
        // No sidecar file was written next to the replay, so the audio field reports none.
        assertTrue(status.get("audio").getAsString().startsWith("none: no audio sidecar"));
        // After the render, field_1687 is null again.
        assertNull(game.client.field_1687, "the replay was closed");
        assertEquals("BAD_ARGS", game.error("clip_status {\"job\":\"clip-none\"}"));
    }

    @Test
    void aToolThatThrowsAtOnceStillAnswersAndTheBatchGoesOn() throws Exception {
        replay("zz-broken", "{\"duration\":1000,\"date\":1735732800000,\"serverName\":null}");
        try {
            // Both lines are queued directly instead of through call, because call drops results
            // with other ids and these two arrive in the same loop.
            String first = game.bridge.queue("replays {}");
            String second = game.bridge.queue("state {}");
            Map<String, JsonObject> results = new HashMap<>();
            long deadline = System.currentTimeMillis() + 20_000;
            // Results are kept by id, so the order they arrive in does not matter.
            while (results.size() < 2 && System.currentTimeMillis() < deadline) {
                game.frame();
                JsonObject r = game.bridge.nextResult(0);
                if (r != null) results.put(r.get("id").getAsString(), r);
            }
            assertEquals("FAILED", results.get(first).getAsJsonObject("error").get("code").getAsString());
            assertTrue(results.get(second).get("ok").getAsBoolean());
        } finally {
            // The broken replay is removed even on failure, so the other tests that share this
            // folder never list it.
            Files.delete(dir.resolve("replay_recordings/zz-broken.mcpr"));
        }
    }

    @Test
    void shadersListAndChooseAPack() throws Exception {
        Files.createDirectories(dir.resolve("shaderpacks/Soft"));
        // An empty zip file counts as a pack, just as a folder does.
        Files.write(dir.resolve("shaderpacks/Bright.zip"), new byte[0]);
        JsonObject listed = game.ok("shaders {}");
        assertFalse(listed.get("enabled").getAsBoolean());
        assertEquals("[\"Bright.zip\",\"Soft\"]", listed.getAsJsonArray("available").toString());

        JsonObject chosen = game.ok("shaders {\"pack\":\"Bright.zip\"}");
        assertTrue(chosen.get("enabled").getAsBoolean());
        assertEquals("Bright.zip", chosen.get("pack").getAsString());
        // Choosing a pack also turns shaders on and writes the choice into iris.properties.
        assertTrue(Files.readString(dir.resolve("config/iris.properties")).contains("shaderPack=Bright.zip"));
        // A pack name that climbs out of shaderpacks is refused.
        assertEquals("BAD_ARGS", game.error("shaders {\"pack\":\"../Bright.zip\"}"));
        assertFalse(game.ok("shaders {\"enabled\":false}").get("enabled").getAsBoolean());
    }
}
