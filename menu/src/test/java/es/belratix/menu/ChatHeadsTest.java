/*
 * Drives a client through chat to check which received lines gain a sender's head. A head shows in
 * the printed frame as a text x of 12 instead of 2. Other lines arrive directly as packets through
 * receive, while the player's own line is typed through the chat key sequence.
 */
package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2635;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChatHeadsTest {

    @TempDir
    Path dir;

    private static void receive(class_310 client, String text, UUID sender) {
        // The packet carries the text together with a sender UUID, which may be null.
        client.method_1562().method_11121(new class_2635(class_2561.method_43470(text), class_2556.field_11737, sender));
    }

    @Test
    void aLineFromAnOnlinePlayerGetsTheirHeadAndOthersDoNot() throws Exception {
        class_310 client = StandInGame.start(dir);
        client.joinPlainWorld(null);
        UUID self = client.method_1562().playerId();

        // The sender comes from the packet, or from the prefix when the packet has none.
        StandInGame.run(client, "key t\nwait 1\ntype hi\nkey enter\nwait 2\n");
        receive(client, "[VIP] Player: from the prefix", new UUID(0, 0));
        receive(client, "<Alex> not online", null);
        receive(client, "Server restarting soon", null);
        String shown = StandInGame.run(client, "wait 1\nprint\n");

        assertTrue(shown.contains("[12,293] <Player> hi"), shown);
        assertTrue(shown.contains("[12,302] [VIP] Player: from the prefix"), shown);
        assertTrue(shown.contains("[2,311] <Alex> not online"), shown);
        assertTrue(shown.contains("[2,320] Server restarting soon"), shown);
        // A name that leads the text maps to the player's id, and one that only trails gives null.
        assertEquals(self, ChatHeads.senderForText("Player » hi"));
        assertNull(ChatHeads.senderForText("hi Player"));

        // Leaving the server forgets the heads.
        client.method_1562().method_10839(null);
        // After the disconnect and rejoin, the old line prints at x 2, which shows the heads were
        // dropped.
        client.joinPlainWorld(null);
        assertTrue(StandInGame.run(client, "wait 1\nprint\n").contains("[2,293] <Player> hi"));

        // With the history full (100 lines), a new message still gets its head.
        for (int i = 0; i < 100; i++) receive(client, "line " + i, null);
        receive(client, "<Player> full", self);
        assertTrue(StandInGame.run(client, "wait 1\nprint\n").contains("[12,320] <Player> full"));
    }
}
