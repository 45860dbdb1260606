package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import net.minecraft.world.level.ChunkPos;

/**
 * The fixed shape of a pregeneration job, computed once when the job starts. It owns everything that
 * can be derived from {@code ({centre}, {horizontal radius}, {vertical extent}, {layers})} and plays no part
 * in resume bookkeeping (see {@link PregenResumeState}).
 *
 * <p>Two shapes, one driver. A <b>band</b> ({@link Shape#BAND}) is the horizontal square of radius
 * {@link #radiusChunks()} crossed with the Y range given at construction. A <b>ball</b>
 * ({@link Shape#BALL}) is the sphere of block radius {@link #radiusBlocks()} around
 * {@link #centreBlockX()}/{@link #centreBlockY()}/{@link #centreBlockZ()}.
 * Both shapes walk chunk columns in deterministic ring order, clamp to the world border on the horizontal,
 * and yield only cubes meeting at least one configured layer.
 *
 * <p>The plan is immutable; each {@link #cursor()} call creates an independent walker over the same
 * deterministic order.
 */
final class PregenPlan {

    /** Hard cap on the requested radius in chunks. */
    static final int MAX_RADIUS_CHUNKS = 512;
    /** Hard cap on a spherical radius in blocks. */
    static final int MAX_RADIUS_BLOCKS = 8192;

    /** Whether the requested radius was measured in chunks (a band) or blocks (a sphere). */
    enum Shape { BALL, BAND }

    /** An inclusive run of cube Y sections, the unit {@link #cubesOf} yields column by column. */
    record CubeYInterval(int minY, int maxY) {}

    private final int centerChunkX;
    private final int centerChunkZ;
    private final int radiusChunks;
    private final int minChunkX;
    private final int maxChunkX;
    private final int minChunkZ;
    private final int maxChunkZ;
    /** The covered Y range as sorted disjoint intervals. */
    private final List<CubeYInterval> coverage;
    /** The level's configured layers. */
    private final List<LayerGenerationManager.LayerKey> layers;
    /** Number of configured layers the band's Y range touches; zero for a ball. */
    private final int bandsPerColumn;
    /** Number of columns in the border-clamped square. */
    private final long totalColumns;
    private final Shape shape;
    /** Only populated for {@link Shape#BALL}; a band has zeros and a radius of -1. */
    private final int centreBlockX;
    private final int centreBlockY;
    private final int centreBlockZ;
    private final int radiusBlocks;
    /** Exact cube total. Band: cubes per column times columns. Ball: the sum of per-column slice heights. */
    private final long totalCubes;

    private PregenPlan(int centerChunkX, int centerChunkZ, int radiusChunks, int minChunkX, int maxChunkX,
                       int minChunkZ, int maxChunkZ, List<CubeYInterval> coverage, int bandsPerColumn,
                       Shape shape, int centreBlockX, int centreBlockY, int centreBlockZ, int radiusBlocks,
                       List<LayerGenerationManager.LayerKey> layers) {
        this.layers = layers;
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.radiusChunks = radiusChunks;
        this.minChunkX = minChunkX;
        this.maxChunkX = maxChunkX;
        this.minChunkZ = minChunkZ;
        this.maxChunkZ = maxChunkZ;
        this.coverage = coverage;
        this.bandsPerColumn = bandsPerColumn;
        this.shape = shape;
        this.centreBlockX = centreBlockX;
        this.centreBlockY = centreBlockY;
        this.centreBlockZ = centreBlockZ;
        this.radiusBlocks = radiusBlocks;
        // Widened before multiplying. At radius 512 a side is at most 1025 columns, so a square
        // holds at most 1,050,625.
        this.totalColumns = (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);
        // This must stay last. countBallCubes reads shape, the centre, the radius, coverage and
        // the clamped bounds, and the band total reads totalColumns, so all of them must already
        // be assigned.
        this.totalCubes = shape == Shape.BALL ? countBallCubes() : totalColumns * cubesPerColumn();
    }

