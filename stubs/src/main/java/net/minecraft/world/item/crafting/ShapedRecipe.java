// Stand-in for Minecraft's ShapedRecipe: the real game cannot be had here.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A width x height pattern of ingredients (row-major, already trimmed), matched as drawn or mirrored. */
public class ShapedRecipe implements CraftingRecipe {
    private final CraftingBookCategory category;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    /**
     * The group argument is dropped here, unlike the game's ShapedRecipe, which keeps it and
     * returns it from getGroup.
     */
    public ShapedRecipe(String group, CraftingBookCategory category, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.category = category;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    @Override public CraftingBookCategory category() { return category; }
    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public boolean canCraftInDimensions(int width, int height) { return width >= this.width && height >= this.height; }
    @Override public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SHAPED_RECIPE; }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return input.width() == width && input.height() == height && (matches(input, false) || matches(input, true));
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            Ingredient ingredient = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
            if (!ingredient.test(input.getItem(x, y))) return false;
        }
        return true;
    }

    /** Reads the game's crafting_shaped JSON (pattern, key, result); over the network, ingredients travel as item ids. */
    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        private static final MapCodec<ShapedRecipe> CODEC = json -> {
            List<String> rows = json.getAsJsonArray("pattern").asList().stream().map(JsonElement::getAsString).toList();
            Map<String, JsonElement> key = json.getAsJsonObject("key").asMap();
            // Rows are used as written, so blank edge rows or columns count; the game trims them,
            // reading the pattern " # " as width 1 where this gives 3.
            int width = rows.get(0).length();
            NonNullList<Ingredient> ingredients = NonNullList.withSize(width * rows.size(), Ingredient.EMPTY);
            for (int i = 0; i < ingredients.size(); i++) {
                char c = rows.get(i / width).charAt(i % width);
                if (c != ' ') ingredients.set(i, ingredient(key.get(String.valueOf(c))));
            }
            JsonObject result = json.getAsJsonObject("result");
            // Only the result's id and count are read here; the game also reads its components.
            return new ShapedRecipe(json.has("group") ? json.get("group").getAsString() : "",
                    json.has("category") ? CraftingBookCategory.valueOf(json.get("category").getAsString().toUpperCase(Locale.ROOT)) : CraftingBookCategory.MISC,
                    width, rows.size(), ingredients,
                    new ItemStack(item(result.get("id").getAsString()), result.has("count") ? result.get("count").getAsInt() : 1));
        };
        /**
         * Unlike the game, the packet carries no group and sends ingredients as bare item ids, not
         * full stacks.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = StreamCodec.of((buf, recipe) -> {
            buf.writeVarInt(recipe.category.ordinal());
            buf.writeVarInt(recipe.width);
            buf.writeVarInt(recipe.height);
            for (Ingredient ingredient : recipe.ingredients) {
                ItemStack[] items = ingredient.getItems();
                buf.writeVarInt(items.length);
                for (ItemStack stack : items) buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            }
            buf.writeUtf(BuiltInRegistries.ITEM.getKey(recipe.result.getItem()).toString());
            buf.writeVarInt(recipe.result.getCount());
        }, buf -> {
            CraftingBookCategory category = CraftingBookCategory.values()[buf.readVarInt()];
            int width = buf.readVarInt(), height = buf.readVarInt();
            NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
            for (int i = 0; i < ingredients.size(); i++) {
                Item[] items = new Item[buf.readVarInt()];
                for (int j = 0; j < items.length; j++) items[j] = item(buf.readUtf());
                ingredients.set(i, items.length == 0 ? Ingredient.EMPTY : Ingredient.of(items));
            }
            Item result = item(buf.readUtf());
            return new ShapedRecipe("", category, width, height, ingredients, new ItemStack(result, buf.readVarInt()));
        });

        private static Item item(String id) { return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)); }

        private static Ingredient ingredient(JsonElement json) {
            // A list entry is read only through its "item"; the game also accepts "tag" entries
            // inside a list.
            if (json instanceof JsonArray array) return Ingredient.of(array.asList().stream().map(e -> item(e.getAsJsonObject().get("item").getAsString())).toArray(Item[]::new));
            JsonObject object = json.getAsJsonObject();
            return object.has("tag") ? Ingredient.of(TagKey.create(Registries.ITEM, ResourceLocation.parse(object.get("tag").getAsString())))
                    : Ingredient.of(item(object.get("item").getAsString()));
        }

        @Override public MapCodec<ShapedRecipe> codec() { return CODEC; }
        @Override public StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> streamCodec() { return STREAM_CODEC; }
    }
}
