// Stand-in for Minecraft's net.minecraft.commands.CommandSource (not served): where a command's output goes.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    /**
     * NULL keeps the defaults here, so it accepts every message; in Minecraft it answers false to
     * all three checks.
     */
    CommandSource NULL = message -> {
    };

    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() {
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }

    default boolean shouldInformAdmins() {
        return true;
    }
}
