package es.belratix.menu.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.StandInGame;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuiteMacrosScreenTest {

    @TempDir
    Path dir;

    /**
     * SAVE and PRINT are script tails appended to steps, so each assertion reads the screen as it
     * stands right after that Save.
     */
    private static final String SAVE = "click 184 340\nwait 1\n";
    private static final String PRINT = "wait 1\nprint\n";

    @Test
    void aMacroIsAddedRefusedEditedAndDeletedThroughTheConfirmCard() throws Exception {
        class_310 client = StandInGame.start(dir);
        // The suite's "Tools" category, the gear of its first row (Macros), then Add.
        StandInGame.run(client, "click 100 258\nwait 1\nclick 480 57\nwait 1\nclick 422 77\nwait 1\nclick 200 340\nwait 1\n");
        // Every later click relies on this navigation landing on the macro screen, so the class of
        // field_1755 is checked before any edit.
        assertEquals("SuiteMacrosScreen", client.field_1755.getClass().getSimpleName());

        assertTrue(StandInGame.run(client, SAVE + PRINT).contains("Type a text first."));
        assertTrue(StandInGame.run(client, "click 300 83\ntype /home\n" + SAVE + PRINT).contains("Pick a key first."));
        // Only PRINT follows the key press here, so right.shift is refused as soon as it is
        // pressed, with no Save needed.
        assertTrue(StandInGame.run(client, "click 300 61\nkey right.shift\n" + PRINT).contains("That key is reserved."));
        String list = StandInGame.run(client, "key h\n" + SAVE + PRINT);
        // The count is the number of saved macros against a limit of 32. Checking it along with
        // the row would catch a macro saved twice.
        assertTrue(list.contains("[H] /home") && list.contains("Macros  1/32"), list);

        // A second macro on H clashes with the first and is refused; Z belongs to the zoom key,
        // which takes a second Save.
        StandInGame.run(client, "click 200 340\nwait 1\nclick 300 83\ntype hi\nclick 300 61\nkey h\n");
        // The refusal names the first macro as home, while its row shows /home.
        assertTrue(StandInGame.run(client, SAVE + PRINT).contains("Already used by the macro home."));
        assertTrue(StandInGame.run(client, "click 300 61\nkey z\n" + SAVE + PRINT).contains("Also bound to Zoom. Save again to keep it."));
        // The same Save a second time keeps Z despite the warning, and the count goes from 1/32 to
        // 2/32.
        list = StandInGame.run(client, SAVE + PRINT);
        assertTrue(list.contains("[H] /home") && list.contains("[Z] hi") && list.contains("Macros  2/32"), list);

        // Edit the first row's text.
        list = StandInGame.run(client, "click 300 40\nwait 1\nclick 300 83\ntype 2\n" + SAVE + PRINT);
        // The typed 2 is appended to the existing text, so /home becomes /home2 rather than being
        // replaced.
        assertTrue(list.contains("[H] /home2"), list);

        // Delete: Cancel on the card goes back to the editor, Confirm deletes and shows the list.
        String card = StandInGame.run(client, "click 300 40\nwait 1\nclick 320 340\n" + PRINT);
        assertTrue(card.contains("Delete the macro?") && card.contains("The macro home is deleted."), card);
        // Cancel leaves the editor open and deletes nothing, so the next step asks for the delete
        // again from there.
        assertTrue(StandInGame.run(client, "click 390 200\n" + PRINT).contains("Edit macro"));
        list = StandInGame.run(client, "click 320 340\nwait 1\nclick 250 200\n" + PRINT);
        assertTrue(list.contains("Macros  1/32") && !list.contains("/home"), list);
        // The stored settings agree with the screen: only hi is left.
        assertEquals(List.of("hi"), ClientConfig.getInstance().getMacros().stream().map(m -> m.name).toList());
    }
}
