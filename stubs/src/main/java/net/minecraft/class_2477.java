/*
 * Stand-in for Minecraft's language table: each namespace's lang/en_us.json, read through the packs the
 * client offers (later packs win); an unknown key stands for itself, as in the game.
 */
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class class_2477 {

    private static class_2477 instance = new class_2477();

    private final Map<String, String> table = new HashMap<>();

    public static synchronized class_2477 method_10517() {
        return instance;
    }

    public static synchronized void method_29427(class_2477 language) {
        instance = language;
    }

    /** The table of the packs' en_us files. */
    public static class_2477 load(List<class_3262> packs) {
        class_2477 language = new class_2477();
        for (class_3262 pack : packs) {
            for (String ns : pack.method_14406(class_3264.field_14188)) {
                try (InputStream in = pack.method_14405(class_3264.field_14188, class_2960.method_60655(ns, "lang/en_us.json"))) {
                    language.read(in);
                } catch (FileNotFoundException e) {
                    // this pack has no language file for the namespace
                } catch (IOException e) {
                    throw new IllegalStateException("language files could not be read", e);
                }
            }
        }
        return language;
    }

    private void read(InputStream in) {
        JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
    }

    public String method_48307(String key) {
        return table.getOrDefault(key, key);
    }

    /** The translation with its arguments put in; a pattern that does not fit them is left as it is. */
    public String format(String key, Object[] args) {
        String pattern = method_48307(key);
        if (args.length == 0) return pattern;
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
