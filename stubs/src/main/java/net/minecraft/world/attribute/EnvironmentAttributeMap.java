// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeMap (not served): plain, only what mc3 calls.
package net.minecraft.world.attribute;

/** Biome environment attributes are not modelled by the stand-in; the map is an opaque pass-through value. */
public final class EnvironmentAttributeMap {
    public static final EnvironmentAttributeMap EMPTY = new EnvironmentAttributeMap();

    private EnvironmentAttributeMap() {
    }
}
