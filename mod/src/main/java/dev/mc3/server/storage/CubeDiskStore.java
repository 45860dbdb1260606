/*
 * Persists cubes as one compressed NBT file per position under mc3/cubes inside a level directory,
 * with files sharded into three directory levels keyed by the last two hex digits of each
 * coordinate. A save writes a temporary file beside the target, forces it, renames it over the
 * target atomically and then fsyncs parent directories. It remembers which directories are already
 * durable, so later saves force only the parent. Loads, saves and deletes on one position are
 * serialized through reference-counted locks. A read-write lock lets saves and batch flushes run
 * together but excludes deletes, which prune emptied shard directories. Between beginBatch and the
 * outermost endBatch, directory fsyncs are collected and issued once.
 */
package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Stores complete cubes as durable, atomically replaced compressed NBT files.
 */
public final class CubeDiskStore {

    /**
     * Both caps are 64 << 19 = 33,554,432 bytes (32 MiB): this one bounds the decompressed NBT
     * read, the next one bounds the file's size on disk.
     */
    private static final long MAX_UNCOMPRESSED_NBT_BYTES = 64L << 19;
    private static final long MAX_COMPRESSED_NBT_BYTES = 64L << 19;
    /**
     * Shard levels below cubeRoot (x, z, y); pruning climbs at most this many directories.
     */
    private static final int SHARD_DEPTH = 3;

    private final Path levelRoot;
    private final Path cubeRoot;
    private final StoredCubeNbtCodec codec;
    private final SaveDurability saveDurability;
    /**
     * Entries carry a user count and stay in the map only while some thread holds or waits for
     * that position.
     */
    private final ConcurrentMap<CubePos, PositionLock> positionLocks = new ConcurrentHashMap<>();
    /**
     * Saves and batch flushes take the read side and delete takes the write side, so a shard
     * directory cannot be pruned while a save is creating, writing into or forcing it.
     */
    private final ReentrantReadWriteLock directoryTreeLock = new ReentrantReadWriteLock();
    /**
     * Absolute directories already fsynced up to the level root or up to another durable entry;
     * membership lets save force only the parent.
     */
    private final Set<Path> durableDirectories = ConcurrentHashMap.newKeySet();
    /**
     * Parent directories recorded by saves inside a batch, forced when the outermost batch ends.
     */
    private final Set<Path> pendingDirectoryForces = ConcurrentHashMap.newKeySet();
    private final AtomicInteger durabilityBatchDepth = new AtomicInteger();

    public CubeDiskStore(Path levelRoot) {
        this(levelRoot, new StoredCubeNbtCodec(), SaveDurability.system());
    }

    CubeDiskStore(Path levelRoot, StoredCubeNbtCodec codec) {
        this(levelRoot, codec, SaveDurability.system());
    }

    CubeDiskStore(Path levelRoot, StoredCubeNbtCodec codec, SaveDurability saveDurability) {
        // Made absolute and normalized so the startsWith checks here, in pathFor and in
        // forceDirectoryChain compare paths in the same form.
        Path root = Objects.requireNonNull(levelRoot, "levelRoot").toAbsolutePath().normalize();
        this.levelRoot = root;
        this.cubeRoot = root.resolve("mc3").resolve("cubes").normalize();
        this.codec = Objects.requireNonNull(codec, "codec");
        this.saveDurability = Objects.requireNonNull(saveDurability, "saveDurability");
        if (!this.cubeRoot.startsWith(root)) {
            throw new IllegalArgumentException("Cube storage root escapes the level directory");
        }
    }

    public Optional<StoredCube> load(CubePos position) throws IOException {
        CubePos requiredPosition = Objects.requireNonNull(position, "position");
        PositionLock positionLock = acquire(requiredPosition);
        try {
            Path target = pathFor(requiredPosition);
            if (!Files.exists(target)) {
                return Optional.empty();
            }
            if (!Files.isRegularFile(target)) {
                throw new IOException("Cube path is not a regular file: " + target);
            }

            // Size is checked before any decompression, and the accounter separately aborts a
            // small file that inflates past the uncompressed cap.
            long compressedSize = Files.size(target);
            if (compressedSize > MAX_COMPRESSED_NBT_BYTES) {
                throw new IOException("Compressed cube file exceeds " + MAX_COMPRESSED_NBT_BYTES + " bytes: " + target);
            }

            CompoundTag tag = NbtIo.readCompressed(target, NbtAccounter.create(MAX_UNCOMPRESSED_NBT_BYTES));
            StoredCube cube = codec.decode(tag);
            // Rejects a valid file stored under another position's name instead of returning the
            // wrong cube.
            if (!cube.position().equals(requiredPosition)) {
                throw new IOException(
                        "Cube coordinate mismatch: requested " + requiredPosition + " but file contains " + cube.position()
                );
            }
            return Optional.of(cube);
        } finally {
            release(requiredPosition, positionLock);
        }
    }

