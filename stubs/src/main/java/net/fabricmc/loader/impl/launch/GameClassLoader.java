/*
 * Stand-in for the Fabric loader's game class loader (Knot's): it defines the game's classes
 * (net.minecraft.*, com.mojang.*) and the mod's (es.belratix.*) itself, each passed through the Mixin
 * transformer, and leaves every other class to its parent. It can serve as the JVM's system class
 * loader (-Djava.system.class.loader), so that tests load the same woven classes as a run does.
 */
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameClassLoader extends ClassLoader {

    static {
        registerAsParallelCapable();
    }

    /** The game, the mod, and the other mods whose stand-ins may be on the class path (Replay Mod, Iris). */
    private static final String[] GAME_PREFIXES = {"net.minecraft.", "com.mojang.", "es.belratix.", "com.replaymod.",
        "net.irisshaders."};

    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    public GameClassLoader(ClassLoader parent) {
        super("espectral-game", parent);
    }

    static boolean isGameClass(String name) {
        for (String prefix : GAME_PREFIXES) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** The class file of a game class, as its parent sees it, untransformed; null when absent. */
    byte[] rawBytes(String name) throws IOException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isGameClass(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = defineGameClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private Class<?> defineGameClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = rawBytes(name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (bytes == null) {
            // A class Mixin synthesises, such as an anonymous class inside a mixin, as Knot asks.
            bytes = StandInLauncher.generate(this, name);
            if (bytes == null) throw new ClassNotFoundException(name);
        } else {
            bytes = StandInLauncher.transform(this, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length, domainFor(name));
    }

    /** The code source of a class is the class-path entry (directory or jar) that holds it. */
    private ProtectionDomain domainFor(String name) {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null) return null;
        URL root;
        try {
            if ("jar".equals(url.getProtocol())) {
                root = ((JarURLConnection) url.openConnection()).getJarFileURL();
            } else {
                String s = url.toString();
                root = new URL(s.substring(0, s.length() - (name.replace('.', '/') + ".class").length()));
            }
        } catch (IOException e) {
            return null;
        }
        return domains.computeIfAbsent(root.toString(),
                k -> new ProtectionDomain(new CodeSource(root, (Certificate[]) null), null, this, null));
    }
}
