// Stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseChunk (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

/** Per-chunk noise state left on the chunk by fillFromNoise (carvers read its aquifer). */
public class NoiseChunk {
    /**
     * An aquifer with no body, unlike Minecraft, which computes fluid per position.
     */
    private final Aquifer aquifer = new Aquifer() {
    };

    public Aquifer aquifer() {
        return aquifer;
    }
}
