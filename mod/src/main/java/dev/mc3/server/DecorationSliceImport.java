package dev.mc3.server;

/** Outcome of importing a decorated slice into a resident cube. */
public enum DecorationSliceImport {
    /**
     * The slice was merged into the cube.
     */
    ACCEPTED,
    /** The cube is no longer generated-only, or the rows were already decorated. */
    REJECTED;

    public boolean accepted() {
        return this == ACCEPTED;
    }
}
