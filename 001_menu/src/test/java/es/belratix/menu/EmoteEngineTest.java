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

    private static void key(class_310 client, int code) {
        long window = client.method_22683().method_4490();
        client.field_1774.method_1466(window, code, 0, 1, 0);
        client.field_1774.method_1466(window, code, 0, 0, 0);
    }

    /** Begins behind the grant check: the own identity holds a grant built here, with the mvp flag. */
    private static void ownGrant(UUID self) throws ReflectiveOperationException {
        GrantVerifier.Grant grant = new GrantVerifier.Grant(GrantVerifier.subject(self), Set.of("mvp"), Long.MAX_VALUE);
        Field own = CosmeticsService.class.getDeclaredField("own");
        own.setAccessible(true);
        own.set(null, new CosmeticsService.Own(self, grant, null, false, Loadout.EMPTY, true));
    }

    @Test
    void theWheelStartsAnEmoteThatPosesThePlayerAndMovingCancelsIt() throws Exception {
        class_310 client = StandInGame.start(dir);
        client.joinPlainWorld(null);
        ClientConfig.getInstance().setFeatureEnabled("cosmetics", true);
        EmoteEngine emotes = EmoteEngine.getInstance();

        // No grant, no wheel.
        key(client, 66);
        emotes.onClientTick(client);
        assertNull(client.field_1755);

        ownGrant(client.field_1724.method_5667());
        key(client, 66);
        emotes.onClientTick(client);
        assertInstanceOf(EmoteWheelScreen.class, client.field_1755);
        long window = client.method_22683().method_4490();
        client.field_1729.method_1600(window, 640, 216);
        client.field_1729.method_1601(window, 0, 1, 0);
        assertNull(client.field_1755);
        assertEquals(EmotePose.WAVE, emotes.active());

        Thread.sleep(500);
        class_591<class_746> model = new class_591<>(false);
        model.method_17087(client.field_1724, 0, 0, 0, 0, 0);
        assertNotEquals(0f, model.field_3401.field_3674 + model.field_3401.field_3654);

        client.field_1690.field_1903.method_23481(true);
        emotes.onClientTick(client);
        assertNull(emotes.active());
    }
}
