package dev.mc3.server;

/**
 * A stored, player-mutated cube belongs to a terrain plan the current plan does not accept; the
 * repository refuses it rather than regenerating over player data.
 */
public final class CubeDataCompatibilityException extends RuntimeException {
    /**
     * Unchecked, so it passes through repository calls without a throws clause.
     */
    public CubeDataCompatibilityException(String message) {
        super(message);
    }
}
