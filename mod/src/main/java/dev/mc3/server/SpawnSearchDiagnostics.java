/*
 * Measures, during initial spawn selection, how two alternative spawn tests compare with vanilla's
 * PlayerSpawnFinder for each candidate chunk, and logs the results without changing the position
 * that is returned. onInitialSpawnStart resets the static counters and starts a clock.
 * aroundCandidate is then called once per candidate and adds its timings and counts to those
 * static fields, and onInitialSpawnEnd logs the totals, so within one boot the three must be
 * called in that order. Gate 1 builds a block-y to section lookup from freshly generated cubes and
 * hands it to evaluateColumns. For each column, evaluateColumns scans heightmap-style tops and
 * then runs a top-down descent verdict.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.worldgen.Layer;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.PlayerSpawnFinder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;

import org.jetbrains.annotations.Nullable;

/**
 * Boot-time harness measuring the cost and predicate agreement of the two-gate layered-terrain spawn
 * search against vanilla's {@link PlayerSpawnFinder}. Env-gated by {@code MC3_SPAWN_DIAGNOSTICS=1};
 * read-only — it never changes what boot returns, only measures and logs.
 *
 * <h2>What the two gates measure</h2>
 * Both gates are compared against vanilla's real search. {@code real} is the vanilla
 * {@link PlayerSpawnFinder#getSpawnPosInChunk} answer exactly as boot would receive it.
 * <ul>
 *   <li><b>Gate 0 (cheap skip test):</b> for the candidate chunk, query noise-derived terrain through
 *       {@link LayeredChunkGenerator#spawnDiagnosticNoiseTop}. If every column in the chunk has every
 *       layer's noise top below that layer's {@linkplain Layer#minY min y}, the chunk counts as a
 *       skip.</li>
 *   <li><b>Gate 1 (pristine-column accept predicate):</b> generate the section-batches covering every
 *       layer through {@link LayeredChunkGenerator#fillCubeBatchThroughCarvers}, then per column:
 *       heightmap tops, a surface-integrity check against the search top (capped by
 *       {@link LayeredChunkGenerator#capSpawnSearchTop}), and a top-down descent that rejects on
 *       fluid and accepts on the first block whose collision shape has a full upward face.</li>
 * </ul>
 */
public final class SpawnSearchDiagnostics {
    /**
     * Read once when the class initializes, so changing the environment later has no effect; only
     * the exact string "1" enables it, so a value such as "true" leaves it off.
     */
    private static final boolean ENABLED = "1".equals(System.getenv("MC3_SPAWN_DIAGNOSTICS"));
    private static final String TAG = "[MC3-SPAWN-DIAG]";

    /**
     * Advanced on every enabled call, including calls on generators that are not layered, so it
     * can exceed the number of logged candidate lines.
     */
    private static int candidateIndex;
    private static int acceptedCount;
    private static int flipUnguarded;
    /**
     * Holds a System.nanoTime start stamp rather than a duration; onInitialSpawnEnd subtracts it
     * from the current time to get wall time.
     */
    private static long bootNanos;
    private static long realNanosTotal;
    private static long gate0NanosTotal;
    private static long gate1NanosTotal;

    /**
     * Ordinals index the per-candidate tally array in aroundCandidate; the log reads each constant
     * by name, so a newly added constant would be counted but not printed.
     */
    enum Cause {
        ACCEPT,
        BELOW_MIN,
        NON_SOLID_SURFACE,
        DESCENT_FLUID,
        DESCENT_NO_SUPPORT
    }

    /** Gate-1 vertical-search verdict for one column. */
    record ColumnVerdict(boolean accept, int acceptedY, Cause cause) {
    }

    /**
     * Each value is one above the topmost matching block, or minY when no block in the column
     * matches, following the heightmap convention.
     */
    record ColumnTops(int worldSurface, int motionBlocking, int oceanFloor) {
    }

    record ColumnEval(ColumnTops tops, ColumnVerdict verdict) {
    }

    /**
     * batchesFilled is the number of distinct batch minima, which equals the number of
     * fillCubeBatchThroughCarvers calls made.
     */
    private record Gate1Result(ColumnEval[] columns, long nanos, int batchesFilled) {
    }

