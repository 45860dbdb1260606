package dev.mc3.server.storage;

import java.util.Objects;
import java.util.Optional;

/** Where a cube's data came from: the terrain plan (fingerprint) that generated it, and whether players changed it. */
public record CubeTerrainProvenance(Kind kind, Optional<String> fingerprint) {
    /**
     * Generated kinds must carry a fingerprint; PLAYER_MUTATED and UNKNOWN may have one or not.
     */
    public CubeTerrainProvenance {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(fingerprint, "fingerprint");
        if (kind.generatedOnly && fingerprint.isEmpty()) {
            throw new IllegalArgumentException("Generated provenance " + kind.serializedName() + " needs a fingerprint");
        }
    }

    public static CubeTerrainProvenance generatedTerrain(String fingerprint) {
        return new CubeTerrainProvenance(Kind.GENERATED_TERRAIN, Optional.of(fingerprint));
    }

    /** A cube in a configured gap: no layer intersects it. */
    public static CubeTerrainProvenance generatedGap(String fingerprint) {
        return new CubeTerrainProvenance(Kind.GENERATED_GAP, Optional.of(fingerprint));
    }

    /** The provenance after a player change; the source plan's fingerprint is kept. */
    public CubeTerrainProvenance playerMutated() {
        // An already mutated provenance is returned as is. The fingerprint is carried over
        // unchanged, even when empty.
        return kind == Kind.PLAYER_MUTATED ? this : new CubeTerrainProvenance(Kind.PLAYER_MUTATED, fingerprint);
    }

    public boolean isGeneratedOnly() {
        return kind.generatedOnly;
    }

    public enum Kind {
        /**
         * The flag is what isGeneratedOnly reports and what the constructor uses to require a
         * fingerprint.
         */
        GENERATED_TERRAIN("generated_terrain", true),
        GENERATED_GAP("generated_gap", true),
        PLAYER_MUTATED("player_mutated", false),
        /** Stored without a recognised provenance; never regenerated automatically. */
        UNKNOWN("unknown", false);

        private final String serializedName;
        private final boolean generatedOnly;

        Kind(String serializedName, boolean generatedOnly) {
            this.serializedName = serializedName;
            this.generatedOnly = generatedOnly;
        }

        public String serializedName() {
            return serializedName;
        }
    }
}
