/*
 * Receives the server's status packet on the nnntracker:status channel and turns its raw bytes
 * into a Status record. The payload codec carries an opaque byte array; the handler decodes it and
 * then uses enqueueWork to pass the record to the consumer on the main game thread. The read order
 * has to match the server's write order field by field, since the bytes carry no field names.
 */
package de.melvelio.nnntracker.client;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Eingehender Statuskanal des NNN Trackers: der Server schickt seine Stats
 * als Byte-Array, das hier gelesen wird.
 */
public final class StatusChannel {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("nnntracker", "status");

    private StatusChannel() {}

    /** Meldet das Kanal-Handler-Paar am Mod-Bus an. */
    public static void register(IEventBus modBus, Consumer<Status> handler) {
        // Registered under version "1" and marked optional, so the connection is still allowed
        // when the server does not offer this channel.
        modBus.addListener((RegisterPayloadHandlersEvent event) ->
                event.registrar("1").optional().playToClient(Payload.TYPE, Payload.CODEC,
                        (Payload payload, IPayloadContext context) -> {
                    // Decoding happens before any work is queued, so a short buffer throws here
                    // when a read runs past its end.
                    Status status = read(payload.data());
                    context.enqueueWork(() -> handler.accept(status));
                }));
    }

    /**
     * Reads fields in record order: the phase string, four varints, three varlongs, three varints,
     * a varlong, a varint and the site URL; trailing bytes are ignored.
     */
    private static Status read(byte[] data) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        return new Status(buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarLong(), buf.readVarLong(), buf.readVarLong(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarLong(),
                buf.readVarInt(), buf.readUtf());
    }

    /** NNN-Status vom Server (Phase: before, running oder beendet). */
    public record Status(
            String phase, int day, int total, int daysUntil,
            int deaths, long blocksBroken, long blocksPlaced, long distanceCm,
            int jumps, int mobKills, int playerKills, long playtime,
            int joins, String siteUrl) {}

    /** Rohdaten des Statuspakets. */
    public record Payload(byte[] data) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(ID);
        public static final StreamCodec<ByteBuf, Payload> CODEC =
                ByteBufCodecs.BYTE_ARRAY.map(Payload::new, Payload::data);

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }
}
