/* Stand-in for the game's render pipeline type: a named pipeline handed to sprite draws. */
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {

    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("gui_textured");

    private final String name;

    private RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
