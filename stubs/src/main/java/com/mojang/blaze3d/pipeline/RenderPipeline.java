/* Stand-in for the game's render pipeline type: a pipeline handed to sprite draws. */
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {

    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline();

    private RenderPipeline() {}
}
