/* Stand-in for Minecraft's player list HUD: a name per entry, and heads when the connection is secure. */
package net.minecraft;

public class class_355 {

    private final class_310 field_2155;

    public class_355(class_310 client) {
        this.field_2155 = client;
    }

    public class_2561 method_1918(class_640 entry) {
        // The profile name is always used, whereas Minecraft prefers the entry's display name and
        // applies team formatting.
        return class_2561.method_43470(entry.method_2966().getName());
    }

    public void method_1919(class_332 context, int scaledWindowWidth, class_269 scoreboard, class_266 objective) {
        class_634 handler = field_2155.method_1562();
        if (handler == null) return;
        boolean headsShown = field_2155.method_1496() || handler.method_2872().method_10771();
        int y = 10;
        for (class_640 entry : handler.method_2880()) {
            context.method_51439(field_2155.field_1772, method_1918(entry), scaledWindowWidth / 2 - 40 + (headsShown ? 9 : 0), y, 0xFFFFFFFF, true);
            y += 9;
        }
    }
}
