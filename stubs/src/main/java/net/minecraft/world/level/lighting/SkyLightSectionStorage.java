// Stand-in for Minecraft's net.minecraft.world.level.lighting.SkyLightSectionStorage (not served): plain, only what mc3's accessor invokes.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;

/** Per column, the highest section holding sky light data; sections above it are open sky. */
public class SkyLightSectionStorage {
    private final Long2IntMap topSectionY = new Long2IntOpenHashMap();
    private final int bottomSectionY;
    private int lowestStoredSectionY = Integer.MAX_VALUE;

    public SkyLightSectionStorage(int bottomSectionY) {
        this.bottomSectionY = bottomSectionY;
        topSectionY.defaultReturnValue(Integer.MIN_VALUE);
    }

    public synchronized void markSectionWithData(long sectionPos) {
        long column = ChunkPos.pack(SectionPos.x(sectionPos), SectionPos.z(sectionPos));
        topSectionY.put(column, Math.max(topSectionY.get(column), SectionPos.y(sectionPos)));
        lowestStoredSectionY = Math.min(lowestStoredSectionY, SectionPos.y(sectionPos));
    }

    protected synchronized boolean isAboveData(long sectionPos) {
        return SectionPos.y(sectionPos) > topSectionY.get(ChunkPos.pack(SectionPos.x(sectionPos), SectionPos.z(sectionPos)));
    }

    protected synchronized boolean hasLightDataAtOrBelow(int sectionY) {
        return lowestStoredSectionY <= sectionY;
    }

    protected int getBottomSectionY() {
        return bottomSectionY;
    }
}
