package dev.mc3.worldgen;

/** A layer view's buffered writes met a target that changed since they were made; retry from a fresh view. */
public class LayerMergeConflictException extends RuntimeException {
    /**
     * It is unchecked, so it can pass up through WorldGenLevel methods that declare no exceptions.
     */
    public LayerMergeConflictException(String message) {
        super(message);
    }
}
