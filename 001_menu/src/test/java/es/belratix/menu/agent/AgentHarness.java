package es.belratix.menu.agent;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.StandInLauncher;
import net.minecraft.class_310;
import net.minecraft.class_442;
import net.minecraft.client.main.InputLines;

import standin.bridge.BridgeStandIn;

/**
 * Test helper: the game as the launcher starts it with the agent on, its relay pointed at a bridge
 * stand-in (token from the test JVM's ESPECTRAL_BRIDGE_TOKEN), and frames run on the test thread. Each
 * game tick calls AgentTick, as the client tick hook does.
 */
final class AgentHarness {

    final class_310 client;
    final BridgeStandIn bridge;
    final ByteArrayOutputStream bridgeLog = new ByteArrayOutputStream();
    private int lastTick = -1;

    /** Call from the test class's static initialiser, before the agent classes load. */
    static void agentOn() {
        System.setProperty("espectral.agent", "1");
    }

    AgentHarness(Path gameDir, boolean world) throws Exception {
        bridge = BridgeStandIn.start(0, System.getenv("ESPECTRAL_BRIDGE_TOKEN"),
                new PrintStream(bridgeLog, true, StandardCharsets.UTF_8));
        System.setProperty("espectral.bridge.url", "http://127.0.0.1:" + bridge.port() + "/");
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        StandInLauncher.runEntrypoints();
        client = new class_310(gameDir.toFile());
        client.method_1507(new class_442());
        if (world) client.joinPlainWorld(null);
    }

    /** One frame; on a new game tick, the agent's tick. */
    void frame() throws InterruptedException {
        client.method_1523(true);
        int tick = client.field_1705.method_1738();
        if (tick != lastTick) {
            lastTick = tick;
            AgentTick.onClientTick(client);
        }
        Thread.sleep(5);
    }

    /** Queues one bridge line ("tool {args}" or a JSON command) and runs frames until its result comes. */
    JsonObject call(String line) throws InterruptedException {
        String id = bridge.queue(line);
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            frame();
            JsonObject result = bridge.nextResult(0);
            if (result != null && id.equals(result.get("id").getAsString())) return result;
        }
        throw new AssertionError("no result for " + line);
    }

    /** The result's data, failing when the tool failed. */
    JsonObject ok(String line) throws InterruptedException {
        JsonObject result = call(line);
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
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputLines input = new InputLines(client, new PrintStream(out, true, StandardCharsets.UTF_8), false);
        input.readFrom(new BufferedReader(new StringReader(lines)));
        client.execute(input::pump);
        long deadline = System.currentTimeMillis() + 30_000;
        while (!input.finished() && System.currentTimeMillis() < deadline) frame();
        frame();
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs frames for about the given time. */
    void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) frame();
    }
}
