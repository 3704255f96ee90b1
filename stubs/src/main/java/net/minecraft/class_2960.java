/* Stand-in for Minecraft's identifier: a namespace and a path. */
package net.minecraft;

import java.util.Objects;

public final class class_2960 implements Comparable<class_2960> {

    private final String field_13353;
    private final String field_13355;

    public class_2960(String namespace, String path) {
        if (!isValidNamespace(namespace) || !isValidPath(path)) {
            // This stub throws IllegalArgumentException; Minecraft throws its own
            // InvalidIdentifierException for a bad namespace or path.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        this.field_13353 = namespace;
        this.field_13355 = path;
    }

    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    public static class_2960 method_60656(String path) {
        return new class_2960("minecraft", path);
    }

    /** Parses "ns:path" (or "path" in minecraft); null when it is not a valid identifier. */
    public static class_2960 method_12829(String id) {
        if (id == null) return null;
        int colon = id.indexOf(':');
        String ns = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = colon < 0 ? id : id.substring(colon + 1);
        if (ns.isEmpty()) ns = "minecraft";
        return isValidNamespace(ns) && isValidPath(path) ? new class_2960(ns, path) : null;
    }

    private static boolean isValidNamespace(String ns) {
        return ns != null && ns.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
    }

    private static boolean isValidPath(String path) {
        return path != null && path.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
    }

    public String method_12836() {
        return field_13353;
    }

    public String method_12832() {
        return field_13355;
    }

    @Override
    public String toString() {
        return field_13353 + ":" + field_13355;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 id && id.field_13353.equals(field_13353) && id.field_13355.equals(field_13355);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field_13353, field_13355);
    }

    @Override
    public int compareTo(class_2960 o) {
        int c = field_13355.compareTo(o.field_13355);
        return c != 0 ? c : field_13353.compareTo(o.field_13353);
    }
}
