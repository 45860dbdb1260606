/*
 * Sets the mod up once at game load, in a fixed order: the config is read first, then the layered
 * chunk generator's codec is registered, and last the server-side hooks start.
 */
package dev.mc3;

import dev.mc3.server.Mc3Server;
import dev.mc3.worldgen.LayeredChunkGenerator;

import net.fabricmc.api.ModInitializer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's main entrypoint: loads the config, registers the layered generator, starts the server side. */
public final class Mc3 implements ModInitializer {

    public static final String MOD_ID = "mc3";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        Mc3Config.load();
        // Registering the codec under the id mc3:layered lets dimension data name this generator
        // by that id.
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR,
                Identifier.fromNamespaceAndPath(MOD_ID, "layered"), LayeredChunkGenerator.CODEC);
        Mc3Server.init();
    }
}