    public void save(StoredCube cube) throws IOException {
        Objects.requireNonNull(cube, "cube");
        CubePos position = cube.position();
        // Position lock first, then the directory read lock, the same order delete uses; the
        // finally releases them in reverse.
        PositionLock positionLock = acquire(position);
        directoryTreeLock.readLock().lock();
        try {
            Path target = pathFor(position);
            Path parent = target.getParent();
            Files.createDirectories(parent);
            // Created in the target's own directory so the later move is a rename within one
            // directory; the leading dot keeps it apart from c.*.nbt names.
            Path temporary = Files.createTempFile(parent, "." + target.getFileName(), ".tmp");
            boolean moved = false;
            try {
                CompoundTag tag = codec.encode(cube);
                NbtIo.writeCompressed(tag, temporary);
                // Forced before the rename so a crash after the rename cannot leave the target
                // naming data that never reached disk.
                saveDurability.forceTemporaryFile(temporary);

                try {
                    saveDurability.moveAtomically(temporary, target);
                } catch (AtomicMoveNotSupportedException failure) {
                    // There is no non-atomic fallback; the failure propagates and the finally
                    // deletes the temporary file.
                    throw new IOException("Cube storage requires atomic rename support for " + target, failure);
                }
                // After the move the temporary name no longer exists, so the finally must not try
                // to delete it.
                moved = true;

                // In a batch the parent is only queued; otherwise a known-durable parent is forced
                // alone, and a new one walks up the chain.
                if (this.durabilityBatchDepth.get() > 0) {
                    this.pendingDirectoryForces.add(parent.toAbsolutePath().normalize());
                } else if (this.durableDirectories.contains(parent)) {
                    this.saveDurability.forceDirectory(parent);
                } else {
                    forceDirectoryChain(parent);
                }
            } finally {
                if (!moved) {
                    Files.deleteIfExists(temporary);
                }
            }
        } finally {
            this.directoryTreeLock.readLock().unlock();
            release(position, positionLock);
        }
    }

    /**
     * Starts a group of cube writes whose parent-directory fsyncs can be issued together.
     * The caller must pair this operation with {@link #endBatch()} even if persistence fails.
     */
    public void beginBatch() {
        this.durabilityBatchDepth.incrementAndGet();
    }

    /**
     * Closes a durability batch and forces each changed parent directory once.
     */
    public void endBatch() throws IOException {
        // Depth is clamped at zero, and only the outermost call flushes: begin, begin, end leaves
        // 1 and returns; the next end reaches 0 and forces.
        if (this.durabilityBatchDepth.updateAndGet(depth -> Math.max(0, depth - 1)) > 0) {
            return;
        }

        // Works on a snapshot and removes only those entries, so directories queued by concurrent
        // saves during the flush stay pending.
        List<Path> pending = new ArrayList<>(this.pendingDirectoryForces);
        pending.forEach(this.pendingDirectoryForces::remove);
        this.directoryTreeLock.readLock().lock();
        try {
            for (Path directory : pending) {
                forceDirectoryChain(directory);
            }
        } finally {
            this.directoryTreeLock.readLock().unlock();
        }
    }

    /**
     * Deletes a single stored cube if it exists. Empty cube directories are pruned up to the cube root.
     */
    public boolean delete(CubePos position) throws IOException {
        CubePos requiredPosition = Objects.requireNonNull(position, "position");
        PositionLock positionLock = acquire(requiredPosition);
        this.directoryTreeLock.writeLock().lock();
        try {
            Path target = pathFor(requiredPosition);
            // A missing file returns false without touching any directory.
            if (!Files.deleteIfExists(target)) {
                return false;
            }
            Path parent = target.getParent();
            // The parent is fsynced so the unlink is durable before empty shards are pruned.
            forceDirectory(parent);
            pruneEmptyShards(parent);
            return true;
        } finally {
            this.directoryTreeLock.writeLock().unlock();
            release(requiredPosition, positionLock);
        }
    }

