/*
 * Stand-in for Minecraft's in-game HUD: the chat, the player list and a tick counter. The host renders
 * it with the GUI graphics (method_1753 with class_332).
 */
package net.minecraft;

import java.util.UUID;

public class class_329 {

    private final class_310 field_2035;
    private final class_338 field_2021;
    private final class_355 field_2015;
    private int field_2042;

    public class_329(class_310 client) {
        this.field_2035 = client;
        this.field_2021 = new class_338(client);
        this.field_2015 = new class_355(client);
    }

    public void method_1753(class_332 context, float tickDelta) {
        field_2021.method_1805(context, field_2042);
        if (field_2035.field_1690.field_1907.method_1434()) field_2015.method_1919(context, context.method_51421(), null, null);
    }

    public void method_1754() {
        field_2042++;
    }

    public int method_1738() {
        return field_2042;
    }

    /** A message of a type from a sender arrives in the chat. */
    public void method_1755(class_2556 type, class_2561 message, UUID sender) {
        // The type and sender are ignored and every message goes to the chat, whereas Minecraft
        // routes by type and can drop messages from a blocked sender.
        field_2021.method_1812(message);
    }
}
