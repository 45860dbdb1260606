// Stand-in for Minecraft's net.minecraft.util.profiling.jfr.Environment (not served): plain, only what mc3 calls.
package net.minecraft.util.profiling.jfr;

import net.minecraft.server.MinecraftServer;

public enum Environment {
    CLIENT("client"),
    SERVER("server");

    private final String description;

    Environment(String description) {
        this.description = description;
    }

    public static Environment from(MinecraftServer server) {
        return server.isDedicatedServer() ? SERVER : CLIENT;
    }

    public String getDescription() {
        return description;
    }
}