    /**
     * Plans a band: the square {@code radiusChunks} columns around the chunk {@code (centerChunkX, centerChunkZ)}, over
     * the Y range {@code [boundMinCubeY .. boundMaxCubeY]}. The band is horizontally clamped to the world border.
     *
     * @throws IllegalArgumentException if {@code boundMinCubeY} exceeds {@code boundMaxCubeY}, if the radius is out of range,
     *                                  if no configured layer touches the Y range, or if the square lies wholly
     *                                  off the world border
     */
    static PregenPlan create(int centerChunkX, int centerChunkZ, int radiusChunks, int boundMinCubeY, int boundMaxCubeY,
                             List<LayerGenerationManager.LayerKey> layers,
                             int boundMinChunkX, int boundMaxChunkX, int boundMinChunkZ, int boundMaxChunkZ) {
        // Radius 0 is allowed and plans the single centre column.
        if (radiusChunks < 0 || radiusChunks > MAX_RADIUS_CHUNKS) {
            throw new IllegalArgumentException(
                    "radius must be between 0 and " + MAX_RADIUS_CHUNKS + " chunks, got " + radiusChunks);
        }
        if (boundMinCubeY > boundMaxCubeY) {
            throw new IllegalArgumentException(
                    "minCubeY must not exceed maxCubeY, got " + boundMinCubeY + " > " + boundMaxCubeY);
        }
        List<CubeYInterval> coverage = cubeCoverage(layers, boundMinCubeY, boundMaxCubeY);
        if (coverage.isEmpty()) {
            throw new IllegalArgumentException(
                    "no configured layer intersects cube Y range " + boundMinCubeY + ".." + boundMaxCubeY);
        }
        // Border bounds are inclusive. Each side is clamped separately, so a square near the
        // border loses only its outer columns.
        int minX = Math.max(centerChunkX - radiusChunks, boundMinChunkX);
        int maxX = Math.min(centerChunkX + radiusChunks, boundMaxChunkX);
        int minZ = Math.max(centerChunkZ - radiusChunks, boundMinChunkZ);
        int maxZ = Math.min(centerChunkZ + radiusChunks, boundMaxChunkZ);
        // An empty range on either axis means no column survives clamping.
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("the requested area lies entirely outside the world border");
        }
        // bandsPerColumn counts layers, not merged intervals. The zeros and radius -1 mark the
        // ball-only fields as unused.
        return new PregenPlan(centerChunkX, centerChunkZ, radiusChunks, minX, maxX, minZ, maxZ,
                coverage, bandsIntersecting(layers, boundMinCubeY, boundMaxCubeY), Shape.BAND, 0, 0, 0, -1, layers);
    }

    /**
     * Plans a sphere of block radius {@code radiusBlocks} around the block
     * {@code (centreBlockX, centreBlockY, centreBlockZ)}. Every configured layer contributes to the coverage.
     *
     * <p>The horizontal extent is fixed here, but not the per-column Y extent.
     *
     * @throws IllegalArgumentException if the radius is out of range, the level has no layers, or the box lies
     *                                  wholly off the world border
     */
    static PregenPlan createBall(int centreBlockX, int centreBlockY, int centreBlockZ, int radiusBlocks,
                                 List<LayerGenerationManager.LayerKey> layers,
                                 int boundMinChunkX, int boundMaxChunkX, int boundMinChunkZ, int boundMaxChunkZ) {
        if (radiusBlocks < 0 || radiusBlocks > MAX_RADIUS_BLOCKS) {
            throw new IllegalArgumentException(
                    "radius must be between 0 and " + MAX_RADIUS_BLOCKS + " blocks, got " + radiusBlocks);
        }
        // Uses the whole cube coordinate range, so every configured layer is kept. Per-column
        // limits come from the sphere in ballColumnIntervals.
        List<CubeYInterval> coverage = cubeCoverage(layers, CubePos.MIN_COORDINATE, CubePos.MAX_COORDINATE);
        if (coverage.isEmpty()) {
            throw new IllegalArgumentException("the level has no configured layers");
        }
        // Rounds up so the square holds the sphere wherever the centre sits within its chunk. 20
        // blocks gives 35 >> 4 = 2 chunks, and the 8192-block cap gives 512, matching
        // MAX_RADIUS_CHUNKS.
        int radiusChunks = (radiusBlocks + 15) >> 4;
        // The arithmetic shift floors, so block -1 falls in chunk -1, not chunk 0.
        int centerChunkX = centreBlockX >> 4;
        int centerChunkZ = centreBlockZ >> 4;
        int minX = Math.max(centerChunkX - radiusChunks, boundMinChunkX);
        int maxX = Math.min(centerChunkX + radiusChunks, boundMaxChunkX);
        int minZ = Math.max(centerChunkZ - radiusChunks, boundMinChunkZ);
        int maxZ = Math.min(centerChunkZ + radiusChunks, boundMaxChunkZ);
        if (minX > maxX || minZ > maxZ) {
            throw new IllegalArgumentException("the requested area lies entirely outside the world border");
        }
        return new PregenPlan(centerChunkX, centerChunkZ, radiusChunks, minX, maxX, minZ, maxZ,
                coverage, 0, Shape.BALL, centreBlockX, centreBlockY, centreBlockZ, radiusBlocks, layers);
    }

    /**
     * The inclusive cube-Y intervals of one ball column that fall inside the sphere, in the order
     * {@link #cubesOf} yields them. Using the column's block closest to the centre horizontally, the sphere
     * reaches {@code chordHalf = floor(sqrt(radius^2 - dx^2 - dz^2))} blocks above and below the centre's Y;
     * the resulting cube range is then intersected with the coverage.
     *
     * <p>Empty for a column wholly outside the sphere.
     */
    List<CubeYInterval> ballColumnIntervals(int chunkX, int chunkZ) {
        if (shape != Shape.BALL) {
            throw new IllegalStateException("ballColumnIntervals is ball-only");
        }
        // Widened to long before shifting so very large chunk coordinates cannot overflow int.
        long minX = (long) chunkX << 4;
        long minZ = (long) chunkZ << 4;
        // Measuring to the column's nearest block means a column counts if any of its blocks is
        // within the radius, and it gets that column's tallest slice.
        long dx = closestOffset(centreBlockX, minX, minX + 15);
        long dz = closestOffset(centreBlockZ, minZ, minZ + 15);
        long radiusSquared = (long) radiusBlocks * radiusBlocks;
        if (dx * dx + dz * dz > radiusSquared) {
            return List.of();
        }
        // Example: radius 20, dx 12 and dz 0 give floor(sqrt(400 - 144)) = 16. With centre Y 5 the
        // slice spans blocks -11..21, which is cubes -1..1.
        int chordHalf = (int) Math.floor(Math.sqrt(radiusSquared - dx * dx - dz * dz));
        // floorDiv rather than / so a negative block Y rounds down to its cube. The result is
        // clamped to the cube coordinate range.
        int slabMinY = Math.max(CubePos.MIN_COORDINATE, Math.floorDiv(centreBlockY - chordHalf, 16));
        int slabMaxY = Math.min(CubePos.MAX_COORDINATE, Math.floorDiv(centreBlockY + chordHalf, 16));
        List<CubeYInterval> intervals = new ArrayList<>();
        // Coverage is sorted and disjoint, so the clipped intervals stay sorted and disjoint.
        for (CubeYInterval interval : coverage) {
            int min = Math.max(slabMinY, interval.minY());
            int max = Math.min(slabMaxY, interval.maxY());
            if (min <= max) {
                intervals.add(new CubeYInterval(min, max));
            }
        }
        return List.copyOf(intervals);
    }

    /** The distance from a point to a closed one-dimensional range, zero inside it. */
    private static long closestOffset(long point, long rangeMin, long rangeMax) {
        if (point < rangeMin) {
            return rangeMin - point;
        }
        return point > rangeMax ? point - rangeMax : 0L;
    }

    /** The sum of every ball column's slice heights. */
    private long countBallCubes() {
        long total = 0;
        // Runs once at construction over every column of the clamped square, up to 1025 × 1025
        // columns, calling ballColumnIntervals for each.
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                for (CubeYInterval interval : ballColumnIntervals(chunkX, chunkZ)) {
                    total += interval.maxY() - interval.minY() + 1L;
                }
            }
        }
        return total;
    }

    /**
     * The union of the given layers' ranges, clamped to the bounds, as sorted disjoint intervals.
     * Adjacent ranges are merged.
     */
    static List<CubeYInterval> cubeCoverage(List<LayerGenerationManager.LayerKey> layers,
                                            int boundMinCubeY, int boundMaxCubeY) {
        List<CubeYInterval> intersecting = new ArrayList<>();
        for (LayerGenerationManager.LayerKey layer : layers) {
            int min = Math.max(boundMinCubeY, layer.minSectionY());
            int max = Math.min(boundMaxCubeY, layer.maxSectionY());
            if (min <= max) {
                intersecting.add(new CubeYInterval(min, max));
            }
        }
        // Sorting by minY lets the single pass below merge only against the last kept interval.
        intersecting.sort(Comparator.comparingInt(CubeYInterval::minY));

        List<CubeYInterval> merged = new ArrayList<>();
        for (CubeYInterval interval : intersecting) {
            // The + 1 merges touching ranges as well as overlapping ones, so 0..3 and 4..7 become
            // 0..7. Taking the larger maxY keeps an outer range whole when the next one lies
            // inside it.
            if (merged.isEmpty() || interval.minY() > merged.getLast().maxY() + 1) {
                merged.add(interval);
            } else {
                CubeYInterval last = merged.removeLast();
                merged.add(new CubeYInterval(last.minY(), Math.max(last.maxY(), interval.maxY())));
            }
        }
        return List.copyOf(merged);
    }

    /** How many of {@code layers} the Y range touches. */
    static int bandsIntersecting(List<LayerGenerationManager.LayerKey> layers, int boundMinCubeY, int boundMaxCubeY) {
        int count = 0;
        for (LayerGenerationManager.LayerKey layer : layers) {
            // This is the same intersection test as cubeCoverage but without merging, so
            // overlapping layers each count once.
            if (Math.max(boundMinCubeY, layer.minSectionY()) <= Math.min(boundMaxCubeY, layer.maxSectionY())) {
                count++;
            }
        }
        return count;
    }

    /**
     * A fresh walker over every column of the plan, in deterministic ring order: the centre first, then
     * each square ring {@code 1..radius} walked clockwise from its top-left corner, skipping columns the
     * world border clipped. Independent cursors advance independently.
     */
    ColumnCursor cursor() {
        return new ColumnCursor(centerChunkX, centerChunkZ, radiusChunks,
                minChunkX, maxChunkX, minChunkZ, maxChunkZ);
    }

    /**
     * A walker that starts at {@code resumeColumn} and continues in the deterministic ring order from there.
     * The position is derived from the ring order itself, because ring-major order is not the order of
     * packed column keys.
     */
    ColumnCursor cursorResumingAt(long resumeColumn) {
        int chunkX = ChunkPos.getX(resumeColumn);
        int chunkZ = ChunkPos.getZ(resumeColumn);
        int ring = Math.max(Math.abs(chunkX - centerChunkX), Math.abs(chunkZ - centerChunkZ));
        long index;
        // Each corner belongs to the edge that starts at it, matching perimeterX and perimeterZ:
        // top-left is index 0, top-right 2r, bottom-right 4r, bottom-left 6r. Example: centre
        // (0,0) and column (1,0) sit on ring 1's right edge at index 2 + 0 + 1 = 3.
        if (ring == 0) {
            index = 0;
        } else if (chunkZ == centerChunkZ - ring && chunkX < centerChunkX + ring) {
            // Top edge, left to right.
            index = (chunkX - centerChunkX) + ring;
        } else if (chunkX == centerChunkX + ring && chunkZ < centerChunkZ + ring) {
            // Right edge, top to bottom.
            index = 2L * ring + (chunkZ - centerChunkZ) + ring;
        } else if (chunkZ == centerChunkZ + ring && chunkX > centerChunkX - ring) {
            // Bottom edge, right to left.
            index = 4L * ring + (centerChunkX + ring - chunkX);
        } else {
            // Left edge, bottom to top.
            index = 6L * ring + (centerChunkZ + ring - chunkZ);
        }
        // advance inspects the current index before incrementing, so the resume column itself
        // comes first when it lies inside the border. A column beyond the radius gives an empty
        // cursor.
        return new ColumnCursor(centerChunkX, centerChunkZ, radiusChunks, minChunkX, maxChunkX, minChunkZ, maxChunkZ, ring, index);
    }

    /**
     * The cube sections of the column at {@code chunkX/chunkZ}: the configured coverage for a band, or only the
     * sections the sphere reaches for a ball.
     */
    List<CubePos> cubesOf(int chunkX, int chunkZ) {
        if (shape == Shape.BALL) {
            List<CubePos> cubes = new ArrayList<>();
            for (CubeYInterval interval : ballColumnIntervals(chunkX, chunkZ)) {
                for (int y = interval.minY(); y <= interval.maxY(); y++) {
                    cubes.add(CubePos.of(chunkX, y, chunkZ));
                }
            }
            return cubes;
        }
        // Presized because every band column yields exactly cubesPerColumn cubes.
        List<CubePos> cubes = new ArrayList<>(cubesPerColumn());
        for (CubeYInterval interval : coverage) {
            for (int y = interval.minY(); y <= interval.maxY(); y++) {
                cubes.add(CubePos.of(chunkX, y, chunkZ));
            }
        }
        return cubes;
    }

    /**
     * A {@link CubeTrackingView} centred on one column that spans its whole Y extent: horizontal radius zero,
     * vertical radius reaching both ends.
     */
    CubeTrackingView columnView(int chunkX, int chunkZ) {
        List<CubeYInterval> intervals = shape == Shape.BALL ? ballColumnIntervals(chunkX, chunkZ) : coverage;
        // Requires at least one interval. A ball column wholly outside the sphere gives an empty
        // list, and getFirst then throws NoSuchElementException.
        int minY = intervals.getFirst().minY();
        int maxY = intervals.getLast().maxY();
        // Example: Y -4..5 gives mid 0, because integer division truncates toward zero, and radius
        // max(4, 5) = 5, so the view spans -5..5. Taking the larger half covers both ends of an
        // uneven span, and gaps between intervals fall inside the view.
        int midY = (minY + maxY) / 2;
        int verticalRadius = Math.max(midY - minY, maxY - midY);
        return CubeTrackingView.of(CubePos.of(chunkX, midY, chunkZ), 0, verticalRadius);
    }

    /**
     * The number of configured layers a column touches: one column task's progress span. A band's columns
     * all touch the same layers, so band jobs report the constant {@link #bandsPerColumn()}. A sphere
     * column's vertical slice thins out at its poles, so its span is the count of layers that meet the
     * column's slice.
     */
    int bandsForColumn(int chunkX, int chunkZ) {
        if (shape != Shape.BALL) {
            return bandsPerColumn;
        }
        List<CubeYInterval> intervals = ballColumnIntervals(chunkX, chunkZ);
        // A column outside the sphere has no cubes and spans no layers.
        if (intervals.isEmpty()) {
            return 0;
        }
        int count = 0;
        // The break counts a layer once even when it meets several of the column's intervals.
        for (LayerGenerationManager.LayerKey layer : bandsLayers()) {
            for (CubeYInterval interval : intervals) {
                if (Math.max(interval.minY(), layer.minSectionY()) <= Math.min(interval.maxY(), layer.maxSectionY())) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    int centerChunkX() {
        return centerChunkX;
    }

    int centerChunkZ() {
        return centerChunkZ;
    }

    int radiusChunks() {
        return radiusChunks;
    }

    /** Cubes per band column: the total height of the covered Y intervals. */
    int cubesPerColumn() {
        // For a ball this is the height of the whole layer coverage, not of any one column.
        int count = 0;
        for (CubeYInterval interval : coverage) {
            count += interval.maxY() - interval.minY() + 1;
        }
        return count;
    }

    /** The number of layers every band column touches; zero for a ball. */
    int bandsPerColumn() {
        return bandsPerColumn;
    }

    /** Total columns in the clamped square. */
    long totalColumns() {
        return totalColumns;
    }

    Shape shape() {
        return shape;
    }

    /** The exact number of cube sections the plan yields. */
    long totalCubes() {
        return totalCubes;
    }

    int centreBlockX() {
        return centreBlockX;
    }

    int centreBlockY() {
        return centreBlockY;
    }

    int centreBlockZ() {
        return centreBlockZ;
    }

    int radiusBlocks() {
        return radiusBlocks;
    }

    /** The configured layers counted by {@link #bandsForColumn(int, int)}. */
    private List<LayerGenerationManager.LayerKey> bandsLayers() {
        return layers;
    }

    /**
     * The lowest inclusive cube-Y section covered by the plan's clamped Y range. Together with
     * {@link #coverageMaxCubeY()}, this defines the one vertical envelope for every generated cube.
     */
    int coverageMinCubeY() {
        // Non-empty by construction, because both factories reject an empty coverage.
        return coverage.getFirst().minY();
    }

    /**
     * The highest inclusive cube-Y section covered by the plan's clamped Y range. Together with
     * {@link #coverageMinCubeY()}, this defines the one vertical envelope for every generated cube.
     */
    int coverageMaxCubeY() {
        return coverage.getLast().maxY();
    }

    /**
     * A resumable walk over a plan's columns. It enumerates the square ring by ring and silently drops
     * columns the world border clipped.
     *
     * <p>The cursor keeps only the ring position of the next column.
     */
    static final class ColumnCursor {
        private final int centerX;
        private final int centerZ;
        private final int radius;
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;

        private int ring;
        private long index;
        /**
         * The next column is computed ahead of time, and ring and index already point past it.
         */
        private boolean hasNext;
        private long nextPacked;

        ColumnCursor(int centerX, int centerZ, int radius, int minX, int maxX, int minZ, int maxZ) {
            this(centerX, centerZ, radius, minX, maxX, minZ, maxZ, 0, 0);
        }

        /**
         * Any ring and index pair is accepted. An index at or past the ring's perimeter moves on
         * to the next ring.
         */
        ColumnCursor(int centerX, int centerZ, int radius, int minX, int maxX, int minZ, int maxZ, int ring, long index) {
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.radius = radius;
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.ring = ring;
            this.index = index;
            advance();
        }

        boolean hasNext() {
            return hasNext;
        }

        /** The next column's packed chunk position without consuming it. */
        long peek() {
            if (!hasNext) {
                throw new NoSuchElementException("pregeneration column cursor is exhausted");
            }
            return nextPacked;
        }

        long next() {
            if (!hasNext) {
                throw new NoSuchElementException("pregeneration column cursor is exhausted");
            }
            long result = nextPacked;
            advance();
            return result;
        }

        private void advance() {
            while (ring <= radius) {
                // Ring r is a square of side 2r + 1, whose border holds 4(2r + 1) - 4 = 8r
                // columns: 8 for ring 1, 16 for ring 2.
                long perimeter = ring == 0 ? 1L : 8L * ring;
                while (index < perimeter) {
                    int x = perimeterX(ring, index);
                    int z = perimeterZ(ring, index);
                    // Incremented before returning so the next call resumes at the following
                    // position.
                    index++;
                    // Border-clipped positions are skipped here, so a heavily clipped ring may be
                    // scanned through without yielding anything.
                    if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                        nextPacked = ChunkPos.pack(x, z);
                        hasNext = true;
                        return;
                    }
                }
                ring++;
                index = 0;
            }
            hasNext = false;
        }

        /** The ring of Chebyshev radius {@code ring} is walked from its top-left corner clockwise. */
        private int perimeterX(int ring, long index) {
            if (ring == 0) {
                return centerX;
            }
            // Each side spans 2r indices starting at its corner, so every narrowed offset below
            // stays under 2r.
            long side = 2L * ring;
            if (index < side) {
                return centerX - ring + (int) index;
            }
            if (index < 2 * side) {
                return centerX + ring;
            }
            if (index < 3 * side) {
                return centerX + ring - (int) (index - 2 * side);
            }
            return centerX - ring;
        }

        private int perimeterZ(int ring, long index) {
            if (ring == 0) {
                return centerZ;
            }
            long side = 2L * ring;
            if (index < side) {
                return centerZ - ring;
            }
            if (index < 2L * side) {
                return centerZ - ring + (int) (index - side);
            }
            if (index < 3L * side) {
                return centerZ + ring;
            }
            // The left edge runs bottom to top, so Z falls from centerZ + ring as the index grows.
            return centerZ + ring - (int) (index - 3 * side);
        }
    }
}
