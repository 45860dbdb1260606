/*
 * Carries only a cube position, through an inline codec that reuses the full cube payload's
 * three-int encoding, so it is 12 bytes on the wire.
 */
package dev.mc3.net.payload;

import dev.mc3.api.cube.CubePos;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Tells the client to drop a cube that left the player's view. */
public record ForgetCubePayload(CubePos cube) implements CustomPacketPayload {
    public static final Type<ForgetCubePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("mc3", "forget_cube"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ForgetCubePayload> CODEC = StreamCodec.of(
            (buffer, payload) -> CubeWithLightV2Payload.writeCube(buffer, payload.cube),
            buffer -> new ForgetCubePayload(CubeWithLightV2Payload.readCube(buffer)));

    @Override
    public Type<ForgetCubePayload> type() {
        return TYPE;
    }
}
