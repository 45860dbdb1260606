// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;
import java.util.BitSet;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;

/** A loaded column's changes since its last broadcast: changed cells per section, and sections whose light changed. */
public class ChunkHolder {
    private final ChunkPos pos;
    private final LevelHeightAccessor levelHeightAccessor;
    private final ChunkMap playerProvider;
    private final ShortSet[] changedBlocksPerSection;
    private boolean hasChangedSections;
    private final BitSet lightChangedSections = new BitSet();

    ChunkHolder(ChunkPos pos, LevelHeightAccessor levelHeightAccessor, ChunkMap playerProvider) {
        this.pos = pos;
        this.levelHeightAccessor = levelHeightAccessor;
        this.playerProvider = playerProvider;
        this.changedBlocksPerSection = new ShortSet[levelHeightAccessor.getSectionsCount()];
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** True when this is the column's first pending change, so the caller queues it for broadcast. */
    public boolean blockChanged(BlockPos pos) {
        boolean hadChanges = hasChangedSections;
        int index = levelHeightAccessor.getSectionIndex(pos.getY());
        if (changedBlocksPerSection[index] == null) {
            hasChangedSections = true;
            changedBlocksPerSection[index] = new ShortOpenHashSet();
        }
        changedBlocksPerSection[index].add((short) ((pos.getX() & 15) << 8 | (pos.getZ() & 15) << 4 | pos.getY() & 15));
        return !hadChanges;
    }

    /** The stand-in keeps no client light, so it only notes the section until the next broadcast. */
    public boolean sectionLightChanged(LightLayer layer, int sectionY) {
        int index = sectionY - levelHeightAccessor.getMinSectionY();
        if (index < 0 || index >= changedBlocksPerSection.length || lightChangedSections.get(index)) {
            return false;
        }
        lightChangedSections.set(index);
        return true;
    }

    /**
     * Sends one block update per changed cell and no light packets, unlike Minecraft, which
     * batches a section's changes into one packet and sends light updates.
     */
    public void broadcastChanges(LevelChunk chunk) {
        lightChangedSections.clear();
        if (!hasChangedSections) {
            return;
        }
        List<ServerPlayer> players = playerProvider.getPlayers(pos, false);
        for (int index = 0; index < changedBlocksPerSection.length; index++) {
            ShortSet changed = changedBlocksPerSection[index];
            changedBlocksPerSection[index] = null;
            if (changed == null) {
                continue;
            }
            int minY = levelHeightAccessor.getSectionYFromSectionIndex(index) << 4;
            for (short local : changed) {
                BlockPos at = new BlockPos(pos.getMinBlockX() + (local >> 8 & 15), minY + (local & 15),
                        pos.getMinBlockZ() + (local >> 4 & 15));
                for (ServerPlayer player : players) {
                    player.connection.send(new ClientboundBlockUpdatePacket(at, chunk.getBlockState(at)));
                }
            }
        }
        hasChangedSections = false;
    }
}
