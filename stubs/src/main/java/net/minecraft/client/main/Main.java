/*
 * Stand-in for Minecraft's client main: creates the game in the game directory, shows the title screen
 * through method_1507 (or joins the plain world with --world), reads input lines from standard input
 * (InputLines) and runs the game loop until the game stops or the input ends.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_442;

public final class Main {

    private Main() {}

    /**
     * Only --world is read, while Minecraft's main parses its own options, such as the game
     * directory, which here comes from Fabric Loader.
     */
    public static void main(String[] args) {
        boolean world = false;
        for (String arg : args) {
            if ("--world".equals(arg)) world = true;
        }
        class_310 client = new class_310(FabricLoader.getInstance().getGameDir().toFile());
        client.method_1507(new class_442());
        if (world) client.joinPlainWorld(null);
        InputLines input = new InputLines(client, System.out, true);
        Thread reader = new Thread(() -> input.readFrom(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))),
                "Input lines");
        reader.setDaemon(true);
        reader.start();
        client.execute(input::pump);
        client.method_1514();
        System.out.flush();
        System.exit(0);
    }
}
