/*
 * Stand-in for Minecraft's background (fog) renderer: both fog set-up forms; the host calls the 5-argument
 * one, which takes the underwater planes from the water fog modifier (class_11403).
 */
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

public class class_758 {

    public enum class_4596 {
        field_20945, field_20946
    }

    /** The older form. */
    public static void method_3211(class_4184 camera, class_4596 fogType, float viewDistance, boolean thickFog) {
        RenderSystem.fogStart(viewDistance * 0.75f);
        RenderSystem.fogEnd(viewDistance);
    }

    public static void method_3211(class_4184 camera, class_4596 fogType, float viewDistance, boolean thickFog, float tickDelta) {
        class_5636 submersion = camera.method_19334();
        if (submersion == class_5636.field_27886) {
            class_7285 fog = new class_7285();
            class_1297 entity = camera.method_19331();
            class_2338 pos = entity == null ? new class_2338(0, 0, 0)
                    : new class_2338((int) Math.floor(entity.x), (int) Math.floor(entity.y), (int) Math.floor(entity.z));
            new class_11403().method_42591(fog, entity, pos, class_310.method_1551().field_1687, viewDistance, new class_9779());
            RenderSystem.setShaderFogStart(fog.environmentalStart);
            RenderSystem.setShaderFogEnd(fog.environmentalEnd);
        } else if (submersion == class_5636.field_27885) {
            // Always these planes here; Minecraft widens lava fog for spectators and under fire
            // resistance.
            RenderSystem.setShaderFogStart(0.25f);
            RenderSystem.setShaderFogEnd(1f);
        } else {
            RenderSystem.setShaderFogStart(viewDistance * 0.75f);
            RenderSystem.setShaderFogEnd(viewDistance);
        }
    }
}
