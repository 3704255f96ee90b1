/*
 * Serves a virtual pack whose metadata is the fixed PACK_MCMETA string and whose resources are
 * files under /assets/espectral-menu/ on this class's own classpath. Lookups and existence checks
 * resolve names through getResourceAsStream or getResource. Listing instead scans the code source
 * location, either an archive or a directory tree, and filters by path prefix, depth and a
 * filename predicate. Every resource method rejects types other than class_3264.field_14188 and
 * namespaces other than PACK_ID. The only state is constants.
 */
package es.belratix.menu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.class_2960;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3270;

/**
 * Pack virtual (pack format 6) que sirve los recursos de cliente del namespace
 * {@code espectral-menu} directamente desde el jar o el directorio del mod.
 */
public final class EspectralPackResources implements class_3262 {
    public static final String PACK_ID = "espectral-menu";

    private static final Set<String> NAMESPACES = Collections.singleton(PACK_ID);
    private static final String PACK_MCMETA =
            "{\"pack\":{\"pack_format\":6,\"description\":\"Espectral Suite Resources\"}}";

    @Override
    public InputStream method_14410(String fileName) throws IOException {
        // pack.mcmeta is built from PACK_MCMETA, so it exists even when no such file is on the
        // classpath.
        if ("pack.mcmeta".equals(fileName)) {
            return new ByteArrayInputStream(PACK_MCMETA.getBytes(StandardCharsets.UTF_8));
        }
        // The leading slash resolves the name from the classpath root instead of from this class's
        // package.
        InputStream in = EspectralPackResources.class.getResourceAsStream("/" + fileName);
        if (in == null) {
            throw new FileNotFoundException(fileName);
        }
        return in;
    }

    @Override
    public InputStream method_14405(class_3264 type, class_2960 location) throws IOException {
        // Any other type or namespace falls through to the FileNotFoundException below.
        if (type == class_3264.field_14188 && PACK_ID.equals(location.method_12836())) {
            String path = "/assets/" + location.method_12836() + "/" + location.method_12832();
            InputStream in = EspectralPackResources.class.getResourceAsStream(path);
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            return in;
        }
        throw new FileNotFoundException(location.toString());
    }

    @Override
    public Collection<class_2960> method_14408(class_3264 type, String namespace, String pathIn,
            int maxDepth, Predicate<String> filter) {
        if (type != class_3264.field_14188 || !PACK_ID.equals(namespace)) {
            return Collections.emptyList();
        }

        // pathIn es relativo a assets/espectral-menu/
        String prefix = "assets/" + PACK_ID + "/" + (pathIn.endsWith("/") ? pathIn : pathIn + "/");
        List<class_2960> out = new ArrayList<>();

        try {
            // This is the jar or directory this class was loaded from; a null location yields an
            // empty list.
            URL loc = EspectralPackResources.class.getProtectionDomain().getCodeSource().getLocation();
            if (loc == null) {
                return out;
            }
            URI uri = loc.toURI();
            File source = new File(uri);

            if (source.isFile()) {
                ZipFile zip = new ZipFile(source);
                try {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        if (entry.isDirectory()) {
                            continue;
                        }
                        String name = entry.getName();
                        if (!name.startsWith(prefix)) {
                            continue;
                        }
                        // rel keeps the pathIn part, giving ids such as
                        // espectral-menu:textures/gui/a.png. sub is only the part below pathIn and
                        // is used just for the depth check.
                        String rel = name.substring(("assets/" + PACK_ID + "/").length());
                        String sub = name.substring(prefix.length());
                        // For example, sub "gui/a.png" has depth 1, so with maxDepth 0 only files
                        // directly inside pathIn pass.
                        int depth = countSlashes(sub);
                        if (depth > maxDepth) {
                            continue;
                        }
                        int lastSlash = rel.lastIndexOf('/');
                        String fileName = lastSlash >= 0 ? rel.substring(lastSlash + 1) : rel;
                        if (!filter.test(fileName)) {
                            continue;
                        }
                        // Names for which method_12829 returns null are skipped instead of failing
                        // the listing.
                        class_2960 id = class_2960.method_12829(PACK_ID + ":" + rel);
                        if (id != null) {
                            out.add(id);
                        }
                    }
                } finally {
                    zip.close();
                }
            } else if (source.isDirectory()) {
                Path root = Paths.get(uri).resolve("assets").resolve(PACK_ID);
                // In the directory case pathIn is resolved as given, while in the archive case a
                // trailing slash is added.
                Path start = root.resolve(pathIn);
                if (!Files.isDirectory(start)) {
                    return out;
                }
                // The walk counts start itself as depth 0, so a file at sub-depth d sits at walk
                // depth d+1. Using maxDepth + 1 matches the archive rule depth <= maxDepth.
                Stream<Path> walk = Files.walk(start, maxDepth + 1);
                try {
                    walk.filter(Files::isRegularFile).forEach(p -> {
                        // Backslashes become '/' so ids built on Windows paths match those read
                        // from the archive.
                        String rel = root.relativize(p).toString().replace('\\', '/');
                        String fileName = p.getFileName().toString();
                        if (!filter.test(fileName)) {
                            return;
                        }
                        class_2960 id = class_2960.method_12829(PACK_ID + ":" + rel);
                        if (id != null) {
                            out.add(id);
                        }
                    });
                } finally {
                    walk.close();
                }
            }
        } catch (Throwable ignored) {
            /* fallback vacío */
        }

        // If an exception stops the scan midway, the ids collected before it are still returned.
        return out;
    }

    /**
     * Returns how many levels below pathIn a relative entry name lies.
     */
    private static int countSlashes(String s) {
        int c = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '/') {
                c++;
            }
        }
        return c;
    }

    @Override
    public boolean method_14411(class_3264 type, class_2960 location) {
        if (type != class_3264.field_14188 || !PACK_ID.equals(location.method_12836())) {
            return false;
        }
        // Uses the same path as method_14405, so the two agree on which resources exist.
        String path = "/assets/" + location.method_12836() + "/" + location.method_12832();
        return EspectralPackResources.class.getResource(path) != null;
    }

    @Override
    public Set<String> method_14406(class_3264 type) {
        // The single namespace is offered only for field_14188.
        return type == class_3264.field_14188 ? NAMESPACES : Collections.emptySet();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T method_14407(class_3270<T> deserializer) {
        // PACK_MCMETA is parsed again on each call. Only its "pack" section exists, so a
        // deserializer asking for any other section gets null.
        JsonObject root = new JsonParser().parse(PACK_MCMETA).getAsJsonObject();
        String key = deserializer.method_14420();
        if (!root.has(key)) {
            return null;
        }
        return deserializer.method_14421(root.getAsJsonObject(key));
    }

    @Override
    public String method_14409() {
        return "Espectral Suite";
    }

    /**
     * Nothing is held open. Streams returned by method_14410 and method_14405 belong to the
     * caller, who must close them.
     */
    @Override
    public void close() {
    }
}