    /**
     * Takes a block y, not a section y; a null result is read as an all-air section by every
     * caller.
     */
    interface SectionLookup {
        @Nullable
        LevelChunkSection sectionAt(int y);
    }

    private SpawnSearchDiagnostics() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    /** Resets per-candidate and boot-total accounting and starts the boot wall clock. */
    public static void onInitialSpawnStart() {
        if (!ENABLED) {
            return;
        }
        candidateIndex = 0;
        acceptedCount = 0;
        flipUnguarded = 0;
        realNanosTotal = 0L;
        gate0NanosTotal = 0L;
        gate1NanosTotal = 0L;
        bootNanos = System.nanoTime();
        Mc3.LOGGER.info("{} boot: spawn-search diagnostics armed", TAG);
    }

    /**
     * Measures one candidate and returns the position boot should see. Env-gated off, or on a
     * generator that is not layered, this is the straight vanilla call; env-gated on, the vanilla
     * answer is still returned unchanged, with Gate 0 and Gate 1 timed around it and one log line
     * written per candidate.
     */
    public static BlockPos aroundCandidate(final ServerLevel level, final ChunkPos candidate) {
        if (!ENABLED) {
            return PlayerSpawnFinder.getSpawnPosInChunk(level, candidate);
        }
        // The index is taken before the generator check, so a candidate on a non-layered generator
        // still uses up an index even though nothing is logged for it.
        int index = candidateIndex++;
        if (!(level.getChunkSource().getGenerator() instanceof LayeredChunkGenerator generator)) {
            return PlayerSpawnFinder.getSpawnPosInChunk(level, candidate);
        }
        // The same RandomState feeds both Gate 0 noise queries and Gate 1 generation, so both read
        // the level's own noise.
        RandomState randomState = level.getChunkSource().randomState();

        // Each of the three phases is timed on its own, so real_us covers only the vanilla search
        // and excludes the gate work around it.
        long gate0Start = System.nanoTime();
        boolean gate0Skip = gate0AllLayersNoiseAir(generator, randomState, candidate);
        long gate0Nanos = System.nanoTime() - gate0Start;

        long realStart = System.nanoTime();
        BlockPos real = PlayerSpawnFinder.getSpawnPosInChunk(level, candidate);
        long realNanos = System.nanoTime() - realStart;

        Gate1Result gate1 = gate1PristinePredicate(level, generator, randomState, candidate);
        realNanosTotal += realNanos;
        gate0NanosTotal += gate0Nanos;
        gate1NanosTotal += gate1.nanos();

        // Vanilla signals rejection with null, which is why real is dereferenced below only under
        // realAccept.
        boolean realAccept = real != null;
        boolean gate1Accept = false;
        // Tallies the 256 column verdicts by cause, so the five printed counts always sum to 256.
        int[] causes = new int[Cause.values().length];
        for (var evaluation : gate1.columns()) {
            ColumnVerdict verdict = evaluation.verdict();
            causes[verdict.cause().ordinal()]++;
            gate1Accept |= verdict.accept();
        }

        // FLIP means vanilla accepted but no column passed Gate 1, REV_FLIP is the reverse, and
        // AGREE covers both accepting or both rejecting; for example real=accept with gate1=reject
        // gives FLIP:guarded(...).
        String agreement;
        if (realAccept && !gate1Accept) {
            agreement = "FLIP:" + classifyFlip(level, candidate, real, gate0Skip);
            if (agreement.equals("FLIP:unguarded")) {
                flipUnguarded++;
            }
        } else if (!realAccept && gate1Accept) {
            agreement = "REV_FLIP";
        } else {
            agreement = "AGREE";
        }
        // Incremented before the log call, so the first accepted candidate sees acceptedCount == 1
        // and is tagged " winner"; later accepts are not tagged.
        if (realAccept) {
            acceptedCount++;
        }

        Mc3.LOGGER.info("{} candidate idx={} chunk={},{} real={} real_us={} gate0={} gate0_us={} gate1={} gate1_us={} batches={} causes[accept={},below_min={},non_solid_surface={},descent_fluid={},no_support={}] agreement={}{}",
            TAG, index, candidate.x(), candidate.z(),
            realAccept ? "accept(" + real.getX() + "," + real.getY() + "," + real.getZ() + ")" : "reject",
            realNanos / 1_000L,
            gate0Skip ? "skip" : "pay", gate0Nanos / 1_000L,
            gate1Accept ? "accept" : "reject", gate1.nanos() / 1_000L, gate1.batchesFilled(),
            causes[Cause.ACCEPT.ordinal()],
            causes[Cause.BELOW_MIN.ordinal()],
            causes[Cause.NON_SOLID_SURFACE.ordinal()],
            causes[Cause.DESCENT_FLUID.ordinal()],
            causes[Cause.DESCENT_NO_SUPPORT.ordinal()],
            agreement,
            realAccept && acceptedCount == 1 ? " winner" : "");
        // The vanilla answer is returned untouched whatever the gates decided.
        return real;
    }

