// Stand-in for Minecraft's net.minecraft.nbt.NumericTag (not served): plain, only what mc3 calls.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();
}
