/* Stand-in for Minecraft's resource pack (the older pack API, as the mod's pack implements it). */
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

public interface class_3262 extends AutoCloseable {

    InputStream method_14410(String fileName) throws IOException;

    InputStream method_14405(class_3264 type, class_2960 id) throws IOException;

    Collection<class_2960> method_14408(class_3264 type, String namespace, String prefix, int maxDepth, Predicate<String> pathFilter);

    boolean method_14411(class_3264 type, class_2960 id);

    Set<String> method_14406(class_3264 type);

    <T> T method_14407(class_3270<T> metaReader) throws IOException;

    String method_14409();

    @Override
    void close();
}
