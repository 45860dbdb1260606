/*
 * Registers mc3's three server-to-client play payload types with Fabric and offers one send method
 * for each. init must run before any send, because a payload is encoded with the codec registered
 * here.
 */
package dev.mc3.net;

import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.ForgetCubePayload;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/** mc3's play payloads: registered once, sent to players through Fabric's networking. */
public final class Mc3Networking {
    private Mc3Networking() {
    }

    public static void init() {
        // playS2C covers only the server-to-client direction in the play phase, so the client
        // cannot send these back.
        PayloadTypeRegistry.playS2C().register(CubeWithLightV2Payload.TYPE, CubeWithLightV2Payload.CODEC);
        PayloadTypeRegistry.playS2C().register(CubeBlockUpdatesPayload.TYPE, CubeBlockUpdatesPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ForgetCubePayload.TYPE, ForgetCubePayload.CODEC);
    }

    public static void sendCube(ServerPlayer player, CubeWithLightV2Payload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    public static void sendCubeBlockUpdates(ServerPlayer player, CubeBlockUpdatesPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    public static void sendForget(ServerPlayer player, ForgetCubePayload payload) {
        ServerPlayNetworking.send(player, payload);
    }
}
