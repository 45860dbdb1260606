// Stand-in for Minecraft's net.minecraft.world.level.levelgen.SurfaceRules (not served): plain, only what mc3 calls.
package net.minecraft.world.level.levelgen;

import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/** Rules evaluated directly against a {@link Context} for each default-block position of a column. */
public class SurfaceRules {
    /** The first solid block under air or fluid. */
    public static final ConditionSource ON_FLOOR = context -> context.stoneDepthAbove <= 1;
    /** The top few solid blocks under air or fluid. */
    public static final ConditionSource UNDER_FLOOR = context -> context.stoneDepthAbove <= 4;

    public static RuleSource sequence(RuleSource... rules) {
        List<RuleSource> list = List.of(rules);
        return context -> {
            for (RuleSource rule : list) {
                BlockState state = rule.tryApply(context);
                if (state != null) {
                    return state;
                }
            }
            return null;
        };
    }

    public static RuleSource ifTrue(ConditionSource condition, RuleSource rule) {
        return context -> condition.test(context) ? rule.tryApply(context) : null;
    }

    public static RuleSource state(BlockState state) {
        return context -> state;
    }

    public static ConditionSource not(ConditionSource condition) {
        return context -> !condition.test(context);
    }

    /** True at and below {@code trueAtAndBelow}, false at and above {@code falseAtAndAbove}, a positional coin between. */
    public static ConditionSource verticalGradient(String randomName, VerticalAnchor trueAtAndBelow, VerticalAnchor falseAtAndAbove) {
        long salt = randomName.hashCode();
        return context -> {
            int trueY = trueAtAndBelow.resolveY(context.generation);
            int falseY = falseAtAndAbove.resolveY(context.generation);
            if (context.blockY <= trueY) {
                return true;
            }
            if (context.blockY >= falseY) {
                return false;
            }
            long hash = RandomSupport.mixStafford13(context.seed ^ salt * RandomSupport.GOLDEN_RATIO_64
                    ^ RandomSupport.mixStafford13(context.blockX * 31L + context.blockY * 961L + context.blockZ));
            double chance = (falseY - context.blockY) / (double) (falseY - trueY);
            return (hash >>> 11) * 0x1.0p-53 < chance;
        };
    }

    /** True above any fluid, or when {@code offset} blocks above is at or over the fluid surface. */
    public static ConditionSource waterBlockCheck(int offset, int surfaceDepthMultiplier) {
        // surfaceDepthMultiplier is ignored, while Minecraft adds the surface depth scaled by it.
        return context -> context.waterHeight == Integer.MIN_VALUE || context.blockY + offset >= context.waterHeight;
    }

    @SafeVarargs
    public static ConditionSource isBiome(ResourceKey<Biome>... biomes) {
        List<ResourceKey<Biome>> keys = List.of(biomes);
        return context -> keys.stream().anyMatch(context.biome.get()::is);
    }

    public interface ConditionSource {
        boolean test(Context context);
    }

    public interface RuleSource {
        @Nullable BlockState tryApply(Context context);
    }

    /** The position being surfaced: depth 1 is the top block of a solid run; waterHeight is one above the fluid on top, or MIN_VALUE. */
    public static final class Context {
        final WorldGenerationContext generation;
        final long seed;
        int blockX;
        int blockY;
        int blockZ;
        int stoneDepthAbove;
        int waterHeight;
        Supplier<Holder<Biome>> biome;

        Context(WorldGenerationContext generation, long seed) {
            this.generation = generation;
            this.seed = seed;
        }
    }
}
