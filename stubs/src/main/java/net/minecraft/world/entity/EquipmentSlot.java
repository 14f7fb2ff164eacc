// Stand-in for Minecraft's EquipmentSlot: the real game cannot be had here.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0), OFFHAND(Type.HAND, 1), FEET(Type.HUMANOID_ARMOR, 0), LEGS(Type.HUMANOID_ARMOR, 1), CHEST(Type.HUMANOID_ARMOR, 2), HEAD(Type.HUMANOID_ARMOR, 3);

    private final Type type;
    private final int index;

    EquipmentSlot(Type type, int index) {
        this.type = type;
        this.index = index;
    }

    public Type getType() { return type; }
    /** Place within its kind: hands 0-1, armour 0 (feet) to 3 (head), as the player's armour list orders them. */
    public int getIndex() { return index; }

    public enum Type { HAND, HUMANOID_ARMOR }
}
