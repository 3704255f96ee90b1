/*
 * Stand-in for Minecraft's GUI graphics (DrawContext). Nothing is drawn; the text it is asked to draw
 * is kept, with its position and colour, so that the launcher can print what the screen shows. Its
 * pose stack is a class_4587, and scissor areas are tracked so that clipped text is not kept.
 */
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_332 {

    /** One piece of text drawn this frame. */
    public record DrawnText(String text, int x, int y, int color) {

        public int end() {
            return x + text.codePointCount(0, text.length()) * class_327.CHAR_WIDTH;
        }
    }

    private final class_310 field_44656;
    private final class_4587 field_44657 = new class_4587();
    private final List<DrawnText> texts = new ArrayList<>();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    private static volatile class_332 current;

    public class_332(class_310 client) {
        this.field_44656 = client;
        current = this;
    }

    /** The GUI graphics of the frame being rendered. */
    public static class_332 current() {
        return current;
    }

    public class_4587 method_51448() {
        return field_44657;
    }

    public int method_51421() {
        return field_44656.method_22683().method_4486();
    }

    public int method_51443() {
        return field_44656.method_22683().method_4502();
    }

    /** The text drawn so far, in drawing order. */
    public List<DrawnText> drawnTexts() {
        return Collections.unmodifiableList(texts);
    }

    private void keep(String text, int x, int y, int color) {
        if (text == null || text.isEmpty()) return;
        float[] p = field_44657.transform(x, y);
        int tx = Math.round(p[0]);
        int ty = Math.round(p[1]);
        int[] clip = scissors.peek();
        // Text is dropped only when its row lies wholly above or below the clip area or starts
        // right of it; the left edge is never tested and partly clipped text is kept whole,
        // whereas Minecraft clips drawn pixels.
        if (clip != null && (ty + 8 < clip[1] || ty > clip[3] || tx > clip[2])) return;
        texts.add(new DrawnText(text, tx, ty, color));
    }

    /**
     * The fill, gradient, sprite, item and texture methods have empty bodies here, whereas
     * Minecraft draws them.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    public void method_25296(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {}

    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        keep(text, x, y, color);
        return x + font.method_1727(text);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.getString(), x, y, color, shadow);
    }

    public int method_35720(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.getString(), x, y, color, shadow);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        method_51433(font, text, centerX - font.method_1727(text) / 2, y, color, true);
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_25300(font, text.getString(), centerX, y, color);
    }

    /** A tooltip box with one line per text at the mouse. */
    public void method_51447(class_327 font, List<? extends class_5481> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) keep(lines.get(i).getString(), x + 12, y - 12 + i * 10, 0xFFFFFFFF);
    }

    /** A GUI sprite (or texture region) tinted with a colour. */
    public void method_52707(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height, int color) {}

    /** An item's icon (16 pixels). */
    public void method_51427(class_1799 stack, int x, int y) {}

    /** A texture quad with normalised texture coordinates. */
    public void method_25302(class_2960 texture, int x, int y, int width, int height, float u0, float v0, float u1, float v1) {}

    /**
     * The new area is pushed as given, whereas Minecraft intersects it with the area already on
     * top of the stack.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
        float[] a = field_44657.transform(x1, y1);
        float[] b = field_44657.transform(x2, y2);
        scissors.push(new int[] {Math.round(a[0]), Math.round(a[1]), Math.round(b[0]), Math.round(b[1])});
    }

    /**
     * Popping an empty stack is silently ignored here, whereas Minecraft throws on a scissor stack
     * underflow.
     */
    public void method_44380() {
        scissors.poll();
    }
}
