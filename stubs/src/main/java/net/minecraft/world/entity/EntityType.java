// Stand-in for Minecraft's EntityType: the real game cannot be had here.
package net.minecraft.world.entity;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/** A kind of entity and its spawn category. */
public final class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("item", MobCategory.MISC);
    public static final EntityType<Player> PLAYER = new EntityType<>("player", MobCategory.MISC);

    private final String id;
    private final MobCategory category;

    public EntityType(String id, MobCategory category) {
        this.id = id;
        this.category = category;
    }

    public MobCategory getCategory() { return category; }

    @Override public String toString() { return id; }
}
