/*
 * Checks PregenPlan's cube-Y coverage derived from layer keys given out of order, and its square
 * (band) and ball plans with their column and cube totals and per-column cube lists. It also
 * checks the ring order of the column cursor, clipping by X and Z bounds, and resuming the walk at
 * a saved column.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.*;

import dev.mc3.api.cube.CubePos;
import dev.mc3.server.PregenPlan.CubeYInterval;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;

class PregenPlanTest {
    // Sections -4..19, 20..23 (adjacent: merged in coverage, still two layers) and 32..47.
    private static final List<LayerGenerationManager.LayerKey> LAYERS = List.of(
            new LayerGenerationManager.LayerKey(512, 767),
            new LayerGenerationManager.LayerKey(-64, 319),
            new LayerGenerationManager.LayerKey(320, 383));
    /**
     * Bounds wide enough that they clip nothing.
     */
    private static final int FAR = 1000;

    /**
     * Drains a cursor into the list of packed columns in visit order.
     */
    private static List<Long> walk(PregenPlan.ColumnCursor cursor) {
        List<Long> columns = new ArrayList<>();
        while (cursor.hasNext()) {
            columns.add(cursor.next());
        }
        return columns;
    }

    @Test
    void bandCoversTheClampedSquareAndTheLayersInRange() {
        // Sections -4..23 merge into one interval; -10 is raised to the first covered section, and
        // 32..47 is cut at 40.
        assertEquals(List.of(new CubeYInterval(-4, 23), new CubeYInterval(32, 40)),
                PregenPlan.cubeCoverage(LAYERS, -10, 40));
        // Radius 2 around (0, 0) spans x and z -2..2, and minX -1 clips x to -1..2, leaving 4 * 5
        // columns. All three layers meet -10..40, so there are 3 bands.
        PregenPlan band = PregenPlan.create(0, 0, 2, -10, 40, LAYERS, -1, FAR, -FAR, FAR);
        assertEquals(3, band.bandsPerColumn());
        // Only the 320..383 layer (sections 20..23) meets 20..30.
        assertEquals(1, PregenPlan.bandsIntersecting(LAYERS, 20, 30));
        assertEquals(4 * 5, band.totalColumns());
        // Each column holds 28 cubes in -4..23 and 9 in 32..40, which makes 37, and there are 20
        // columns.
        assertEquals(20L * (28 + 9), band.totalCubes());
        // Column (5, -7) lies outside the square, yet it still gets the full 37-cube list.
        List<CubePos> column = band.cubesOf(5, -7);
        assertEquals(37, column.size());
        assertEquals(CubePos.of(5, -4, -7), column.getFirst());
        assertEquals(CubePos.of(5, 40, -7), column.getLast());
        assertFalse(column.stream().anyMatch(cube -> cube.y() > 23 && cube.y() < 32));

        // The plan rejects radius 513, minY above maxY, a Y range 24..31 that lies wholly in the
        // layer gap, and a square -1..1 that minX 2 clips away entirely.
        assertThrows(IllegalArgumentException.class, () -> PregenPlan.create(0, 0, 513, 0, 1, LAYERS, -FAR, FAR, -FAR, FAR));
        assertThrows(IllegalArgumentException.class, () -> PregenPlan.create(0, 0, 1, 2, 1, LAYERS, -FAR, FAR, -FAR, FAR));
        assertThrows(IllegalArgumentException.class, () -> PregenPlan.create(0, 0, 1, 24, 31, LAYERS, -FAR, FAR, -FAR, FAR));
        assertThrows(IllegalArgumentException.class, () -> PregenPlan.create(0, 0, 1, 0, 1, LAYERS, 2, FAR, -FAR, FAR));
    }

    @Test
    void ballYieldsExactlyTheCoveredCubesTheSphereReaches() {
        // The sphere spans x -65..25 and z -40..50, so chunks -5..1 and -3..3, and minX -4 clips
        // x. Y above 383 has no layer.
        int cx = -20, cy = 370, cz = 5, r = 45;
        PregenPlan ball = PregenPlan.createBall(cx, cy, cz, r, LAYERS, -4, FAR, -FAR, FAR);
        Set<CubePos> expected = new HashSet<>();
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                // Brute force: any block of the cube within r of the centre.
                for (int bx = x * 16; bx < x * 16 + 16; bx++) {
                    for (int bz = z * 16; bz < z * 16 + 16; bz++) {
                        for (int by = cy - r; by <= cy + r; by++) {
                            long d = (long) (bx - cx) * (bx - cx) + (long) (by - cy) * (by - cy) + (long) (bz - cz) * (bz - cz);
                            if (d <= (long) r * r && by >= -64 && by <= 383) {
                                expected.add(CubePos.of(x, Math.floorDiv(by, 16), z));
                            }
                        }
                    }
                }
            }
        }
        List<CubePos> yielded = new ArrayList<>();
        for (long column : walk(ball.cursor())) {
            yielded.addAll(ball.cubesOf(ChunkPos.getX(column), ChunkPos.getZ(column)));
        }
        assertEquals(expected, new HashSet<>(yielded));
        assertEquals(yielded.size(), ball.totalCubes());
        // 6 columns in x (-4..1) times 7 in z (-3..3).
        assertEquals(6L * 7, ball.totalColumns());

        // A sphere around the layer gap: the slice splits in two, and the column counts layers, not intervals.
        PregenPlan gap = PregenPlan.createBall(8, 440, 8, 200, LAYERS, -FAR, FAR, -FAR, FAR);
        assertEquals(List.of(new CubeYInterval(15, 23), new CubeYInterval(32, 40)), gap.ballColumnIntervals(0, 0));
        // 15..19 and 20..23 fall in two layers, so one interval counts as two bands.
        assertEquals(3, gap.bandsForColumn(0, 0));
        // The nearest block of column 11 is 168 off in x, leaving a half-height of about 108 and Y
        // 332..548, which is sections 20..34.
        assertEquals(List.of(new CubeYInterval(20, 23), new CubeYInterval(32, 34)), gap.ballColumnIntervals(11, 0));
        assertEquals(2, gap.bandsForColumn(11, 0));
        // The nearest block of column (12, 12) is 184 off in both x and z, so 184² * 2 exceeds
        // 200² and nothing is covered.
        assertEquals(List.of(), gap.ballColumnIntervals(12, 12));
        assertEquals(0, gap.bandsForColumn(12, 12));
        assertThrows(IllegalArgumentException.class, () -> PregenPlan.createBall(0, 0, 0, 8193, LAYERS, -FAR, FAR, -FAR, FAR));
    }

    @Test
    void cursorWalksRingsClockwiseFromTheTopLeftAndSkipsClippedColumns() {
        // Radius 2 around (5, -3) visits the centre, then ring 1 from (4, -4) along the top, down
        // the right side, back along the bottom and up the left side. Ring 2 starts at (3, -5).
        PregenPlan open = PregenPlan.create(5, -3, 2, 0, 0, LAYERS, -FAR, FAR, -FAR, FAR);
        List<Long> order = walk(open.cursor());
        assertEquals(List.of(ChunkPos.pack(5, -3), ChunkPos.pack(4, -4), ChunkPos.pack(5, -4), ChunkPos.pack(6, -4),
                ChunkPos.pack(6, -3), ChunkPos.pack(6, -2), ChunkPos.pack(5, -2), ChunkPos.pack(4, -2),
                ChunkPos.pack(4, -3), ChunkPos.pack(3, -5)), order.subList(0, 10));
        assertEquals(25, new HashSet<>(order).size());

        // Clipping to x >= 4 and z <= -2 keeps the unclipped order and skips the columns outside.
        PregenPlan clipped = PregenPlan.create(5, -3, 2, 0, 0, LAYERS, 4, FAR, -FAR, -2);
        List<Long> inside = order.stream()
                .filter(packed -> ChunkPos.getX(packed) >= 4 && ChunkPos.getZ(packed) <= -2).toList();
        assertEquals(inside, walk(clipped.cursor()));
        assertEquals(clipped.totalColumns(), inside.size());
    }

    @Test
    void resumeContinuesTheWalkAtTheSavedColumn() {
        // A radius of 3 around z 3 reaches z 6, but maxZ 5 clips it.
        PregenPlan plan = PregenPlan.create(-7, 3, 3, 0, 0, LAYERS, -9, FAR, -FAR, 5);
        List<Long> order = walk(plan.cursor());
        for (int i = 0; i < order.size(); i++) {
            assertEquals(order.subList(i, order.size()), walk(plan.cursorResumingAt(order.get(i))), "resume at " + i);
        }
        // z 7 is outside the plan, so a cursor resumed there yields nothing.
        assertFalse(plan.cursorResumingAt(ChunkPos.pack(-7, 7)).hasNext());
    }
}
