/*
 * Wire form: the cube position, then the update count as a VarInt, then for each update the packed
 * cell as a short followed by the state id as a VarInt. read mirrors this order exactly. For
 * example, two updates take 12 bytes of position, 1 byte of count, and per update 2 bytes plus the
 * VarInt of its id.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Block changes inside one cube the client already holds; states by {@code Block.BLOCK_STATE_REGISTRY} id. */
public record CubeBlockUpdatesPayload(CubePos cube, List<BlockUpdate> updates) implements CustomPacketPayload {
    public static final Type<CubeBlockUpdatesPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("mc3", "cube_block_updates"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CubeBlockUpdatesPayload> CODEC =
            StreamCodec.of(CubeBlockUpdatesPayload::write, CubeBlockUpdatesPayload::read);

    /** One changed cell: its local position packed by {@code CubePos.packLocal} and its new state id. */
    public record BlockUpdate(short packedLocal, int stateId) {
    }

    @Override
    public Type<CubeBlockUpdatesPayload> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buffer, CubeBlockUpdatesPayload payload) {
        // Uses the same three-int cube encoding as the full cube payload, so every mc3 payload
        // writes positions the same way.
        CubeWithLightV2Payload.writeCube(buffer, payload.cube);
        buffer.writeVarInt(payload.updates.size());
        for (BlockUpdate update : payload.updates) {
            // A packed cell uses 12 bits, so it fits in a short without loss.
            buffer.writeShort(update.packedLocal);
            buffer.writeVarInt(update.stateId);
        }
    }

    private static CubeBlockUpdatesPayload read(RegistryFriendlyByteBuf buffer) {
        CubePos cube = CubeWithLightV2Payload.readCube(buffer);
        int count = buffer.readVarInt();
        // The capacity comes from the wire count; a negative count makes the ArrayList constructor
        // throw.
        List<BlockUpdate> updates = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the short is read before the VarInt, as
            // written.
            updates.add(new BlockUpdate(buffer.readShort(), buffer.readVarInt()));
        }
        return new CubeBlockUpdatesPayload(cube, updates);
    }
}
