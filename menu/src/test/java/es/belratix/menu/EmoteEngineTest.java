/*
 * Checks the emote wheel from start to finish. The wheel key opens nothing without a grant; once a
 * grant is planted by reflection, the key opens the wheel and a click picks WAVE. The player's
 * model then shows a pose, and a jump press ends the emote.
 */
package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import es.belratix.menu.cosmetics.CosmeticsService;
import es.belratix.menu.cosmetics.GrantVerifier;
import es.belratix.menu.cosmetics.Loadout;
import es.belratix.menu.ui.EmoteWheelScreen;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_591;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmoteEngineTest {

    @TempDir
    Path dir;

    /** Begins behind the grant check: the own identity holds a grant built here, with the mvp flag. */
    private static void ownGrant(UUID self) throws ReflectiveOperationException {
        // The subject is built from the player's UUID, so the grant belongs to that player.
        GrantVerifier.Grant grant = new GrantVerifier.Grant(GrantVerifier.subject(self), Set.of("mvp"), Long.MAX_VALUE);
        Field own = CosmeticsService.class.getDeclaredField("own");
        // own is a private static field, so reflection opens it; setting it overwrites whatever
        // state the service held.
        own.setAccessible(true);
        own.set(null, new CosmeticsService.Own(self, grant, null, false, Loadout.EMPTY, true));
    }

    @Test
    void theWheelStartsAnEmoteThatPosesThePlayerAndMovingCancelsIt() throws Exception {
        class_310 client = StandInGame.start(dir);
        client.joinPlainWorld(null);
        // Cosmetics are switched on first, so the first key press below fails only because there
        // is no grant.
        ClientConfig.getInstance().setFeatureEnabled("cosmetics", true);
        EmoteEngine emotes = EmoteEngine.getInstance();

        // No grant, no wheel.
        StandInGame.run(client, "key b\nwait 1\n");
        assertNull(client.field_1755);

        ownGrant(client.field_1724.method_5667());
        StandInGame.run(client, "key b\nwait 1\n");
        assertInstanceOf(EmoteWheelScreen.class, client.field_1755);
        StandInGame.run(client, "click 320 108\n");
        assertNull(client.field_1755);
        assertEquals(EmotePose.WAVE, emotes.active());

        // Half a second lets the emote run on before the model is posed from the player.
        Thread.sleep(500);
        class_591<class_746> model = new class_591<>(false);
        model.method_17087(client.field_1724, 0, 0, 0, 0, 0);
        // A nonzero sum of these two fields of field_3401 shows the emote reached the model.
        assertNotEquals(0f, model.field_3401.field_3674 + model.field_3401.field_3654);

        StandInGame.run(client, "press space\nwait 1\n");
        assertNull(emotes.active());
    }
}
