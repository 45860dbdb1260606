// Stand-in for Minecraft's net.minecraft.core.RegistrationInfo (not served): plain, only what mc3 calls.
package net.minecraft.core;

public record RegistrationInfo(boolean builtIn) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(true);
}
