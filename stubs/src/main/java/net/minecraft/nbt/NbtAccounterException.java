// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounterException (not served): plain, only what mc3 calls.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
