// Stand-in for Fabric Loader's Knot class loader (not served): child-first, every game/mod class through the Mixin transformer.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

public final class Mc3ClassLoader extends ClassLoader {
    /** Loaded by the parent: the JDK, the served libraries, Mixin itself and this launcher. */
    private static final String[] SHARED = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "com.google.", "it.unimi.", "org.slf4j.", "org.junit.", "org.jetbrains.",
            "org.jspecify.", "org.opentest4j.", "org.apiguardian.", "net.fabricmc.loader.impl.launch."};

    static final Mc3ClassLoader INSTANCE = new Mc3ClassLoader(Mc3ClassLoader.class.getClassLoader());

    static {
        registerAsParallelCapable();
    }

    private Mc3ClassLoader(ClassLoader parent) {
        super("mc3", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                for (String prefix : SHARED) {
                    if (name.startsWith(prefix)) {
                        return getParent().loadClass(name);
                    }
                }
                byte[] bytes = Mc3MixinService.transformer.transformClassBytes(name, name, readClass(name));
                if (bytes == null) {
                    return getParent().loadClass(name);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    /** The class file as the parent sees it (works with surefire's manifest-only jar), or null. */
    byte[] readClass(String name) {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
