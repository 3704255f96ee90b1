/*
 * Stand-in for Minecraft's text renderer: every character is 6 pixels wide and a line is 9 high. It
 * measures, trims and wraps text; drawing goes through the GUI graphics.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {

    public static final int CHAR_WIDTH = 6;

    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 text) {
        return method_1727(text.getString());
    }

    /** Draws text with a shadow into the frame being rendered. */
    public int method_27517(class_4587 matrices, class_5481 text, float x, float y, int color) {
        class_332 frame = class_332.current();
        // With no frame being rendered, this stub draws nothing and returns x plus the width;
        // Minecraft always draws the text.
        return frame == null ? (int) x + method_30880(text) : frame.method_35720(this, text, Math.round(x), Math.round(y), color, true);
    }

    /** The longest start of the text that fits in the width. */
    public String method_27523(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** The text broken into lines no wider than the width, at spaces where it can. */
    public List<class_5481> method_1728(class_2561 text, int maxWidth) {
        List<class_5481> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) lines.add(class_5481.of(line));
        return lines;
    }

    List<String> wrap(String text, int maxWidth) {
        int per = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                while (word.length() > per) {
                    if (line.length() > 0) { out.add(line.toString()); line.setLength(0); }
                    out.add(word.substring(0, per));
                    word = word.substring(per);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > per) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            out.add(line.toString());
        }
        return out;
    }
}
