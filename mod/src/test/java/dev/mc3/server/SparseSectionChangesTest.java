/*
 * Tests SparseSectionChanges. addBlock signals only the first pending block change, while addLight
 * signals each section new to its light layer. Drains empty the pending state, so the next add
 * signals again.
 */
package dev.mc3.server;

import static org.junit.jupiter.api.Assertions.*;

import dev.mc3.api.cube.CubePos;

import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.Map;

import net.minecraft.world.level.LightLayer;

import org.junit.jupiter.api.Test;

class SparseSectionChangesTest {
    @Test
    void blockChangesSignalOnlyTheFirstPendingChangeAndDrainGroupedByCubeY() {
        SparseSectionChanges changes = new SparseSectionChanges();
        assertTrue(changes.addBlock(-40, (short) 7));
        assertFalse(changes.addBlock(90_000, (short) 7));
        assertFalse(changes.addBlock(-40, (short) 4095));
        assertFalse(changes.addBlock(-40, (short) 7));
        // Drained blocks are grouped by cube Y into sets of local indices; the duplicate (-40, 7)
        // appears once.
        assertEquals(Map.of(-40, ShortSet.of((short) 7, (short) 4095), 90_000, ShortSet.of((short) 7)),
                changes.drainBlocks());
        assertFalse(changes.hasChanges());
        assertTrue(changes.drainBlocks().isEmpty());
        assertTrue(changes.addBlock(3, (short) 1));
    }

    @Test
    void lightChangesAreNewPerLayerAndDrainAsOneUnion() {
        SparseSectionChanges changes = new SparseSectionChanges();
        assertTrue(changes.addLight(LightLayer.SKY, 5));
        assertFalse(changes.addLight(LightLayer.SKY, 5));
        assertTrue(changes.addLight(LightLayer.BLOCK, 5));
        assertTrue(changes.addLight(LightLayer.BLOCK, -70_000));
        // A section one past CubePos.MAX_COORDINATE returns false and is absent from the drained
        // set.
        assertFalse(changes.addLight(LightLayer.BLOCK, CubePos.MAX_COORDINATE + 1));
        assertTrue(changes.hasChanges());
        assertFalse(changes.hasBlockChanges());
        // Section 5, added under both layers, comes back once in the union.
        assertEquals(IntSet.of(5, -70_000), changes.drainLightSections());
        assertFalse(changes.hasChanges());
        assertTrue(changes.addLight(LightLayer.SKY, 5));
    }
}
