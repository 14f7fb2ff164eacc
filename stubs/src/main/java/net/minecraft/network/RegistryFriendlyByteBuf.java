// Stand-in for Minecraft's RegistryFriendlyByteBuf: the real game cannot be had here.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** A growable byte buffer with separate write and read positions, using the game's wire formats (VarInt, length-prefixed UTF-8, NBT). */
public class RegistryFriendlyByteBuf {
    /** Registries are global in the stand-in, so every buffer sees the same built-in ones. */
    private final RegistryAccess registryAccess = new RegistryAccess();
    private byte[] data = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public RegistryAccess registryAccess() { return registryAccess; }

    public void writeByte(int value) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) value;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") exceeds writerIndex(" + writerIndex + ")");
        return data[readerIndex++];
    }

    public void writeBoolean(boolean value) { writeByte(value ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }

    public void writeLong(long value) { for (int shift = 56; shift >= 0; shift -= 8) writeByte((int) (value >>> shift)); }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = value << 8 | readByte() & 0xFF;
        return value;
    }

    public void writeInt(int value) { for (int shift = 24; shift >= 0; shift -= 8) writeByte(value >>> shift); }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) value = value << 8 | readByte() & 0xFF;
        return value;
    }

    public void writeDouble(double value) { writeLong(Double.doubleToLongBits(value)); }
    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public void writeUtf(String text) { writeUtf(text, Short.MAX_VALUE); }

    public void writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        for (byte b : bytes) writeByte(b);
    }

    public String readUtf() { return readUtf(Short.MAX_VALUE); }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3 || length < 0 || length > writerIndex - readerIndex) throw new IllegalArgumentException("Bad string length " + length);
        String text = new String(data, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (text.length() > maxLength) throw new IllegalArgumentException("The received string is longer than allowed " + maxLength);
        return text;
    }

    /** A compound tag (null is written as an empty one). */
    public void writeNbt(Tag tag) { writeTag(tag == null ? new CompoundTag() : tag); }

    /**
     * A 0 type byte throws here, where the game reads it as null, and a non-compound root gives
     * ClassCastException instead of the game's DecoderException.
     */
    public CompoundTag readNbt() { return (CompoundTag) readTag(readByte()); }

    private void writeTag(Tag tag) {
        writeByte(tag.getId());
        writePayload(tag);
    }

    /**
     * Lengths here are VarInts and strings are VarInt-prefixed UTF-8, while the game's NBT uses
     * 4-byte int lengths for lists and arrays and 2-byte-length modified UTF-8 for strings, so
     * these bytes differ from the game's.
     */
    private void writePayload(Tag tag) {
        if (tag instanceof CompoundTag c) {
            for (String key : c.getAllKeys()) {
                writeByte(c.get(key).getId());
                writeUtf(key);
                writePayload(c.get(key));
            }
            writeByte(0);
        } else if (tag instanceof ListTag l) {
            writeByte(l.getElementType());
            writeVarInt(l.size());
            for (Tag element : l) writePayload(element);
        } else if (tag instanceof StringTag s) {
            writeUtf(s.getAsString());
        } else if (tag instanceof IntArrayTag a) {
            writeVarInt(a.getAsIntArray().length);
            for (int v : a.getAsIntArray()) writeInt(v);
        } else if (tag instanceof LongArrayTag a) {
            writeVarInt(a.getAsLongArray().length);
            for (long v : a.getAsLongArray()) writeLong(v);
        } else if (tag instanceof ByteTag b) {
            writeByte(b.getAsByte());
        } else if (tag instanceof IntTag i) {
            writeInt(i.getAsInt());
        } else {
            writeLong(((LongTag) tag).getAsLong());
        }
    }

    /**
     * No size quota or nesting-depth limit applies, unlike the game's packet NBT reader.
     */
    private Tag readTag(byte type) {
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (byte t = readByte(); t != 0; t = readByte()) {
                    String key = readUtf();
                    c.put(key, readTag(t));
                }
                return c;
            }
            case Tag.TAG_LIST -> {
                byte elementType = readByte();
                ListTag l = new ListTag();
                for (int i = readVarInt(); i > 0; i--) l.add(readTag(elementType));
                return l;
            }
            case Tag.TAG_STRING -> { return StringTag.valueOf(readUtf()); }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = new int[readVarInt()];
                for (int i = 0; i < a.length; i++) a[i] = readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] a = new long[readVarInt()];
                for (int i = 0; i < a.length; i++) a[i] = readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_BYTE -> { return ByteTag.valueOf(readByte()); }
            case Tag.TAG_INT -> { return IntTag.valueOf(readInt()); }
            case Tag.TAG_LONG -> { return LongTag.valueOf(readLong()); }
            default -> throw new IllegalArgumentException("Unknown tag type " + type);
        }
    }
}
