/*
 * Stand-in for Minecraft's multiplayer screen. Its server entries come from <gameDir>/servers.txt, one
 * per line as "name address" (the address alone names itself); each is pinged through the pinger when
 * the screen opens. Join connects to the selected entry.
 */
package net.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class class_500 extends class_437 {

    private final class_437 field_3049;
    private final class_644 field_3037 = new class_644();
    protected class_4267 field_3043;
    private final List<class_642> servers = new ArrayList<>();
    private class_4185 joinButton;

    public class_500(class_437 parent) {
        super(class_2561.method_43471("multiplayer.title"));
        this.field_3049 = parent;
    }

    public static List<class_642> readServers(Path file) {
        List<class_642> out = new ArrayList<>();
        if (!Files.isRegularFile(file)) return out;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String s = line.trim();
                if (s.isEmpty() || s.startsWith("#")) continue;
                int space = s.lastIndexOf(' ');
                String name = space < 0 ? s : s.substring(0, space).trim();
                String address = space < 0 ? s : s.substring(space + 1).trim();
                out.add(new class_642(name, address, false));
            }
        } catch (IOException ignored) {
            // an unreadable list is an empty one
        }
        return out;
    }

    @Override
    protected void method_25426() {
        if (servers.isEmpty()) servers.addAll(readServers(field_22787.field_1697.toPath().resolve("servers.txt")));
        field_3043 = new class_4267(this, field_22787, field_22789, field_22790 - 96, 32, 36);
        field_3043.method_20125(servers);
        method_25411(field_3043);
        joinButton = method_25411(new class_4185(field_22789 / 2 - 154, field_22790 - 52, 150, 20,
                class_2561.method_43471("selectServer.select"), b -> join()));
        method_25411(new class_4185(field_22789 / 2 + 4, field_22790 - 52, 150, 20,
                class_2561.method_43471("gui.back"), b -> method_25419()));
        joinButton.field_22763 = false;
    }

    /** Pings the entry on the worker; the row shows the outcome. */
    void ping(class_642 server) {
        server.field_3757 = class_2561.method_43471("multiplayer.status.pinging");
        server.method_55824(class_642.class_9083.field_47880);
        // Runs on the main worker executor, while Minecraft's server list pings on a thread pool
        // of its own.
        class_156.method_18349().execute(() -> {
            try {
                field_3037.method_3003(server, () -> {});
                // The status line becomes the entry's name here; in Minecraft it is the MOTD the
                // server sends back.
                field_22787.execute(() -> server.field_3757 = class_2561.method_43470(server.field_3752));
            } catch (Exception e) {
                field_22787.execute(() -> {
                    server.field_3758 = -1L;
                    server.field_3757 = class_2561.method_43471("multiplayer.status.cannot_connect");
                    server.method_55824(class_642.class_9083.field_47882);
                });
            }
        });
    }

    public void method_2531(class_4267.class_4270 entry) {
        field_3043.method_25313(entry);
        joinButton.field_22763 = true;
    }

    private void join() {
        class_4267.class_504 selected = field_3043.method_25334();
        if (selected instanceof class_4267.class_4270 entry) {
            class_642 server = entry.method_20133();
            class_639 address = class_639.method_2950(server.field_3761);
            if (address != null) class_412.method_36877(this, field_22787, address, server);
        }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(field_3049);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 20, 0xFFFFFFFF);
    }
}
