// Stand-in für den Host (NeoForge): meldet Kanal, Codec und Handler an.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;

import java.util.Map;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {

    public record Channel<T>(StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {}

    private final Map<ResourceLocation, Channel<?>> channels;

    public PayloadRegistrar(Map<ResourceLocation, Channel<?>> channels) {
        this.channels = channels;
    }

    /** Der Kanal darf auf der Gegenseite fehlen. */
    public PayloadRegistrar optional() {
        // Returns this unchanged here, whereas NeoForge returns a registrar that marks the
        // channels it registers as optional.
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        channels.put(type.id(), new Channel<>(codec, handler));
        return this;
    }
}
