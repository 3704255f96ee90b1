/* Stand-in for the game's render system: the fog planes set last (both API generations), kept as state. */
package com.mojang.blaze3d.systems;

public final class RenderSystem {

    private static float fogStart;
    private static float fogEnd;

    private RenderSystem() {}

    public static void fogStart(float start) {
        fogStart = start;
    }

    public static void fogEnd(float end) {
        fogEnd = end;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }
}