    /**
     * Returns the NBT file path for a cube coordinate without creating directories.
     */
    public Path pathFor(CubePos position) {
        Objects.requireNonNull(position, "position");
        // Each coordinate becomes 8 hex digits, and its last two digits name its shard directory.
        String x = hexadecimal(position.x());
        String y = hexadecimal(position.y());
        String z = hexadecimal(position.z());

        // Example: x=300, y=-1, z=16 give 0000012c, ffffffff, 00000010, so the path is
        // x2c/z10/yff/c.0000012c.ffffffff.00000010.nbt.
        Path result = this.cubeRoot
                .resolve("x" + x.substring(x.length() - 2))
                .resolve("z" + z.substring(z.length() - 2))
                .resolve("y" + y.substring(y.length() - 2))
                .resolve("c." + x + "." + y + "." + z + ".nbt")
                .normalize();
        if (!result.startsWith(this.cubeRoot)) {
            throw new IllegalStateException("Cube path escapes storage root: " + result);
        }
        return result;
    }

    private void pruneEmptyShards(Path first) throws IOException {
        Path current = first;
        // Stops after SHARD_DEPTH levels, at cubeRoot, or at the first directory that still has
        // entries.
        for (int level = 0; level < SHARD_DEPTH && !current.equals(this.cubeRoot); level++) {
            try {
                Files.deleteIfExists(current);
            } catch (DirectoryNotEmptyException ignored) {
                return;
            }
            // Forgotten so that a later save recreating this directory forces the whole chain
            // again.
            this.durableDirectories.remove(current);
            current = current.getParent();
        }
    }

    /**
     * Forces each directory from first upward, stopping at the level root or at the first
     * directory already recorded as durable, which is itself forced again.
     */
    private void forceDirectoryChain(Path first) throws IOException {
        Path current = Objects.requireNonNull(first, "first").toAbsolutePath().normalize();
        if (!current.startsWith(this.levelRoot)) {
            throw new IOException("Cube directory escapes the level root: " + current);
        }

        List<Path> chain = new ArrayList<>();
        while (true) {
            this.saveDurability.forceDirectory(current);
            chain.add(current);
            // Example: new shards yc and zb under a durable xa are forced as yc, zb, xa, and then
            // all three are recorded.
            if (current.equals(this.levelRoot) || this.durableDirectories.contains(current)) {
                break;
            }
            current = Objects.requireNonNull(current.getParent(), "Directory below level root has no parent");
        }
        this.durableDirectories.addAll(chain);
    }

    private PositionLock acquire(CubePos position) {
        // compute runs atomically per key, and the count rises before blocking on the lock, so a
        // concurrent release sees users > 0 and keeps the shared entry.
        PositionLock positionLock = this.positionLocks.compute(position, (ignored, existing) -> {
            PositionLock result = existing == null ? new PositionLock() : existing;
            result.users++;
            return result;
        });
        positionLock.lock.lock();
        return positionLock;
    }

    private void release(CubePos position, PositionLock positionLock) {
        positionLock.lock.unlock();
        // The entry is removed when its count reaches zero, so the map holds only positions in
        // active use.
        this.positionLocks.compute(position, (ignored, existing) -> {
            if (existing != positionLock) {
                throw new IllegalStateException("Cube position lock ownership changed for " + position);
            }
            positionLock.users--;
            return positionLock.users == 0 ? null : positionLock;
        });
    }

    private static void forceDirectory(Path directory) throws IOException {
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (UnsupportedOperationException | AccessDeniedException ignored) {
            // Some platforms do not expose directory handles or directory fsync.
        }
    }

    private static String hexadecimal(int coordinate) {
        // Negative values print in two's complement, so -1 gives ffffffff and every coordinate is
        // exactly 8 digits.
        return String.format(Locale.ROOT, "%08x", coordinate);
    }

    /**
     * The three disk steps save relies on; the package-private constructors accept a replacement
     * for the system implementation.
     */
    interface SaveDurability {
        void forceTemporaryFile(Path temporary) throws IOException;

        void moveAtomically(Path temporary, Path target) throws IOException;

        void forceDirectory(Path directory) throws IOException;

        static SaveDurability system() {
            return SystemSaveDurability.INSTANCE;
        }
    }

    private enum SystemSaveDurability implements SaveDurability {
        INSTANCE;

        @Override
        public void forceTemporaryFile(Path temporary) throws IOException {
            // Opened for WRITE, which does not create the file, so the temporary file must already
            // exist.
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
        }

        @Override
        public void moveAtomically(Path temporary, Path target) throws IOException {
            // REPLACE_EXISTING lets a save overwrite the previous cube file, and ATOMIC_MOVE
            // raises AtomicMoveNotSupportedException where a rename cannot be atomic.
            Files.move(
                    temporary,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        }

        @Override
        public void forceDirectory(Path directory) throws IOException {
            CubeDiskStore.forceDirectory(directory);
        }
    }

    private static final class PositionLock {
        private final ReentrantLock lock = new ReentrantLock();
        /**
         * Guarded by the map's compute calls, not by the lock, and counts both holders and
         * waiters.
         */
        private int users;
    }
}
