// Stand-in for Minecraft's PacketByteBuf: a growable byte buffer (in place of Netty's ByteBuf).
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class class_2540 {
    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    private void ensure(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
    }

    private byte next() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(1) exceeds writerIndex(" + writerIndex + ")");
        return data[readerIndex++];
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    public class_2540 writeByte(int b) {
        ensure(1);
        data[writerIndex++] = (byte) b;
        return this;
    }

    public byte readByte() {
        return next();
    }

    public class_2540 writeLong(long v) {
        for (int i = 7; i >= 0; i--) writeByte((int) (v >>> (i * 8)));
        return this;
    }

    public long readLong() {
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (next() & 0xFF);
        return v;
    }

    /** writeDouble */
    public class_2540 method_52940(double v) {
        return writeLong(Double.doubleToLongBits(v));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /** writeBoolean */
    public class_2540 method_52964(boolean v) {
        return writeByte(v ? 1 : 0);
    }

    public boolean readBoolean() {
        return next() != 0;
    }

    /** writeVarInt */
    public class_2540 method_10804(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    /** readVarInt */
    public int method_10816() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = next();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    /** writeVarLong */
    public class_2540 method_10791(long v) {
        while ((v & ~0x7FL) != 0) {
            writeByte((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
        return writeByte((int) v);
    }

    /** readVarLong */
    public long method_10792() {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new RuntimeException("VarLong too big");
            byte b = next();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    /** writeString */
    public class_2540 method_10814(String s) {
        // No length limit is checked when writing; Minecraft's writeString rejects a string longer
        // than 32767 characters with an EncoderException.
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    /** readString */
    public String method_19772() {
        // Only the readable bytes bound the length here; Minecraft's readString also fails on more
        // than 32767 characters, with a DecoderException.
        int len = method_10816();
        if (len < 0 || len > readableBytes()) throw new RuntimeException("The received string length is longer than the buffer: " + len);
        String s = new String(data, readerIndex, len, StandardCharsets.UTF_8);
        readerIndex += len;
        return s;
    }

    /** writeIdentifier */
    public class_2540 method_10812(class_2960 id) {
        return method_10814(id.toString());
    }

    /** readIdentifier */
    public class_2960 method_10810() {
        return class_2960.method_60654(method_19772());
    }

    /** writeBlockPos */
    public class_2540 method_10807(class_2338 pos) {
        return writeLong(pos.method_10063());
    }

    /** readBlockPos */
    public class_2338 method_10811() {
        return class_2338.method_10092(readLong());
    }
}
