/*
 * Starts the game as the launcher does and drives it from the test thread. start points the loader
 * at a folder, runs the entrypoints, builds the class_310 and shows class_442 through method_1507.
 * run feeds InputLines to the client frame by frame and returns what they printed.
 */
package es.belratix.menu;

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

/**
 * Test helper: the game as the stand-in launcher starts it (entrypoint, game, title screen through
 * method_1507), driven by the launcher's own input lines on the test thread.
 */
public final class StandInGame {

    private StandInGame() {}

    public static class_310 start(Path gameDir) throws Exception {
        // The game folder is set before the entrypoints run; StartTest finds the config file they
        // write under it.
        FabricLoaderImpl.INSTANCE.setGameDir(gameDir);
        StandInLauncher.runEntrypoints();
        class_310 client = new class_310(gameDir.toFile());
        client.method_1507(new class_442());
        return client;
    }

    /** Runs the input lines, frame by frame, and returns what they printed. */
    public static String run(class_310 client, String lines) throws InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputLines input = new InputLines(client, new PrintStream(out, true, StandardCharsets.UTF_8), false);
        input.readFrom(new BufferedReader(new StringReader(lines)));
        // pump is queued through execute, not called here, so it runs inside the client's frame
        // loop.
        client.execute(input::pump);
        // The 30 second cap ends the loop if a script never finishes, and the output then holds
        // whatever was printed so far.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!input.finished() && System.currentTimeMillis() < deadline) {
            client.method_1523(true);
            Thread.sleep(5);
        }
        // One more frame runs whether the loop ended by finishing or by the deadline.
        client.method_1523(true);
        return out.toString(StandardCharsets.UTF_8);
    }
}
