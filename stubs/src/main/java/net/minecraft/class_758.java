/* Stand-in for Minecraft's background (fog) renderer: both fog set-up forms; the host calls the 5-argument one. */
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
            RenderSystem.setShaderFogStart(-8f);
            RenderSystem.setShaderFogEnd(96f);
        } else if (submersion == class_5636.field_27885) {
            RenderSystem.setShaderFogStart(0.25f);
            RenderSystem.setShaderFogEnd(1f);
        } else {
            RenderSystem.setShaderFogStart(viewDistance * 0.75f);
            RenderSystem.setShaderFogEnd(viewDistance);
        }
    }
}
