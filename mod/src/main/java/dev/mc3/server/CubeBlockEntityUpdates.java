package dev.mc3.server;

import dev.mc3.api.cube.CubePos;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Sends block-entity changes inside cubes to the players that hold those cubes. */
public final class CubeBlockEntityUpdates {
    private CubeBlockEntityUpdates() {
    }

    /**
     * The packet is built once and shared by every recipient. Players for whom the cube is not
     * ready for incremental updates are skipped.
     */
    public static void sendUpdate(ServerLevel level, CubeBlockAddress address, BlockEntity blockEntity) {
        ClientboundBlockEntityDataPacket packet = ClientboundBlockEntityDataPacket.create(blockEntity);
        for (ServerPlayer player : level.players()) {
            if (CubeTracker.isReadyForIncrementalUpdates(player, level, address.cubePos())) {
                player.connection.send(packet);
            }
        }
    }

    /** A removed block entity reaches the client as its cell's current state, which drops it there. */
    public static void sendRemoval(ServerLevel level, CubeBlockAddress address) {
        CubePos cube = address.cubePos();
        // Only players holding the cube receive it, and their cube is a referenced resident.
        ResidentCube resident = LevelCubeRepository.get(level).getReferencedResidentOrNull(cube);
        if (resident == null) {
            return;
        }
        // The state is read after the removal, so the client gets whatever now occupies the cell,
        // as a registry id at the cube-local packed position.
        int stateId = Block.BLOCK_STATE_REGISTRY.getId(
                resident.getBlockState(address.localX(), address.localY(), address.localZ()));
        CubeTracker.sendBlockUpdates(level, new CubeBlockUpdatesPayload(cube, List.of(new CubeBlockUpdatesPayload.BlockUpdate(
                CubePos.packLocal(address.localX(), address.localY(), address.localZ()), stateId))));
    }
}
