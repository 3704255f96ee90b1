package es.belratix.menu.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.StandInGame;
import es.belratix.menu.cosmetics.render.WearerSims;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.class_10055;
import net.minecraft.class_310;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_979;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The own state file, read by the service's worker once the game ticks. */
class CosmeticsServiceTest {

    @TempDir
    static Path dir;
    static class_310 client;
    static class_746 me;

    @BeforeAll
    static void joinAWorld() throws Exception {
        client = StandInGame.start(dir);
        ClientConfig.getInstance().setFeatureEnabled("cosmetics", true);
        client.joinPlainWorld(new class_642("Server", "play.example", false));
        me = client.field_1724;
    }

    @Test
    void theOwnStateIsReadButWithoutAVerifiedGrantNoLookIsApplied() throws Exception {
        Files.writeString(dir.resolve("config/espectral-cosmetics.json"), "{\"uuid\":\"" + GrantVerifier.subject(me.method_5667())
                + "\",\"grant\":\"eyJhbGciOiJFZERTQSJ9.e30.c2lnbmF0dXJl\",\"share\":true,\"emotes\":false,"
                + "\"loadout\":{\"espalda\":\"capa_prueba\",\"cuello\":\"bufanda_prueba\",\"elitros\":\"elitros_ceniza\"}}");
        until(() -> me.method_5667().equals(CosmeticsService.own().uuid()));

        CosmeticsService.Own own = CosmeticsService.own();
        assertNull(own.grant(), "a grant the pinned key does not verify is no grant");
        assertNull(own.grantJws());
        assertTrue(own.share());
        assertFalse(own.emotes());
        assertEquals(new Loadout("capa_prueba", null, null, null), own.loadout(),
                "flagless: the supporter scarf goes, and the cape blocks the ash elytra");

        client.method_1574();
        assertNull(Cosmetics.loadoutFor(me.method_5667()));
        assertNull(WearerSims.lookup(me.method_5667()), "no look, no motion");
        class_10055 state = new class_10055();
        state.field_53528 = me.method_5628();
        assertEquals(class_979.field_4852, class_979.method_64084(state));
        assertFalse(Cosmetics.ownMvp());
    }

    /** Runs client ticks until the condition holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            client.method_1574();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
