// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;

public class ServerPlayer extends Entity {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final GameProfile gameProfile;
    private int requestedViewDistance = 2;

    /**
     * Minecraft's ServerPlayer constructor also takes the client's information settings; this stub
     * takes only the server, level and profile.
     */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.server = server;
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public MinecraftServer getServer() {
        return server;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public int requestedViewDistance() {
        return requestedViewDistance;
    }

    public void setRequestedViewDistance(int requestedViewDistance) {
        this.requestedViewDistance = requestedViewDistance;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4);
    }

    @Override
    public String toString() {
        return "ServerPlayer[" + gameProfile.name() + "]";
    }
}
