/*
 * Stand-in for Minecraft's play network handler in the plain world. It records the chat lines and
 * commands the mod sends, and hands each chat line back as a received message (as a server would
 * echo it, with the local player as the sender), through the game-message path.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public class class_634 extends class_8673 {

    private final GameProfile profile;
    public final List<String> sentChat = new ArrayList<>();
    public final List<String> sentCommands = new ArrayList<>();
    private final List<class_640> field_3693 = new ArrayList<>();

    public class_634(class_310 client, GameProfile profile) {
        super(client, new class_2535(class_2598.field_11942));
        this.profile = profile;
        // The list starts with just the local player; Minecraft fills it from the server's player
        // list updates.
        field_3693.add(new class_640(profile));
    }

    public class_640 method_2871(UUID id) {
        for (class_640 entry : field_3693) {
            if (entry.method_2966().getId().equals(id)) return entry;
        }
        return null;
    }

    public Collection<class_640> method_2880() {
        return field_3693;
    }

    /** Sends a chat line; the stand-in server echoes it back. */
    public void method_45729(String message) {
        sentChat.add(message);
        field_45588.execute(() -> method_11121(new class_2635(
                class_2561.method_43470("<" + profile.getName() + "> " + message), class_2556.field_11737, profile.getId())));
    }

    /** Sends a command (without its slash). */
    public void method_45730(String command) {
        // Only recorded; Minecraft sends it to the server as a command packet.
        sentCommands.add(command);
    }

    /** A game message arrives: it goes to the chat. */
    public void method_11121(class_2635 packet) {
        field_45588.field_1705.method_1755(packet.method_11387(), packet.method_11388(), packet.method_29175());
    }

    public UUID playerId() {
        return profile.getId();
    }
}
