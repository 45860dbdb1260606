package dev.mc3.server;

import dev.mc3.api.cube.CubePos;

import java.util.Objects;

/**
 * The cubes a demander tracks: a cylinder around {@code center} whose columns lie within
 * {@code horizontalRadius} chunks (Euclidean) and whose cubes lie within {@code verticalRadius}
 * cubes vertically, clipped to the legal cube range.
 */
public record CubeTrackingView(CubePos center, int horizontalRadius, int verticalRadius) {
    public CubeTrackingView {
        Objects.requireNonNull(center, "center");
        // A zero radius is allowed and gives a view of at most one column and one cube layer.
        if (horizontalRadius < 0 || verticalRadius < 0) {
            throw new IllegalArgumentException("Negative tracking radius: " + horizontalRadius + ", "
                    + verticalRadius);
        }
    }

    public static CubeTrackingView of(CubePos center, int horizontalRadius, int verticalRadius) {
        return new CubeTrackingView(center, horizontalRadius, verticalRadius);
    }

    public boolean contains(CubePos cube) {
        // The math is done in long so coordinates near the bounds and large radii cannot overflow.
        long dx = (long) cube.x() - center.x();
        long dz = (long) cube.z() - center.z();
        return CubePos.isInBounds(cube.x(), cube.y(), cube.z())
                && Math.abs((long) cube.y() - center.y()) <= verticalRadius
                && dx * dx + dz * dz <= (long) horizontalRadius * horizontalRadius;
    }

    /** The number of cubes {@link #contains} accepts for such a view. */
    public static long countContained(CubePos center, int horizontalRadius, int verticalRadius) {
        long radiusSquared = (long) horizontalRadius * horizontalRadius;
        long columns = 0;
        for (int dx = -horizontalRadius; dx <= horizontalRadius; dx++) {
            long x = (long) center.x() + dx;
            if (x < CubePos.MIN_COORDINATE || x > CubePos.MAX_COORDINATE) {
                continue;
            }
            // The floor of the root matches contains' test dz² ≤ r² − dx². For r = 2, reaches are
            // 2, 1, 0 per |dx|, giving 5 + 2·3 + 2·1 = 13 columns.
            long reach = (long) Math.sqrt(radiusSquared - (long) dx * dx);
            columns += span(center.z(), reach);
        }
        // Vertical clipping does not depend on the column, so every column holds the same number
        // of cubes.
        return columns * span(center.y(), verticalRadius);
    }

    private static long span(int centre, long radius) {
        long min = Math.max(CubePos.MIN_COORDINATE, centre - radius);
        long max = Math.min(CubePos.MAX_COORDINATE, centre + radius);
        // This is 0 when the range lies wholly outside the legal coordinates.
        return Math.max(0, max - min + 1);
    }
}