    /** Emits the boot totals line, including the level's current respawn position. */
    public static void onInitialSpawnEnd(final ServerLevel level) {
        if (!ENABLED) {
            return;
        }
        // Reads the server's respawn data as it stands now, so it reports whatever position boot
        // actually settled on.
        LevelData.RespawnData respawn = level.getServer().getRespawnData();
        // wall_ms spans everything from start to end, including work outside the three timed
        // phases, so it is usually larger than their sum.
        Mc3.LOGGER.info("{} boot done: candidates={} accepted={} flips_unguarded={} spawn={} total_us[real={},gate0={},gate1={}] wall_ms={}",
            TAG, candidateIndex, acceptedCount, flipUnguarded,
            respawn.globalPos().pos().toShortString(),
            realNanosTotal / 1_000L,
            gate0NanosTotal / 1_000L,
            gate1NanosTotal / 1_000L,
            (System.nanoTime() - bootNanos) / 1_000_000L);
    }

    /**
     * Gate 0: true when every column in the chunk has every layer's noise-derived solid top below
     * that layer's minimum block y.
     */
    private static boolean gate0AllLayersNoiseAir(final LayeredChunkGenerator generator,
        final RandomState randomState, final ChunkPos candidate) {
        // Exits at the first column and layer whose noise top reaches the layer's minY; a full
        // skip therefore costs 256 × layers noise queries, while a pay can cost as little as one.
        List<Layer> layers = generator.layers();
        int startX = candidate.getMinBlockX();
        int startZ = candidate.getMinBlockZ();
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                for (int layerIndex = 0; layerIndex < layers.size(); layerIndex++) {
                    int noiseTop = generator.spawnDiagnosticNoiseTop(layerIndex, startX + localX,
                        startZ + localZ, randomState);
                    // The comparison is inclusive: a noise top exactly equal to minY makes the
                    // chunk pay.
                    if (noiseTop >= layers.get(layerIndex).minY()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Gate 1: the full pristine-column predicate. Materializes the section-batches covering each
     * layer's min..max cube-y range, then returns the complete per-column verdict set. The caller
     * counts Gate 1 as accepting when any column here has {@code accept}.
     */
    private static Gate1Result gate1PristinePredicate(final ServerLevel level,
        final LayeredChunkGenerator generator, final RandomState randomState, final ChunkPos candidate) {
        long start = System.nanoTime();
        // The TreeSet removes batch minima shared by overlapping layers and iterates them in
        // ascending order, so two layers whose ranges round down to the same batch start fill that
        // batch only once.
        TreeSet<Integer> batchMins = new TreeSet<>();
        for (Layer layer : generator.layers()) {
            // The start is aligned by terrainBatchMinCubeY, and stepping by the batch size until
            // it passes maxCubeY means the last batch may reach above the layer's top cube.
            for (int batchMin = LayeredChunkGenerator.terrainBatchMinCubeY(layer.minCubeY());
                 batchMin <= layer.maxCubeY();
                 batchMin += LayeredChunkGenerator.CUBE_TERRAIN_BATCH_SIZE) {
                batchMins.add(batchMin);
            }
        }
        Int2ObjectOpenHashMap<LevelChunkSection> sections = new Int2ObjectOpenHashMap<>();
        // Derives the biome zoom seed from the world seed in the same way vanilla BiomeManager
        // does, so generated biomes match the level.
        long biomeZoomSeed = BiomeManager.obfuscateSeed(level.getSeed());
        for (int batchMin : batchMins) {
            // join blocks the calling thread until the batch is finished, which keeps Gate 1
            // timing synchronous and complete.
            List<LayeredChunkGenerator.GeneratedNoiseCube> batch = generator
                .fillCubeBatchThroughCarvers(Blender.empty(), randomState, level.structureManager(),
                    CubePos.of(candidate.x(), batchMin, candidate.z()), biomeZoomSeed, level.getSeed())
                .join();
            for (var cube : batch) {
                // Keyed by cube y; if a later batch returns a cube with the same y, it replaces
                // the earlier section.
                sections.put(cube.position().y(), cube.section());
            }
        }
        // Converts each block y to a section coordinate; a y outside every generated cube returns
        // null and reads as air. Passing Integer.MAX_VALUE to capSpawnSearchTop yields the
        // generator's own cap unchanged.
        ColumnEval[] columns = evaluateColumns(y -> sections.get(SectionPos.blockToSectionCoord(y)),
            level.getMinY(), level.getMaxY(), generator.capSpawnSearchTop(Integer.MAX_VALUE));
        return new Gate1Result(columns, System.nanoTime() - start, batchMins.size());
    }

    static ColumnEval[] evaluateColumns(final SectionLookup sections, final int minY, final int maxY,
        final int spawnSearchTopCap) {
        // Laid out row-major by z, so local x=3, z=2 lands at index 2*16+3 = 35.
        ColumnEval[] evaluations = new ColumnEval[16 * 16];
        // A single collision reader is shared by all 256 columns, since it only reads from the
        // section lookup.
        BlockGetter collisionReader = collisionReader(sections, minY, maxY);
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                evaluations[localZ * 16 + localX] = evaluateColumn(sections, collisionReader,
                    minY, maxY, spawnSearchTopCap, localX, localZ);
            }
        }
        return evaluations;
    }

    static ColumnEval evaluateColumn(final SectionLookup sections, final BlockGetter collisionReader,
        final int minY, final int maxY, final int spawnSearchTopCap, final int localX,
        final int localZ) {
        ColumnTops tops = scanColumnTops(sections, minY, maxY, localX, localZ);
        return new ColumnEval(tops, evaluateVerdict(sections, collisionReader, minY, spawnSearchTopCap,
            localX, localZ, tops));
    }

    static ColumnTops scanColumnTops(final SectionLookup sections, final int minY, final int maxY,
        final int localX, final int localZ) {
        BlockState air = Blocks.AIR.defaultBlockState();
        int worldSurface = minY;
        int motionBlocking = minY;
        int oceanFloor = minY;
        boolean worldFound = false;
        boolean motionFound = false;
        boolean oceanFound = false;
        // Scans downward from maxY-1 and stops once all three tops are found. worldSurface takes
        // the first non-air block, motionBlocking the first block that blocks motion or holds
        // fluid, and oceanFloor the first block that blocks motion. For example, water at y 60..62
        // over stone at 59 gives 63, 63 and 60.
        for (int y = maxY - 1; y >= minY && !(worldFound && motionFound && oceanFound); y--) {
            LevelChunkSection section = sections.sectionAt(y);
            BlockState state = section == null
                ? air
                : section.getBlockState(localX, y & 15, localZ);
            if (state.isAir()) continue;
            if (!worldFound) {
                worldSurface = y + 1;
                worldFound = true;
            }
            if (!motionFound && (state.blocksMotion() || !state.getFluidState().isEmpty())) {
                motionBlocking = y + 1;
                motionFound = true;
            }
            if (!oceanFound && state.blocksMotion()) {
                oceanFloor = y + 1;
                oceanFound = true;
            }
        }
        return new ColumnTops(worldSurface, motionBlocking, oceanFloor);
    }

    private static ColumnVerdict evaluateVerdict(final SectionLookup sections,
        final BlockGetter collisionReader, final int minY, final int spawnSearchTopCap,
        final int localX, final int localZ, final ColumnTops tops) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The descent top is the motion-blocking top, lowered to the cap when the cap is smaller.
        int topY = Math.min(tops.motionBlocking(), spawnSearchTopCap);
        // motionBlocking is never below minY, so this fires only when the cap itself lies below
        // the level's minimum y.
        if (topY < minY) {
            return new ColumnVerdict(false, 0, Cause.BELOW_MIN);
        }
        // Rejects a column whose topmost non-air block lies within the search top but above the
        // first motion-blocking block; in the water-over-stone example, 63 <= 63 and 63 > 60, so
        // the column is rejected.
        if (tops.worldSurface() <= topY && tops.worldSurface() > tops.oceanFloor()) {
            return new ColumnVerdict(false, 0, Cause.NON_SOLID_SURFACE);
        }
        // The descent starts one block above the search top and runs down to minY inclusive; any
        // fluid met before a supporting block rejects the column.
        for (int y = topY + 1; y >= minY; y--) {
            LevelChunkSection section = sections.sectionAt(y);
            BlockState state = section == null
                ? air
                : section.getBlockState(localX, y & 15, localZ);
            if (!state.getFluidState().isEmpty()) {
                return new ColumnVerdict(false, 0, Cause.DESCENT_FLUID);
            }
            // The position uses local x and z; this works because the collision reader masks x and
            // z with & 15.
            if (Block.isFaceFull(state.getCollisionShape(collisionReader, pos.set(localX, y, localZ)),
                Direction.UP)) {
                // acceptedY is the block just above the supporting block, which is where a player
                // would stand.
                return new ColumnVerdict(true, y + 1, Cause.ACCEPT);
            }
        }
        return new ColumnVerdict(false, 0, Cause.DESCENT_NO_SUPPORT);
    }

