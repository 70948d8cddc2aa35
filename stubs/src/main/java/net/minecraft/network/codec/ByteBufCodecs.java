// Stand-in für den Host (Minecraft): der Codec für Byte-Arrays.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {

    /** Länge als VarInt, dann die Bytes. */
    public static final StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = new StreamCodec<>() {
        @Override
        public byte[] decode(ByteBuf buf) {
            return new FriendlyByteBuf(buf).readByteArray();
        }

        @Override
        public void encode(ByteBuf buf, byte[] bytes) {
            new FriendlyByteBuf(buf).writeByteArray(bytes);
        }
    };
}
