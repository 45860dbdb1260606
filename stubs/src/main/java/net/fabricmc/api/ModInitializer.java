// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer (not served): the "main" entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
