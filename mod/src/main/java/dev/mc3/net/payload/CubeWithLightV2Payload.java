/*
 * Wire form: the cube as three ints, then 4096 block-state ids as VarInts in y, z, x nesting with
 * x changing fastest, then sky light and block light, each as a presence flag and a
 * length-prefixed byte array. No palette is sent, so each cell costs its own VarInt. Reading
 * builds a new section from the receiver's registry access and fills it in the same order.
 * writeCube and readCube are package-visible and shared with the other cube payloads.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.jetbrains.annotations.Nullable;

/** One cube's blocks with its sky and block light, as a client receives it. Absent light is sent as none. */
public record CubeWithLightV2Payload(CubePos cube, LevelChunkSection section, byte @Nullable [] skyLight,
        byte @Nullable [] blockLight) implements CustomPacketPayload {
    public static final Type<CubeWithLightV2Payload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mc3", "cube_with_light_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CubeWithLightV2Payload> CODEC =
            StreamCodec.of(CubeWithLightV2Payload::write, CubeWithLightV2Payload::read);

    @Override
    public Type<CubeWithLightV2Payload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, CubeWithLightV2Payload payload) {
        writeCube(buffer, payload.cube);
        // The reader has to nest y, z, x the same way or cells end up in the wrong places.
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    buffer.writeVarInt(Block.BLOCK_STATE_REGISTRY.getId(payload.section.getBlockState(x, y, z)));
                }
            }
        }
        writeLight(buffer, payload.skyLight);
        writeLight(buffer, payload.blockLight);
    }

    private static CubeWithLightV2Payload read(RegistryFriendlyByteBuf buffer) {
        CubePos cube = readCube(buffer);
        // The section's containers come from the receiving side's registries, not from any sent
        // palette.
        LevelChunkSection section = new LevelChunkSection(PalettedContainerFactory.create(buffer.registryAccess()));
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    section.setBlockState(x, y, z, Block.BLOCK_STATE_REGISTRY.byId(buffer.readVarInt()), false);
                }
            }
        }
        // Arguments are evaluated left to right, so sky light is read before block light, matching
        // write.
        return new CubeWithLightV2Payload(cube, section, readLight(buffer), readLight(buffer));
    }

    static void writeCube(RegistryFriendlyByteBuf buffer, CubePos cube) {
        // Three full ints, 12 bytes, with no packing of the cube coordinates.
        buffer.writeInt(cube.x());
        buffer.writeInt(cube.y());
        buffer.writeInt(cube.z());
    }

    static CubePos readCube(RegistryFriendlyByteBuf buffer) {
        return CubePos.of(buffer.readInt(), buffer.readInt(), buffer.readInt());
    }

    private static void writeLight(RegistryFriendlyByteBuf buffer, byte @Nullable [] light) {
        // The flag lets null come back as null instead of an empty array; writeByteArray adds its
        // own VarInt length.
        buffer.writeBoolean(light != null);
        if (light != null) {
            buffer.writeByteArray(light);
        }
    }

    private static byte @Nullable [] readLight(RegistryFriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.readByteArray() : null;
    }
}
