/*
 * Turns a StoredCube into one NBT compound and back, tagged with a format number that decode
 * insists on. encode writes every component and omits the fingerprint and light keys when those
 * are absent. decode raises IOException for a missing required key. It rewraps any validation
 * failure from the record constructors as IOException naming the cube. Block entity and tick
 * positions go out relative to the cube and are resolved against the decoded cube position on the
 * way in.
 */
package dev.mc3.server.storage;

import dev.mc3.api.cube.CubePos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.ticks.TickPriority;

/**
 * The NBT form of a {@link StoredCube}: one compound per cube file, with the cube position, status,
 * provenance, block and biome palettes, light, block entities, ticks and post-processing. Positions
 * inside the cube are stored as {@link CubePos#packLocal} values.
 */
public class StoredCubeNbtCodec {
    /**
     * Written into each compound; decode rejects every other value rather than guessing at a
     * layout.
     */
    private static final int FORMAT = 1;

    public CompoundTag encode(StoredCube cube) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("format", FORMAT);
        tag.putInt("x", cube.position().x());
        tag.putInt("y", cube.position().y());
        tag.putInt("z", cube.position().z());
        tag.putString("status", cube.status().getName());
        CompoundTag provenance = new CompoundTag();
        provenance.putString("kind", cube.terrainProvenance().kind().serializedName());
        // The fingerprint key is written only when present, and decode reads its absence back as
        // an empty Optional.
        cube.terrainProvenance().fingerprint().ifPresent(fingerprint -> provenance.putString("fingerprint", fingerprint));
        tag.put("provenance", provenance);
        tag.putBoolean("dirty", cube.dirty());
        tag.putBoolean("authoritative_light", cube.authoritativeLight());
        tag.putInt("decorated_rows", cube.decoratedRows());
        tag.putIntArray("block_palette", cube.blocks().palette());
        tag.putByteArray("block_indices", cube.blocks().indices());
        ListTag biomes = new ListTag();
        for (String biome : cube.biomes().palette()) {
            biomes.add(StringTag.valueOf(biome));
        }
        tag.put("biome_palette", biomes);
        tag.putByteArray("biome_indices", cube.biomes().indices());
        if (cube.skyLight() != null) {
            tag.putByteArray("sky_light", cube.skyLight());
        }
        if (cube.blockLight() != null) {
            tag.putByteArray("block_light", cube.blockLight());
        }
        ListTag blockEntities = new ListTag();
        for (StoredBlockEntity blockEntity : cube.blockEntities()) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("pos", local(blockEntity.pos()));
            entry.put("data", blockEntity.tag());
            blockEntities.add(entry);
        }
        tag.put("block_entities", blockEntities);
        tag.put("block_ticks", encodeTicks(cube.blockTicks()));
        tag.put("fluid_ticks", encodeTicks(cube.fluidTicks()));
        // NBT has no short array tag, so the post-processing shorts are widened to ints; decode
        // narrows each back with a cast, which restores every value that started as a short.
        int[] postProcessing = new int[cube.postProcessing().length];
        for (int i = 0; i < postProcessing.length; i++) {
            postProcessing[i] = cube.postProcessing()[i];
        }
        tag.putIntArray("post_processing", postProcessing);
        return tag;
    }

    public StoredCube decode(CompoundTag tag) throws IOException {
        int format = require(tag.getInt("format"), "format");
        if (format != FORMAT) {
            throw new IOException("Unsupported cube format " + format);
        }
        CubePos position = CubePos.of(require(tag.getInt("x"), "x"), require(tag.getInt("y"), "y"),
                require(tag.getInt("z"), "z"));
        String statusName = require(tag.getString("status"), "status");
        ChunkStatus status = ChunkStatus.byName(statusName);
        // The result of ChunkStatus.byName is accepted only when its name equals the stored one,
        // so a name that resolves to a different status is reported as unknown instead of being
        // loaded under that status.
        if (!status.getName().equals(statusName)) {
            throw new IOException("Cube " + position + " has unknown status " + statusName);
        }
        try {
            CompoundTag provenanceTag = require(tag.getCompound("provenance"), "provenance");
            // An absent or unrecognised kind decodes as UNKNOWN rather than failing; the loop has
            // no break, but the serialized names are distinct, so at most one candidate matches.
            String kindName = provenanceTag.getStringOr("kind", "");
            CubeTerrainProvenance.Kind kind = CubeTerrainProvenance.Kind.UNKNOWN;
            for (CubeTerrainProvenance.Kind candidate : CubeTerrainProvenance.Kind.values()) {
                if (candidate.serializedName().equals(kindName)) {
                    kind = candidate;
                }
            }
            // A generated kind with no fingerprint makes this constructor throw
            // IllegalArgumentException, which the catch below reports as a malformed cube.
            CubeTerrainProvenance provenance = new CubeTerrainProvenance(kind, provenanceTag.getString("fingerprint"));
            ListTag biomeTags = tag.getListOrEmpty("biome_palette");
            List<String> biomes = new ArrayList<>();
            for (int i = 0; i < biomeTags.size(); i++) {
                biomes.add(require(biomeTags.getString(i), "biome_palette"));
            }
            ListTag blockEntityTags = tag.getListOrEmpty("block_entities");
            List<StoredBlockEntity> blockEntities = new ArrayList<>();
            for (int i = 0; i < blockEntityTags.size(); i++) {
                CompoundTag entry = require(blockEntityTags.getCompound(i), "block_entities");
                // Block entity positions are relative to the cube, so they resolve against the
                // position decoded above.
                blockEntities.add(new StoredBlockEntity(position.blockAt(require(entry.getInt("pos"), "pos")),
                        require(entry.getCompound("data"), "data")));
            }
            int[] postProcessingInts = require(tag.getIntArray("post_processing"), "post_processing");
            short[] postProcessing = new short[postProcessingInts.length];
            for (int i = 0; i < postProcessing.length; i++) {
                postProcessing[i] = (short) postProcessingInts[i];
            }
            // The booleans and decorated_rows fall back to defaults when missing, unlike the
            // palette and index keys, which are required; a missing light key gives a null layer.
            return new StoredCube(position, status, provenance, tag.getBooleanOr("dirty", false),
                    tag.getBooleanOr("authoritative_light", false),
                    new StoredCube.Blocks(require(tag.getIntArray("block_palette"), "block_palette"),
                            require(tag.getByteArray("block_indices"), "block_indices")),
                    new StoredCube.Biomes(biomes, require(tag.getByteArray("biome_indices"), "biome_indices")),
                    tag.getByteArray("sky_light").orElse(null), tag.getByteArray("block_light").orElse(null),
                    blockEntities, decodeTicks(tag, "block_ticks", position), decodeTicks(tag, "fluid_ticks", position),
                    postProcessing, tag.getIntOr("decorated_rows", 0));
        } catch (IllegalArgumentException malformed) {
            // Rewraps validation thrown by the StoredCube, Blocks, Biomes and
            // CubeTerrainProvenance constructors as IOException carrying the cube position, so
            // callers handle bad data through one exception type.
            throw new IOException("Malformed cube " + position + ": " + malformed.getMessage(), malformed);
        }
    }

    private static ListTag encodeTicks(List<StoredTick> ticks) {
        ListTag list = new ListTag();
        for (StoredTick tick : ticks) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", tick.type().toString());
            entry.putInt("pos", local(tick.pos()));
            entry.putInt("delay", tick.delay());
            // Priority is saved as its numeric value and restored through TickPriority.byValue in
            // decodeTicks.
            entry.putInt("priority", tick.priority().getValue());
            list.add(entry);
        }
        return list;
    }

    private static List<StoredTick> decodeTicks(CompoundTag tag, String key, CubePos position) throws IOException {
        ListTag list = tag.getListOrEmpty(key);
        List<StoredTick> ticks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = require(list.getCompound(i), key);
            Identifier type = Identifier.tryParse(require(entry.getString("id"), "id"));
            // Identifier.tryParse returns null for a malformed id instead of throwing, which is
            // why this check is explicit.
            if (type == null) {
                throw new IOException("Cube " + position + " has a tick with a malformed id");
            }
            ticks.add(new StoredTick(type, position.blockAt(require(entry.getInt("pos"), "pos")),
                    require(entry.getInt("delay"), "delay"), TickPriority.byValue(require(entry.getInt("priority"), "priority"))));
        }
        return ticks;
    }

    /**
     * decode reverses this with CubePos.blockAt on the cube's position.
     */
    private static int local(BlockPos pos) {
        return CubePos.packLocal(pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Turns an empty Optional from the tag getters, as for a missing key or one of another type,
     * into an IOException naming the key.
     */
    private static <T> T require(Optional<T> value, String key) throws IOException {
        return value.orElseThrow(() -> new IOException("Cube tag lacks " + key));
    }
}
