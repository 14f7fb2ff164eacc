// Stand-in for Minecraft's StringTag: the real game cannot be had here.
package net.minecraft.nbt;

public record StringTag(String getAsString) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public String toString() { return '"' + getAsString.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