    private static BlockGetter collisionReader(final SectionLookup sections, final int minY,
        final int maxY) {
        // Serves block-state queries from the section lookup so that collision shapes depending on
        // neighbours can be computed without a level; it has no block entities, and positions in
        // missing sections read as air.
        return new BlockGetter() {
            @Override
            @Nullable
            public BlockEntity getBlockEntity(final BlockPos pos) {
                return null;
            }

            @Override
            public BlockState getBlockState(final BlockPos pos) {
                LevelChunkSection section = sections.sectionAt(pos.getY());
                if (section == null) return Blocks.AIR.defaultBlockState();
                return section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
            }

            @Override
            public FluidState getFluidState(final BlockPos pos) {
                return getBlockState(pos).getFluidState();
            }

            @Override
            public int getHeight() {
                // Reports the span from minY up to maxY exclusive, matching the y bounds passed
                // into evaluateColumns.
                return maxY - minY;
            }

            @Override
            public int getMinY() {
                return minY;
            }
        };
    }

    /**
     * Classifies a real-accept / gate1-reject flip: {@code guarded(...)} names the structure, the
     * freezing biome, or the support block found at the vanilla-accepted position.
     */
    private static String classifyFlip(final ServerLevel level, final ChunkPos candidate,
        final BlockPos accepted, final boolean gate0Skip) {
        // The chunk holding the vanilla-accepted position, used below for its biome and its
        // support block.
        LevelChunk chunk = level.getChunk(candidate.x(), candidate.z());
        Map<Structure, LongSet> structuresAt = level.structureManager().getAllStructuresAt(accepted);
        // Structures are checked first, so a structure at the position takes precedence over
        // freezing and over the support-block label.
        if (!structuresAt.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (Structure structure : structuresAt.keySet()) {
                names.add(String.valueOf(
                    level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(structure)));
            }
            return "guarded(structure:" + String.join("|", names) + ")";
        }
        // QuartPos.fromBlock converts block coordinates to the 4-block biome cell grid that
        // getNoiseBiome indexes.
        Holder<Biome> biome = chunk.getNoiseBiome(QuartPos.fromBlock(accepted.getX()),
            QuartPos.fromBlock(accepted.getY()), QuartPos.fromBlock(accepted.getZ()));
        if (biome.value().shouldFreeze(level, accepted)) {
            return "guarded(freeze)";
        }
        // The block directly below the accepted position is named as the support; the
        // ",gate0-skip" suffix is added when Gate 0 had judged the chunk skippable.
        BlockState support = chunk.getBlockState(accepted.below());
        return String.format(Locale.ROOT, "guarded(feature:%s%s)",
            BuiltInRegistries.BLOCK.getKey(support.getBlock()),
            gate0Skip ? ",gate0-skip" : "");
    }
}
