/*
 * Stand-in for Minecraft's connect screen: its connector thread looks the host up, connects through the
 * connection (which opens nothing in the stand-in) and joins the plain world with that server entry; a
 * failure shows the disconnected screen with the reason.
 */
package net.minecraft;

import java.net.InetAddress;

public class class_412 extends class_437 {

    private final class_437 field_2412;

    private class_412(class_437 parent) {
        super(class_2561.method_43471("connect.connecting"));
        this.field_2412 = parent;
    }

    public static void method_36877(class_437 parent, class_310 client, class_639 address, class_642 info) {
        // This screen has no cancel button, unlike the game's connect screen, which offers one
        // while connecting.
        class_412 screen = new class_412(parent);
        client.method_1507(screen);
        screen.method_2130(client, address, info);
    }

    private void method_2130(class_310 client, class_639 address, class_642 info) {
        Thread thread = new Thread("Server Connector #1") {
            @Override
            public void run() {
                try {
                    InetAddress ip = InetAddress.getByName(address.method_2952());
                    class_2535.method_10753(ip, address.method_2954(), false);
                    // The world opens as soon as the lookup and connect call return; the game's
                    // connect screen first sends a handshake and login and waits for the server.
                    client.execute(() -> client.joinPlainWorld(info));
                } catch (Exception e) {
                    String message = e.getMessage() == null ? e.toString() : e.getMessage();
                    client.execute(() -> client.method_1507(new class_419(field_2412,
                            class_2561.method_43471("connect.failed"),
                            class_2561.method_43469("disconnect.genericReason", message))));
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 50, 0xFFFFFFFF);
    }
}
