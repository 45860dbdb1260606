// Stand-in for Minecraft's net.minecraft.server.level.TicketType (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
    public static final long NO_TIMEOUT = 0L;
    public static final int FLAG_PERSIST = 1;
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;
    public static final int FLAG_KEEP_DIMENSION_ACTIVE = 8;
    public static final int FLAG_CAN_EXPIRE_IF_UNLOADED = 16;

    public static final TicketType PLAYER_LOADING = new TicketType(NO_TIMEOUT, FLAG_LOADING);
    public static final TicketType UNKNOWN = new TicketType(1L, FLAG_CAN_EXPIRE_IF_UNLOADED | FLAG_LOADING);

    public boolean doesLoad() {
        return (flags & FLAG_LOADING) != 0;
    }

    public boolean hasTimeout() {
        return timeout > 0L;
    }
}
