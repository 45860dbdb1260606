// Stand-in for Fabric Loader's launcher (Knot; not served): boots Mixin, applies every fabric.mod.json's mixin configs,
// runs the "main" entrypoints, then starts the stand-in server (net.minecraft.server.Main) inside Mc3ClassLoader.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Mc3Launcher {
    /** Read by the stand-in FabricLoader as the run folder (its config/ is the config dir). */
    public static final String RUN_DIR_PROPERTY = "mc3.runDir";
    private static final String SERVER_MAIN = "net.minecraft.server.Main";
    private static boolean initialized;

    private Mc3Launcher() {
    }

    /** A running stand-in server: {@code apply(line)} types a console line and returns what it printed. */
    public interface Server extends Function<String, String>, AutoCloseable {
        @Override
        void close();
    }

    /** Console mode: the run folder is -Dmc3.runDir or the working directory; reads commands from stdin. */
    public static void main(String[] args) throws Throwable {
        Path runDir = Path.of(System.getProperty(RUN_DIR_PROPERTY, "")).toAbsolutePath();
        init(runDir);
        Thread.currentThread().setContextClassLoader(Mc3ClassLoader.INSTANCE);
        invoke("main", new Class<?>[]{String[].class}, (Object) args);
    }

    /** Starts a server in the background in {@code runDir}; Mixin and the mods are initialized once per JVM. */
    @SuppressWarnings("unchecked")
    public static Server launch(Path runDir, String... args) {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            init(runDir.toAbsolutePath());
            Thread.currentThread().setContextClassLoader(Mc3ClassLoader.INSTANCE);
            Object server = invoke("startInBackground", new Class<?>[]{Path.class, String[].class},
                    runDir.toAbsolutePath(), args);
            var console = (Function<String, String>) server;
            return new Server() {
                public String apply(String line) {
                    return console.apply(line);
                }

                public void close() {
                    try {
                        ((AutoCloseable) server).close();
                    } catch (Exception e) {
                        throw new IllegalStateException("Stopping the server failed", e);
                    }
                }
            };
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("Launching the server failed", e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /** Applies every pending mixin now (loads each target class); throws if one fails. */
    public static void auditMixins() {
        MixinEnvironment.getCurrentEnvironment().audit();
    }

    private static synchronized void init(Path runDir) throws Throwable {
        System.setProperty(RUN_DIR_PROPERTY, runDir.toString());
        if (initialized) {
            return;
        }
        initialized = true;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        List<String> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(Mc3ClassLoader.INSTANCE.getParent().getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + url, e);
            }
            if (mod.has("mixins")) {
                for (JsonElement mixin : mod.getAsJsonArray("mixins")) {
                    boolean client = mixin.isJsonObject() && mixin.getAsJsonObject().has("environment")
                            && mixin.getAsJsonObject().get("environment").getAsString().equals("client");
                    if (!client) {
                        Mixins.addConfiguration(mixin.isJsonObject()
                                ? mixin.getAsJsonObject().get("config").getAsString() : mixin.getAsString());
                    }
                }
            }
            if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has("main")) {
                for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    // Only "value" is read, so an "adapter" key is ignored and the value must name
                    // a class with a public no-arg constructor; Fabric Loader instead honours
                    // adapters and member references such as Class::field.
                    entrypoints.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString()
                            : entry.getAsString());
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(Mc3ClassLoader.INSTANCE);
        try {
            for (String entrypoint : entrypoints) {
                Class<?> type = Class.forName(entrypoint, true, Mc3ClassLoader.INSTANCE);
                type.getMethod("onInitialize").invoke(type.getDeclaredConstructor().newInstance());
            }
        } catch (InvocationTargetException e) {
            // The first failing entrypoint's exception is rethrown at once and later entrypoints
            // never run, whereas Fabric Loader runs every entrypoint and reports the failures
            // together.
            throw e.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    private static Object invoke(String method, Class<?>[] types, Object... args) throws Throwable {
        try {
            return Class.forName(SERVER_MAIN, true, Mc3ClassLoader.INSTANCE).getMethod(method, types).invoke(null, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
