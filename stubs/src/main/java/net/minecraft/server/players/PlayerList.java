// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final int viewDistance;

    public PlayerList(MinecraftServer server, int viewDistance) {
        this.server = server;
        this.viewDistance = viewDistance;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public @Nullable ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().name().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    /** The host's part of a client joining: the connection, the level's chunk tracking, then the JOIN event. */
    public ServerGamePacketListenerImpl placeNewPlayer(ServerPlayer player) {
        // Minecraft's placeNewPlayer also takes the network connection and login cookie and sends
        // the login and world-state packets. This stub only builds the listener, registers the
        // player and fires JOIN directly.
        ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(server, player);
        player.setRequestedViewDistance(viewDistance);
        players.add(player);
        player.level().addNewPlayer(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ServerPlayNetworking.getSender(player), server);
        return connection;
    }

    public void remove(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        player.level().removePlayerImmediately(player);
        players.remove(player);
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            remove(player);
        }
    }
}
