/*
 * Wraps a game started with the agent on and a BridgeStandIn. The constructor starts the bridge,
 * points espectral.bridge.url at its port and only then starts the game, so the relay finds that
 * URL. call queues a line on the bridge and steps frames until the matching result comes; ok and
 * error unwrap that result. input and run drive frames without the bridge.
 */
package es.belratix.menu.agent;

import com.google.gson.JsonObject;

import es.belratix.menu.StandInGame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.class_310;

import standin.bridge.BridgeStandIn;

/**
 * Test helper: the game as the launcher starts it with the agent on, its relay pointed at a bridge
 * stand-in (token from the test JVM's ESPECTRAL_BRIDGE_TOKEN), and frames run on the test thread.
 */
final class AgentHarness {

    final class_310 client;
    final BridgeStandIn bridge;
    /**
     * Collects everything the bridge logs, with autoflush, so it can be read after a failure.
     */
    final ByteArrayOutputStream bridgeLog = new ByteArrayOutputStream();

    /** Call from the test class's static initialiser, before the agent classes load. */
    static void agentOn() {
        System.setProperty("espectral.agent", "1");
    }

    AgentHarness(Path gameDir, boolean world) throws Exception {
        // Started with port 0; the port actually used is read back through port() below.
        bridge = BridgeStandIn.start(0, System.getenv("ESPECTRAL_BRIDGE_TOKEN"),
                new PrintStream(bridgeLog, true, StandardCharsets.UTF_8));
        // This must come before StandInGame.start, because the game is started with whatever URL
        // is set at that moment.
        System.setProperty("espectral.bridge.url", "http://127.0.0.1:" + bridge.port() + "/");
        client = StandInGame.start(gameDir);
        if (world) client.joinPlainWorld(null);
    }

    /** One frame. */
    void frame() throws InterruptedException {
        client.method_1523(true);
        // The 5 ms pause between frames matches the pace of StandInGame.run.
        Thread.sleep(5);
    }

    /** Queues one bridge line ("tool {args}" or a JSON command) and runs frames until its result comes. */
    JsonObject call(String line) throws InterruptedException {
        String id = bridge.queue(line);
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            frame();
            // Results are polled once per frame. A result with another id is taken and dropped, so
            // only one call may be in flight at a time.
            JsonObject result = bridge.nextResult(0);
            if (result != null && id.equals(result.get("id").getAsString())) return result;
        }
        // After 60 seconds without a matching result the call fails.
        throw new AssertionError("no result for " + line);
    }

    /** The result's data, failing when the tool failed. */
    JsonObject ok(String line) throws InterruptedException {
        JsonObject result = call(line);
        // The error carries the whole result, including its error object.
        if (!result.get("ok").getAsBoolean()) throw new AssertionError(line + " -> " + result);
        return result.getAsJsonObject("data");
    }

    /** The error code of a failed call. */
    String error(String line) throws InterruptedException {
        JsonObject result = call(line);
        if (result.get("ok").getAsBoolean()) throw new AssertionError(line + " should fail: " + result);
        return result.getAsJsonObject("error").get("code").getAsString();
    }

    /** Runs the launcher's input lines and returns what they printed. */
    String input(String lines) throws InterruptedException {
        return StandInGame.run(client, lines);
    }

    /** Runs frames for about the given time. */
    void run(long ms) throws InterruptedException {
        // Each pass runs one frame plus the 5 ms sleep, so the frame count is at most about ms /
        // 5.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) frame();
    }
}
