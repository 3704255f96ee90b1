/*
 * Puts capa_prueba and elitros_nebulosa on the local player through WearerSims.PREVIEW_PROPERTY,
 * with the loader set to development mode, and joins a localhost world with cosmetics on. Client
 * ticks advance the cape's motion. bonesDrawn builds a class_1007 renderer, runs each
 * CosmeticLayer with a capturing queue and reads back field_3654 of the first child part, which is
 * compared in radians. The tests thus check the pose that would be drawn.
 */
package es.belratix.menu.cosmetics.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.StandInGame;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_310;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_630;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_898;
import net.minecraft.class_979;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A look on the local player through the development preview (a development environment only, which the
 * test sets), ticked by the game and drawn by the layer the player renderer gets.
 */
class WearerSimsTest {

    /**
     * REST is 5 degrees in radians, the value the drawn cape bone holds when still.
     */
    private static final float REST = (float) Math.toRadians(5);

    @TempDir
    static Path dir;
    static class_310 client;
    static class_746 me;

    @BeforeAll
    static void wearACapeInThePreview() throws Exception {
        // Development mode and the preview property are both set before StandInGame.start.
        FabricLoaderImpl.INSTANCE.setDevelopmentEnvironment(true);
        System.setProperty(WearerSims.PREVIEW_PROPERTY, "capa_prueba,elitros_nebulosa");
        client = StandInGame.start(dir);
        ClientConfig.getInstance().setFeatureEnabled("cosmetics", true);
        client.joinPlainWorld(new class_642("Local", "localhost", false));
        me = client.field_1724;
    }

    @Test
    void turningSwingsTheCapeAndThePoseReachesTheDrawnBones() {
        client.method_1574();
        // One tick at rest draws exactly one cape part, at REST.
        assertEquals(List.of(REST), bonesDrawn(), "at rest before the player moves");

        // Adding 15 to field_6283 on each of three ticks swings the bone more than 0.2 past REST.
        for (int i = 0; i < 3; i++) {
            me.field_6283 += 15f;
            client.method_1574();
        }
        List<Float> swung = bonesDrawn();
        assertEquals(1, swung.size());
        assertTrue(swung.get(0) > REST + 0.2f, "turning swings the cape out: " + swung);

        // With physics off the bone is back at REST even while turning. The setting is restored
        // because ClientConfig is shared.
        ClientConfig.getInstance().setCosmeticsState("physics", false);
        me.field_6283 += 15f;
        client.method_1574();
        assertEquals(List.of(REST), bonesDrawn(), "without physics the cape is held at rest");
        ClientConfig.getInstance().setCosmeticsState("physics", true);
    }

    @Test
    void theElytraLayerDrawsTheAnimatedFrameOfTheWearer() {
        class_10055 state = stateOf(me.method_5628());
        // With field_53328 set to 37, the layer picks ELYTRA_NEBULOSA[1]. Entity id -1 matches no
        // wearer.
        state.field_53328 = 37;
        assertEquals(CosmeticTextures.ELYTRA_NEBULOSA[1], class_979.method_64084(state));
        assertEquals(class_979.field_4852, class_979.method_64084(stateOf(-1)), "someone unknown keeps the vanilla elytra");
    }

    private List<Float> bonesDrawn() {
        List<Float> out = new ArrayList<>();
        // The queue asserts that every part submitted uses capa_prueba's texture and records its
        // first child's field_3654, giving one entry per drawn cape.
        class_11659 queue = (part, pose, layer, light, overlay, outline) -> {
            assertEquals(CosmeticTextures.texture("capa_prueba"), layer.texture());
            out.add(part.children.get(0).field_3654);
        };
        class_1007 renderer = new class_1007(new class_5617.class_5618(new class_898()), false);
        // Only CosmeticLayer layers run, each with a fresh class_4587 and a state carrying the
        // local player's entity id.
        for (class_3887<?, ?> layer : renderer.layers()) {
            if (layer instanceof CosmeticLayer c) c.method_4199(new class_4587(), queue, 0, stateOf(me.method_5628()), 0f, 0f);
        }
        return out;
    }

    /**
     * Builds a render state that carries only an entity id, which is all the layers read here to
     * find a wearer.
     */
    private static class_10055 stateOf(int entityId) {
        class_10055 state = new class_10055();
        state.field_53528 = entityId;
        return state;
    }
}
