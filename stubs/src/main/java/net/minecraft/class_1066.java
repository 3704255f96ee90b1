/*
 * Stand-in for Minecraft's default client pack provider: it offers the game's own assets (the stand-in's
 * assets/minecraft on the class path) to the pack list as the default pack.
 */
package net.minecraft;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_1066 {

    public void method_14453(Consumer<class_3288> profileAdder, class_3288.class_5351 factory) {
        profileAdder.accept(class_3288.method_14456("vanilla", true, DefaultPack::new, factory,
                class_3288.class_3289.field_14281, class_5352.field_25348));
    }

    /** The game's default pack: client resources of the minecraft namespace. */
    private static final class DefaultPack implements class_3262 {

        @Override
        public InputStream method_14410(String fileName) throws IOException {
            // No root file is ever found here, whereas Minecraft's default pack serves root files
            // such as pack.png.
            throw new FileNotFoundException(fileName);
        }

        @Override
        public InputStream method_14405(class_3264 type, class_2960 id) throws IOException {
            InputStream in = method_14411(type, id) ? class_1066.class.getResourceAsStream(path(id)) : null;
            if (in == null) throw new FileNotFoundException(id.toString());
            return in;
        }

        @Override
        public Collection<class_2960> method_14408(class_3264 type, String namespace, String prefix, int maxDepth, Predicate<String> pathFilter) {
            // This always lists nothing, so a prefix search never finds vanilla resources, unlike
            // Minecraft's default pack.
            return List.of();
        }

        @Override
        public boolean method_14411(class_3264 type, class_2960 id) {
            return type == class_3264.field_14188 && "minecraft".equals(id.method_12836())
                    && class_1066.class.getResource(path(id)) != null;
        }

        @Override
        public Set<String> method_14406(class_3264 type) {
            return type == class_3264.field_14188 ? Set.of("minecraft") : Set.of();
        }

        @Override
        public <T> T method_14407(class_3270<T> metaReader) {
            return null;
        }

        @Override
        public String method_14409() {
            return "Default";
        }

        @Override
        public void close() {}

        private static String path(class_2960 id) {
            return "/assets/" + id.method_12836() + "/" + id.method_12832();
        }
    }
}
