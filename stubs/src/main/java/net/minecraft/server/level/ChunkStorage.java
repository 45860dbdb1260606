// Stand-in server's plain column storage (Minecraft's ChunkStorage + SerializableChunkData are not served): one compressed NBT file per column.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft, which packs columns into region files, this stub writes each column to its own
 * compressed file and keeps only the status, block states and biomes, so block entities, light,
 * heightmaps, ticks and entities are not saved.
 */
public final class ChunkStorage {
    private final Path folder;
    private final ServerLevel level;
    private final PalettedContainerFactory containerFactory;

    ChunkStorage(Path folder, ServerLevel level, PalettedContainerFactory containerFactory) {
        this.folder = folder;
        this.level = level;
        this.containerFactory = containerFactory;
    }

    private Path file(ChunkPos pos) {
        return folder.resolve("c." + pos.x() + "." + pos.z() + ".nbt");
    }

    public void write(ChunkAccess chunk) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", chunk.getPos().x());
        tag.putInt("zPos", chunk.getPos().z());
        tag.putString("Status", chunk.getPersistedStatus().getName());
        ListTag sections = new ListTag();
        LevelChunkSection[] chunkSections = chunk.getSections();
        for (int index = 0; index < chunkSections.length; index++) {
            LevelChunkSection section = chunkSections[index];
            CompoundTag sectionTag = new CompoundTag();
            sectionTag.putInt("Y", chunk.getSectionYFromSectionIndex(index));
            if (!section.hasOnlyAir()) {
                // Block states are stored as a flat array of global registry ids, where
                // Minecraft's chunk format stores a palette with packed data for each section.
                int[] states = new int[LevelChunkSection.SECTION_SIZE];
                for (int i = 0; i < LevelChunkSection.SECTION_SIZE; i++) {
                    states[i] = Block.BLOCK_STATE_REGISTRY.getId(section.getBlockState(i & 15, i >> 8, i >> 4 & 15));
                }
                sectionTag.putIntArray("block_states", states);
            }
            ListTag palette = new ListTag();
            byte[] biomes = new byte[64];
            List<String> names = new ArrayList<>();
            for (int i = 0; i < 64; i++) {
                Holder<Biome> biome = section.getBiomes().get(i & 3, i >> 4, i >> 2 & 3);
                String name = biome.unwrapKey().map(key -> key.identifier().toString()).orElse("minecraft:plains");
                int paletteIndex = names.indexOf(name);
                if (paletteIndex < 0) {
                    paletteIndex = names.size();
                    names.add(name);
                    palette.add(StringTag.valueOf(name));
                }
                biomes[i] = (byte) paletteIndex;
            }
            sectionTag.put("biome_palette", palette);
            sectionTag.putByteArray("biomes", biomes);
            sections.add(sectionTag);
        }
        tag.put("sections", sections);
        try {
            Files.createDirectories(folder);
            Path temporary = folder.resolve(file(chunk.getPos()).getFileName() + ".tmp");
            NbtIo.writeCompressed(tag, temporary);
            Files.move(temporary, file(chunk.getPos()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            throw new UncheckedIOException("Failed to save column " + chunk.getPos(), failure);
        }
    }

    public @Nullable ChunkAccess read(ChunkPos pos) {
        Path file = file(pos);
        if (!Files.exists(file)) {
            return null;
        }
        CompoundTag tag;
        try {
            tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException failure) {
            throw new UncheckedIOException("Failed to read column " + pos, failure);
        }
        ProtoChunk chunk = new ProtoChunk(pos, UpgradeData.EMPTY, level, containerFactory, null);
        var biomeRegistry = level.registryAccess().lookupOrThrow(Registries.BIOME);
        for (CompoundTag sectionTag : tag.getListOrEmpty("sections").compoundStream().toList()) {
            int index = chunk.getSectionIndexFromSectionY(sectionTag.getIntOr("Y", 0));
            if (index < 0 || index >= chunk.getSectionsCount()) {
                continue;
            }
            LevelChunkSection section = chunk.getSection(index);
            sectionTag.getIntArray("block_states").ifPresent(states -> {
                for (int i = 0; i < LevelChunkSection.SECTION_SIZE; i++) {
                    BlockState state = Block.BLOCK_STATE_REGISTRY.byId(states[i]);
                    if (state != null && !state.isAir()) {
                        section.setBlockState(i & 15, i >> 8, i >> 4 & 15, state, false);
                    }
                }
            });
            ListTag palette = sectionTag.getListOrEmpty("biome_palette");
            byte[] biomes = sectionTag.getByteArray("biomes").orElse(null);
            if (biomes != null && !palette.isEmpty()) {
                List<Holder<Biome>> holders = new ArrayList<>();
                for (int i = 0; i < palette.size(); i++) {
                    holders.add(biomeRegistry.getOrThrow(ResourceKey.create(Registries.BIOME,
                            Identifier.parse(palette.getStringOr(i, "minecraft:plains")))));
                }
                int quartY = chunk.getSectionYFromSectionIndex(index) << 2;
                int quartX = pos.x() << 2;
                int quartZ = pos.z() << 2;
                section.fillBiomesFromNoise((x, y, z, sampler) ->
                        holders.get(biomes[(y - quartY) << 4 | (z - quartZ) << 2 | (x - quartX)]), null, quartX, quartY, quartZ);
            }
        }
        // Heightmaps are rebuilt from the loaded blocks, not read from the file as Minecraft does.
        Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
        ChunkStatus status = ChunkStatus.byName(tag.getStringOr("Status", "carvers"));
        chunk.setPersistedStatus(status);
        return status == ChunkStatus.FULL ? new LevelChunk(level, chunk, null) : chunk;
    }
}
