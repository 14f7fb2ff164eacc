// Stand-in for Minecraft's Ingredient: the real game cannot be had here.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Some items, or an item tag; EMPTY matches only an empty slot. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), null);
    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toList(), null); }
    public static Ingredient of(TagKey<Item> tag) { return new Ingredient(List.of(), tag); }

    public ItemStack[] getItems() {
        return (tag == null ? items.stream() : BuiltInRegistries.ITEM.stream().filter(item -> BuiltInRegistries.ITEM.isIn(tag, item)))
                .map(ItemStack::new).toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack stack) {
        // In this stub a null stack throws here, because isEmpty is called on it; Minecraft's test
        // returns false for a null stack.
        if (isEmpty()) return stack.isEmpty();
        return tag != null ? stack.is(tag) : !stack.isEmpty() && items.contains(stack.getItem());
    }

    public boolean hasNoItems() { return getItems().length == 0; }

    public boolean isEmpty() { return tag == null && items.isEmpty(); }
}
