/*
 * Runs the cosmetics service in a StandInGame joined to a plain server, with BridgeStandIn on a
 * free port and its request log kept in bridgeLog. The service reads the own state file and asks
 * the bridge about visible players on a worker whose results appear as client ticks run. Each test
 * therefore uses until() to tick until the result shows. The first test checks that an unverified
 * grant filters the loadout as flagless and applies no look. The second checks that a player on
 * the server is sent to the bridge and, left unlisted, gets nothing.
 */
package es.belratix.menu.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.StandInGame;
import es.belratix.menu.cosmetics.render.WearerSims;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_10055;
import net.minecraft.class_310;
import net.minecraft.class_640;
import net.minecraft.class_642;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_979;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.bridge.BridgeStandIn;

/** The own state file and the bridge's answer on visible players, read by the service's worker once the game ticks. */
class CosmeticsServiceTest {

    @TempDir
    static Path dir;
    static class_310 client;
    static class_746 me;
    static final ByteArrayOutputStream bridgeLog = new ByteArrayOutputStream();

    @BeforeAll
    static void joinAServerWithTheBridgeOn() throws Exception {
        // Port 0 lets BridgeStandIn take a free port, and the autoflushing UTF-8 PrintStream makes
        // each logged request visible in bridgeLog at once.
        BridgeStandIn bridge = BridgeStandIn.start(0, System.getenv("ESPECTRAL_BRIDGE_TOKEN"), new PrintStream(bridgeLog, true, StandardCharsets.UTF_8));
        System.setProperty("espectral.bridge.url", "http://127.0.0.1:" + bridge.port());
        client = StandInGame.start(dir);
        // Cosmetics are switched on after the game starts and before the server is joined.
        ClientConfig.getInstance().setFeatureEnabled("cosmetics", true);
        client.joinPlainWorld(new class_642("Server", "play.example", false));
        me = client.field_1724;
    }

    @Test
    void theOwnStateIsReadButWithoutAVerifiedGrantNoLookIsApplied() throws Exception {
        // The file gives the player's own subject, a grant the pinned key does not verify, share
        // on, emotes off and three loadout items. Loading is done once own().uuid equals the
        // player's UUID.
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

        // A further tick applies nothing for the player. There is no loadout, and the elytra
        // texture for the player's entity id stays class_979.field_4852.
        client.method_1574();
        assertNull(Cosmetics.loadoutFor(me.method_5667()));
        assertNull(WearerSims.lookup(me.method_5667()), "no look, no motion");
        class_10055 state = new class_10055();
        state.field_53528 = me.method_5628();
        assertEquals(class_979.field_4852, class_979.method_64084(state));
        assertFalse(Cosmetics.ownMvp());
    }

    @Test
    void thePlayersOnTheServerAreAskedAboutAndOnesTheBridgeDoesNotListShowNothing() throws Exception {
        UUID peer = UUID.fromString("00000000-0000-4000-8000-00000000beef");
        // The peer is added both to the list from method_2880 and to the world's players, which
        // together make it a player on the server.
        client.method_1562().method_2880().add(new class_640(new GameProfile(peer, "Peer")));
        client.field_1687.players.add(new class_742(new GameProfile(peer, "Peer")));

        // The first log line naming the peer must be a visible request whose uuids also hold the
        // player's own subject, so one request covers everyone.
        until(() -> bridgeLog.toString(StandardCharsets.UTF_8).contains(GrantVerifier.subject(peer)));
        String asked = bridgeLog.toString(StandardCharsets.UTF_8).lines().filter(l -> l.contains(GrantVerifier.subject(peer))).findFirst().orElseThrow();
        assertTrue(asked.startsWith("visible {\"uuids\":[") && asked.contains(GrantVerifier.subject(me.method_5667())), asked);
        // The bridge does not list the peer, so it has no presence, no grant and no loadout.
        assertFalse(CosmeticsService.peerPresent(peer));
        assertNull(CosmeticsService.peerGrant(peer));
        assertNull(Cosmetics.loadoutFor(peer));
    }

    /** Runs client ticks until the condition holds. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Each round runs one client tick and sleeps 20 ms, for up to 10 seconds. A condition
        // already true runs no tick, and a timeout fails at the final assert.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            client.method_1574();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
