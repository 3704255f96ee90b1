/*
 * Stand-in for Minecraft's language table: every assets/<namespace>/lang/en_us.json on the class path,
 * read once; an unknown key stands for itself, as in the game.
 */
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class class_2477 {

    private static class_2477 instance;

    private final Map<String, String> table = new HashMap<>();

    public static synchronized class_2477 method_10517() {
        if (instance == null) {
            instance = new class_2477();
            instance.load("en_us");
        }
        return instance;
    }

    private void load(String code) {
        ClassLoader cl = class_2477.class.getClassLoader();
        try {
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                for (String ns : namespaces(root)) {
                    Enumeration<URL> files = cl.getResources("assets/" + ns + "/lang/" + code + ".json");
                    while (files.hasMoreElements()) read(files.nextElement());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("language files could not be read", e);
        }
    }

    private static Iterable<String> namespaces(URL root) throws IOException {
        java.util.Set<String> out = new java.util.TreeSet<>();
        if ("jar".equals(root.getProtocol())) {
            try (JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile()) {
                jar.stream().map(e -> e.getName()).filter(n -> n.startsWith("assets/") && n.split("/").length > 1)
                        .forEach(n -> out.add(n.split("/")[1]));
            }
        } else if ("file".equals(root.getProtocol())) {
            try (Stream<Path> s = Files.list(Paths.get(java.net.URI.create(root.toString())))) {
                s.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString()));
            }
        }
        return out;
    }

    private void read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
        }
    }

    public boolean method_4678(String key) {
        return table.containsKey(key);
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
