/* Stand-in for Minecraft's game message packet: the text, its type and the sender's id. */
package net.minecraft;

import java.util.UUID;

public class class_2635 {

    private final class_2561 message;
    private final class_2556 type;
    private final UUID sender;

    public class_2635(class_2561 message, class_2556 type, UUID sender) {
        this.message = message;
        this.type = type;
        this.sender = sender;
    }

    public class_2561 method_11388() {
        return message;
    }

    public class_2556 method_11387() {
        return type;
    }

    public UUID method_29175() {
        return sender;
    }
}
