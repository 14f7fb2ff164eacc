// Stand-in for Minecraft's EntityType: the real game cannot be had here.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A kind of entity, its spawn category and (for those a spawner or spawn egg makes) its factory; registered as minecraft:<name>. */
public final class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = register("item", null, MobCategory.MISC);
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC);
    public static final EntityType<Cow> COW = register("cow", Cow::new, MobCategory.CREATURE);
    public static final EntityType<Pillager> PILLAGER = register("pillager", Pillager::new, MobCategory.MONSTER);
    public static final EntityType<Ravager> RAVAGER = register("ravager", Ravager::new, MobCategory.MONSTER);

    private final EntityFactory<T> factory;
    private final MobCategory category;

    private EntityType(EntityFactory<T> factory, MobCategory category) {
        this.factory = factory;
        this.category = category;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, MobCategory category) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), new EntityType<>(factory, category));
    }

    public MobCategory getCategory() { return category; }

    /** A new entity of this type in the level (not yet added to it), or null for a type nothing spawns. */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
