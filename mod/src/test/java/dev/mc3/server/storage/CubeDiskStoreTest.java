/*
 * Exercises CubeDiskStore in a JUnit temporary directory. It checks the sharded path of each cube
 * file, the ordered durability steps of a save, a full round trip of a StoredCube, and how load
 * rejects files that hold another cube or are too large. The save test plugs in a SaveDurability
 * that records each force and move as a string and can refuse the atomic move on demand.
 */
package dev.mc3.server.storage;

import static org.junit.jupiter.api.Assertions.*;

import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounterException;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.ticks.TickPriority;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeDiskStoreTest {
    @TempDir
    Path dir;

    /**
     * Minimal FULL cube whose only varying field is its one-entry block palette, so a later load
     * shows which save reached disk.
     */
    private static StoredCube cube(CubePos position, int blockState) {
        return new StoredCube(position, ChunkStatus.FULL, CubeTerrainProvenance.generatedTerrain("v1:f"), false, true,
                new StoredCube.Blocks(new int[] {blockState}, new byte[0]),
                new StoredCube.Biomes(List.of("minecraft:plains"), new byte[0]),
                new byte[StoredCube.LIGHT_BYTES], null, List.of(), List.of(), List.of(), new short[] {5});
    }

    @Test
    void pathsShardByTheLowByteOfEachCoordinateUnderTheLevelRoot() {
        // The root goes in as dim/../dim and the expected path is absolute, so pathFor normalises
        // it. Directories take the low byte of x, then z, then y, while the name carries all three
        // as 8-digit two's-complement hex: x = -1 gives xff and ffffffff, y = 256 gives y00 and
        // 00000100, z = 0x1234 gives z34.
        CubeDiskStore store = new CubeDiskStore(dir.resolve("dim/../dim"));
        assertEquals(dir.resolve("dim/mc3/cubes/xff/z34/y00/c.ffffffff.00000100.00001234.nbt").toAbsolutePath(),
                store.pathFor(CubePos.of(-1, 256, 0x1234)));
        assertEquals(dir.resolve("dim/mc3/cubes/x01/z00/y00/c.00000101.00000000.00000000.nbt").toAbsolutePath(),
                store.pathFor(CubePos.of(257, 0, 0)));
    }

    @Test
    void saveRenamesAForcedTemporaryFileAtomicallyAndForcesNewDirectoriesOnce() throws IOException {
        List<String> calls = new ArrayList<>();
        boolean[] refuseMove = {false};
        // The hooks record instead of syncing anything; moveAtomically does a plain replacing move
        // unless refuseMove is set.
        CubeDiskStore store = new CubeDiskStore(dir, new StoredCubeNbtCodec(), new CubeDiskStore.SaveDurability() {
            @Override
            public void forceTemporaryFile(Path temporary) {
                calls.add("file " + Files.exists(temporary));
            }

            @Override
            public void moveAtomically(Path temporary, Path target) throws IOException {
                if (refuseMove[0]) {
                    throw new AtomicMoveNotSupportedException(temporary.toString(), target.toString(), "test");
                }
                calls.add("move");
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }

            @Override
            public void forceDirectory(Path directory) {
                calls.add("dir " + dir.relativize(directory));
            }
        });
        CubePos position = CubePos.of(3, -2, 9);
        store.save(cube(position, 1));
        // After the rename, directories are forced from the cube's y directory (y = -2 gives yfe)
        // up to the level root, which relativizes to the empty string. Every level below the root
        // was new on this first save.
        assertEquals(List.of("file true", "move", "dir mc3/cubes/x03/z09/yfe", "dir mc3/cubes/x03/z09",
                "dir mc3/cubes/x03", "dir mc3/cubes", "dir mc3", "dir "), calls);
        calls.clear();
        store.save(cube(position, 2));
        // Into an existing directory only the leaf is forced, so that the rename entry itself
        // becomes durable.
        assertEquals(List.of("file true", "move", "dir mc3/cubes/x03/z09/yfe"), calls);

        refuseMove[0] = true;
        // AtomicMoveNotSupportedException is an IOException, so save fails. The old cube with
        // palette 2 still loads, and one file is left, so the temporary file does not remain.
        assertThrows(IOException.class, () -> store.save(cube(position, 5)));
        assertArrayEquals(new int[] {2}, store.load(position).orElseThrow().blocks().palette());
        try (var files = Files.list(store.pathFor(position).getParent())) {
            assertEquals(1, files.count());
        }
    }

    @Test
    void aSavedCubeLoadsBackWithItsBlockEntitiesTicksLightAndProvenance() throws IOException {
        CubeDiskStore store = new CubeDiskStore(dir);
        CubePos position = CubePos.of(-3, 20, 7);
        CompoundTag chest = new CompoundTag();
        chest.putString("id", "minecraft:chest");
        byte[] sky = new byte[StoredCube.LIGHT_BYTES];
        sky[17] = (byte) 0xF3;
        StoredTick tick = new StoredTick(Identifier.withDefaultNamespace("water"), new BlockPos(-45, 322, 113), 4,
                TickPriority.HIGH);
        // The tick at (-45, 322, 113) and the chest at (-47, 325, 120) lie inside cube (-3, 20,
        // 7): -45 >> 4 = -3, 322 >> 4 = 20, 113 >> 4 = 7. A null block light must come back null.
        store.save(new StoredCube(position, ChunkStatus.CARVERS,
                CubeTerrainProvenance.generatedTerrain("v1:f").playerMutated(), false, true,
                new StoredCube.Blocks(new int[] {0, 1}, new byte[4096]),
                new StoredCube.Biomes(List.of("minecraft:plains"), new byte[0]), sky, null,
                List.of(new StoredBlockEntity(new BlockPos(-47, 325, 120), chest)), List.of(), List.of(tick),
                new short[] {5, 300}, 0b1111));
        StoredCube loaded = store.load(position).orElseThrow();
        assertEquals(List.of(ChunkStatus.CARVERS, CubeTerrainProvenance.generatedTerrain("v1:f").playerMutated()),
                List.of(loaded.status(), loaded.terrainProvenance()));
        assertArrayEquals(sky, loaded.skyLight());
        assertNull(loaded.blockLight());
        assertEquals(List.of(new StoredBlockEntity(new BlockPos(-47, 325, 120), chest)), loaded.blockEntities());
        assertEquals(List.of(List.of(), List.of(tick)), List.of(loaded.blockTicks(), loaded.fluidTicks()));
        assertArrayEquals(new short[] {5, 300}, loaded.postProcessing());
        assertEquals(0b1111, loaded.decoratedRows());
    }

    @Test
    void loadRejectsAForeignCubeAndOversizedFiles() throws IOException {
        CubeDiskStore store = new CubeDiskStore(dir);
        CubePos stored = CubePos.of(0, 0, 0);
        CubePos other = CubePos.of(0, 1, 0);
        // A cube that was never saved loads as an empty Optional, not an error.
        assertTrue(store.load(other).isEmpty());
        store.save(cube(stored, 0));
        Path target = store.pathFor(other);
        Files.createDirectories(target.getParent());
        Files.copy(store.pathFor(stored), target);
        // The copied file decodes but names cube (0, 0, 0), so load compares the stored position
        // with the requested one.
        assertTrue(assertThrows(IOException.class, () -> store.load(other)).getMessage().contains("mismatch"));

        CompoundTag inflating = new StoredCubeNbtCodec().encode(cube(other, 0));
        // 65 << 20 zero bytes compress to very little, so only a limit on the decoded size,
        // reported by NBT accounting, can reject this file.
        inflating.putByteArray("padding", new byte[65 << 20]);
        NbtIo.writeCompressed(inflating, target);
        assertThrows(NbtAccounterException.class, () -> store.load(other));

        // A valid cube padded past the compressed limit (gzip ignores trailing zeros).
        Files.delete(target);
        store.save(cube(other, 0));
        try (RandomAccessFile file = new RandomAccessFile(target.toFile(), "rw")) {
            // Extends the file with zeros to 65 << 20 bytes; load refuses it by its size on disk.
            file.setLength(65L << 20);
        }
        assertThrows(IOException.class, () -> store.load(other));
    }
}
