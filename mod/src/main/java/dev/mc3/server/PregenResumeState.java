/*
 * Keeps a pregeneration job's request and progress on disk as one compressed NBT compound in the
 * dimension's mc3 directory. toNbt and fromNbt map the record to and from the tag, save writes it
 * through a temporary file, load reads it back and delete removes it. load and fromNbt return null
 * rather than throwing when no usable state exists, so callers treat a missing file and a tag that
 * fails the format checks alike.
 */
package dev.mc3.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * The durable part of a pregeneration job: the request echo a resume check compares a new command against,
 * the column the job resumes at, and its progress counters.
 */
record PregenResumeState(PregenPlan.Shape shape,
                         int centerChunkX, int centerChunkZ, int radiusChunks,
                         int centreBlockX, int centreBlockY, int centreBlockZ, int radiusBlocks,
                         int minCubeY, int maxCubeY,
                         int resumeChunkX, int resumeChunkZ,
                         long doneColumns, long failedColumns, long cubesGenerated, long bandsCompleted) {

    /** Bump on any incompatible change; {@link #fromNbt} rejects any other version. */
    static final int FORMAT_VERSION = 2;
    static final String FILE_NAME = "pregen.dat";

    /** The resume file inside the dimension's {@code mc3} directory. */
    static Path stateFile(Path dimensionRoot) {
        return dimensionRoot.resolve("mc3").resolve(FILE_NAME);
    }

    /** The next column to generate, as a packed chunk position. */
    long resumeColumnPacked() {
        // Packed with ChunkPos.pack, the same encoding PregenPlan.cursorResumingAt unpacks with
        // ChunkPos.getX and getZ.
        return ChunkPos.pack(resumeChunkX, resumeChunkZ);
    }

    CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        // The version goes first and fromNbt checks it before reading any other field.
        tag.putInt("v", FORMAT_VERSION);
        // Stored by enum constant name and read back with valueOf, so renaming a Shape constant
        // makes existing files unreadable.
        tag.putString("shape", shape.name());
        tag.putInt("centerX", centerChunkX);
        tag.putInt("centerZ", centerChunkZ);
        tag.putInt("radius", radiusChunks);
        // The block-centre fields are written for both shapes, and fromNbt requires them for both.
        tag.putInt("centreBlockX", centreBlockX);
        tag.putInt("centreBlockY", centreBlockY);
        tag.putInt("centreBlockZ", centreBlockZ);
        tag.putInt("radiusBlocks", radiusBlocks);
        tag.putInt("minCubeY", minCubeY);
        tag.putInt("maxCubeY", maxCubeY);
        tag.putInt("resumeX", resumeChunkX);
        tag.putInt("resumeZ", resumeChunkZ);
        tag.putLong("done", doneColumns);
        tag.putLong("failed", failedColumns);
        tag.putLong("cubes", cubesGenerated);
        tag.putLong("bands", bandsCompleted);
        return tag;
    }

    /**
     * @return the state, or {@code null} when the tag has another format version, lacks a field, or names an
     *         unknown shape
     */
    static @Nullable PregenResumeState fromNbt(CompoundTag tag) {
        // A missing version reads as -1, which never equals FORMAT_VERSION (2), so a tag without
        // one is rejected like a tag with a different version.
        if (tag.getInt("v").orElse(-1) != FORMAT_VERSION) {
            return null;
        }
        Optional<String> shape = tag.getString("shape");
        Optional<Integer> centerX = tag.getInt("centerX");
        Optional<Integer> centerZ = tag.getInt("centerZ");
        Optional<Integer> radius = tag.getInt("radius");
        Optional<Integer> ballCentreX = tag.getInt("centreBlockX");
        Optional<Integer> ballCentreY = tag.getInt("centreBlockY");
        Optional<Integer> ballCentreZ = tag.getInt("centreBlockZ");
        Optional<Integer> ballRadius = tag.getInt("radiusBlocks");
        Optional<Integer> minCubeY = tag.getInt("minCubeY");
        Optional<Integer> maxCubeY = tag.getInt("maxCubeY");
        Optional<Integer> resumeX = tag.getInt("resumeX");
        Optional<Integer> resumeZ = tag.getInt("resumeZ");
        Optional<Long> done = tag.getLong("done");
        Optional<Long> failed = tag.getLong("failed");
        Optional<Long> cubes = tag.getLong("cubes");
        Optional<Long> bands = tag.getLong("bands");
        // Missing shape or ball fields are rejected before the shape is parsed; the remaining
        // fields are checked after it, and either way the result is null.
        if (shape.isEmpty() || ballCentreX.isEmpty() || ballCentreY.isEmpty() || ballCentreZ.isEmpty()
                || ballRadius.isEmpty()) {
            return null;
        }
        PregenPlan.Shape parsedShape;
        try {
            // valueOf throws IllegalArgumentException for a name that is not a Shape constant,
            // which is turned into a null result.
            parsedShape = PregenPlan.Shape.valueOf(shape.get());
        } catch (IllegalArgumentException unknownShape) {
            return null;
        }
        if (centerX.isEmpty() || centerZ.isEmpty() || radius.isEmpty() || minCubeY.isEmpty() || maxCubeY.isEmpty()
                || resumeX.isEmpty() || resumeZ.isEmpty()
                || done.isEmpty() || failed.isEmpty() || cubes.isEmpty() || bands.isEmpty()) {
            return null;
        }
        return new PregenResumeState(parsedShape,
                centerX.get(), centerZ.get(), radius.get(),
                ballCentreX.get(), ballCentreY.get(), ballCentreZ.get(), ballRadius.get(),
                minCubeY.get(), maxCubeY.get(), resumeX.get(), resumeZ.get(),
                done.get(), failed.get(), cubes.get(), bands.get());
    }

    static void save(Path stateFile, PregenResumeState state) throws IOException {
        Path directory = stateFile.getParent();
        Files.createDirectories(directory);
        // The temp file sits in the target's own directory, named with a leading dot and the
        // target file name as prefix, and the target is only replaced after the whole write
        // succeeded, so a failed write leaves the previous file untouched.
        Path temp = Files.createTempFile(directory, "." + stateFile.getFileName(), ".tmp");
        boolean committed = false;
        try {
            NbtIo.writeCompressed(state.toNbt(), temp);
            Files.move(temp, stateFile, StandardCopyOption.REPLACE_EXISTING);
            committed = true;
        } finally {
            // On any failure the temp file is removed and the original exception still propagates
            // to the caller.
            if (!committed) {
                Files.deleteIfExists(temp);
            }
        }
    }

    static @Nullable PregenResumeState load(Path stateFile) throws IOException {
        // No file is treated as no saved job; read errors from an existing file are still thrown.
        if (!Files.exists(stateFile)) {
            return null;
        }
        return PregenResumeState.fromNbt(NbtIo.readCompressed(stateFile, NbtAccounter.unlimitedHeap()));
    }

    static void delete(Path stateFile) throws IOException {
        // Deleting an absent file is not an error, so this can run whether or not a state was ever
        // saved.
        Files.deleteIfExists(stateFile);
    }
}
