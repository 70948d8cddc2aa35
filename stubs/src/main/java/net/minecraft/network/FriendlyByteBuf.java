// Stand-in für den Host (Minecraft): VarInt, VarLong und UTF-8-Text über einem Netty-Puffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {

    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) {
        this.buf = buf;
    }

    public int readVarInt() {
        return (int) readVarLong(5);
    }

    public long readVarLong() {
        return readVarLong(10);
    }

    /** 7 Bit je Byte, niedrigste zuerst; das oberste Bit sagt, dass ein weiteres folgt. */
    private long readVarLong(int maxBytes) {
        long value = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt/VarLong zu lang");
    }

    public FriendlyByteBuf writeVarInt(int value) {
        // The int is taken unsigned, so a negative value takes all five bytes.
        return writeVarLong(value & 0xFFFFFFFFL);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return this;
    }

    /** Länge als VarInt, dann die Bytes. */
    public byte[] readByteArray() {
        byte[] bytes = new byte[readVarInt()];
        buf.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return new String(readByteArray(), StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeUtf(String text) {
        return writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }
}
