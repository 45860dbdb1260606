// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(boolean hasSkyLight, boolean hasCeiling, int minY, int height, int logicalHeight) {
    public static final DimensionType OVERWORLD = new DimensionType(true, false, -64, 384, 384);
    /**
     * Decodes only these five fields and checks no range; Minecraft's codec reads many more and
     * rejects, for instance, a min_y not a multiple of 16.
     */
    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.fieldOf("has_skylight").forGetter(DimensionType::hasSkyLight),
            Codec.BOOL.fieldOf("has_ceiling").forGetter(DimensionType::hasCeiling),
            Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY),
            Codec.INT.fieldOf("height").forGetter(DimensionType::height),
            Codec.INT.fieldOf("logical_height").forGetter(DimensionType::logicalHeight)).apply(i, DimensionType::new));

    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldRoot) {
        if (dimension.equals(Level.OVERWORLD)) {
            return worldRoot;
        }
        if (dimension.equals(Level.END)) {
            return worldRoot.resolve("DIM1");
        }
        if (dimension.equals(Level.NETHER)) {
            return worldRoot.resolve("DIM-1");
        }
        return worldRoot.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath());
    }
}
