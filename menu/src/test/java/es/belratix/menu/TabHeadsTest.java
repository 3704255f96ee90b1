/*
 * Checks that the tabheads feature moves each player-list name right by the 9-pixel head. The same
 * hold-tab script prints the name at x 280 with the feature off and at x 289 with it on, in a
 * plain world joined with null.
 */
package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabHeadsTest {

    @TempDir
    Path dir;

    @Test
    void theFeatureShowsHeadsInThePlayerListOnAnInsecureConnection() throws Exception {
        class_310 client = StandInGame.start(dir);
        client.joinPlainWorld(null);
        // The script holds tab, waits two frames, prints the drawn text as "[x,y] text" and
        // releases tab, so the list is not left open for the next run.
        String tab = "press tab\nwait 2\nprint\nrelease tab\n";

        // No heads: the name starts at the list's left edge; with heads, after the 9-pixel head.
        String plain = StandInGame.run(client, tab);
        assertTrue(plain.contains("[280,10] Player"), plain);
        ClientConfig.getInstance().setFeatureEnabled("tabheads", true);
        String heads = StandInGame.run(client, tab);
        assertTrue(heads.contains("[289,10] Player"), heads);
    }
}
