// Stand-in for Minecraft's Items: the real game cannot be had here.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, registered in BuiltInRegistries.ITEM when this class loads. */
public final class Items {
    /**
     * AIR is a plain BlockItem here, not Minecraft's AirItem.
     */
    public static final Item AIR = block("air", Blocks.AIR);
    public static final Item ANDESITE = block("andesite", Blocks.ANDESITE);
    public static final Item AZALEA = block("azalea", Blocks.AZALEA);
    public static final Item BASALT = block("basalt", Blocks.BASALT);
    public static final Item BLACKSTONE = block("blackstone", Blocks.BLACKSTONE);
    public static final Item CLAY = block("clay", Blocks.CLAY);
    public static final Item COARSE_DIRT = block("coarse_dirt", Blocks.COARSE_DIRT);
    public static final Item DEEPSLATE = block("deepslate", Blocks.DEEPSLATE);
    public static final Item DIORITE = block("diorite", Blocks.DIORITE);
    public static final Item DIRT = block("dirt", Blocks.DIRT);
    public static final Item FLOWERING_AZALEA = block("flowering_azalea", Blocks.FLOWERING_AZALEA);
    public static final Item GRANITE = block("granite", Blocks.GRANITE);
    public static final Item GRASS_BLOCK = block("grass_block", Blocks.GRASS_BLOCK);
    public static final Item GRAVEL = block("gravel", Blocks.GRAVEL);
    public static final Item MANGROVE_PROPAGULE = block("mangrove_propagule", Blocks.MANGROVE_PROPAGULE);
    public static final Item MOSS_BLOCK = block("moss_block", Blocks.MOSS_BLOCK);
    public static final Item MUD = block("mud", Blocks.MUD);
    public static final Item RED_SAND = block("red_sand", Blocks.RED_SAND);
    public static final Item RED_SANDSTONE = block("red_sandstone", Blocks.RED_SANDSTONE);
    public static final Item ROOTED_DIRT = block("rooted_dirt", Blocks.ROOTED_DIRT);
    public static final Item SAND = block("sand", Blocks.SAND);
    public static final Item SANDSTONE = block("sandstone", Blocks.SANDSTONE);
    public static final Item STONE = block("stone", Blocks.STONE);
    public static final Item SUGAR_CANE = block("sugar_cane", Blocks.SUGAR_CANE);
    public static final Item TERRACOTTA = block("terracotta", Blocks.TERRACOTTA);
    // Flame blocks a player holds (the combustion rules refuse them on a dead planet).
    public static final Item TORCH = block("torch", Blocks.TORCH);
    public static final Item CANDLE = block("candle", Blocks.CANDLE);
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new ItemNameBlockItem(Blocks.WHEAT, new Item.Properties()));
    /**
     * CARROT, POTATO and SWEET_BERRIES carry no food properties here, though all three are edible
     * in Minecraft.
     */
    public static final Item CARROT = register("carrot", new ItemNameBlockItem(Blocks.CARROTS, new Item.Properties()));
    public static final Item POTATO = register("potato", new ItemNameBlockItem(Blocks.POTATOES, new Item.Properties()));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new ItemNameBlockItem(Blocks.BEETROOTS, new Item.Properties()));
    public static final Item MELON_SEEDS = register("melon_seeds", new ItemNameBlockItem(Blocks.MELON_STEM, new Item.Properties()));
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds", new ItemNameBlockItem(Blocks.PUMPKIN_STEM, new Item.Properties()));
    public static final Item SWEET_BERRIES = register("sweet_berries", new ItemNameBlockItem(Blocks.SWEET_BERRY_BUSH, new Item.Properties()));
    public static final Item IRON_DOOR = register("iron_door", new DoubleHighBlockItem(Blocks.IRON_DOOR, new Item.Properties()));
    public static final Item POLISHED_BLACKSTONE_BUTTON = block("polished_blackstone_button", Blocks.POLISHED_BLACKSTONE_BUTTON);
    /**
     * CHEST, FURNACE, COBBLESTONE and the other block names made by item(...) are plain Items
     * here, not BlockItems as in Minecraft; so are REDSTONE, PITCHER_POD and TORCHFLOWER_SEEDS,
     * which place a block in Minecraft.
     */
    public static final Item BEACON = item("beacon", 64);
    public static final Item BUCKET = item("bucket", 16);
    public static final Item CHARCOAL = item("charcoal", 64);
    public static final Item CHEST = item("chest", 64);
    public static final Item CHISELED_RED_SANDSTONE = item("chiseled_red_sandstone", 64);
    public static final Item CHISELED_SANDSTONE = item("chiseled_sandstone", 64);
    public static final Item CLOCK = item("clock", 64);
    public static final Item COAL = item("coal", 64);
    public static final Item COAL_BLOCK = item("coal_block", 64);
    public static final Item COBBLED_DEEPSLATE = item("cobbled_deepslate", 64);
    public static final Item COBBLESTONE = item("cobblestone", 64);
    public static final Item COMPARATOR = item("comparator", 64);
    public static final Item CRAFTING_TABLE = item("crafting_table", 64);
    public static final Item CUT_RED_SANDSTONE = item("cut_red_sandstone", 64);
    public static final Item CUT_SANDSTONE = item("cut_sandstone", 64);
    public static final Item DIAMOND = item("diamond", 64);
    public static final Item ENDER_EYE = item("ender_eye", 64);
    public static final Item FIRE_CHARGE = item("fire_charge", 64);
    public static final Item FURNACE = item("furnace", 64);
    public static final Item GLASS_BOTTLE = item("glass_bottle", 64);
    public static final Item GLOWSTONE = item("glowstone", 64);
    public static final Item GLOWSTONE_DUST = item("glowstone_dust", 64);
    public static final Item GOLD_INGOT = item("gold_ingot", 64);
    public static final Item HOPPER = item("hopper", 64);
    public static final Item IRON_INGOT = item("iron_ingot", 64);
    public static final Item IRON_NUGGET = item("iron_nugget", 64);
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
    public static final Item NETHERITE_INGOT = item("netherite_ingot", 64);
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = item("netherite_upgrade_smithing_template", 64);
    public static final Item OAK_LOG = block("oak_log", Blocks.OAK_LOG);
    public static final Item OAK_SAPLING = block("oak_sapling", Blocks.OAK_SAPLING);
    public static final Item PISTON = item("piston", 64);
    public static final Item PITCHER_POD = item("pitcher_pod", 64);
    // Named by the mod's workshop recipe data (synthetic_quartz.json).
    public static final Item QUARTZ = item("quartz", 64);
    public static final Item REDSTONE = item("redstone", 64);
    public static final Item REDSTONE_TORCH = item("redstone_torch", 64);
    public static final Item SCAFFOLDING = item("scaffolding", 64);
    public static final Item SMOOTH_RED_SANDSTONE = item("smooth_red_sandstone", 64);
    public static final Item SMOOTH_SANDSTONE = item("smooth_sandstone", 64);
    public static final Item TORCHFLOWER_SEEDS = item("torchflower_seeds", 64);
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1).craftRemainder(BUCKET)));
    /**
     * These two are plain Items with only a durability, not Minecraft's FlintAndSteelItem and
     * PickaxeItem.
     */
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(new Item.Properties().durability(250)));
    public static final Item LEATHER_HELMET = armor("leather_helmet", ArmorMaterials.LEATHER, ArmorItem.Type.HELMET);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", ArmorMaterials.LEATHER, ArmorItem.Type.LEGGINGS);
    public static final Item LEATHER_BOOTS = armor("leather_boots", ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", ArmorMaterials.CHAIN, ArmorItem.Type.HELMET);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", ArmorMaterials.CHAIN, ArmorItem.Type.LEGGINGS);
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", ArmorMaterials.CHAIN, ArmorItem.Type.BOOTS);
    public static final Item IRON_HELMET = armor("iron_helmet", ArmorMaterials.IRON, ArmorItem.Type.HELMET);
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE);
    public static final Item IRON_LEGGINGS = armor("iron_leggings", ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS);
    public static final Item IRON_BOOTS = armor("iron_boots", ArmorMaterials.IRON, ArmorItem.Type.BOOTS);
    public static final Item GOLDEN_HELMET = armor("golden_helmet", ArmorMaterials.GOLD, ArmorItem.Type.HELMET);
    public static final Item GOLDEN_CHESTPLATE = armor("golden_chestplate", ArmorMaterials.GOLD, ArmorItem.Type.CHESTPLATE);
    public static final Item GOLDEN_LEGGINGS = armor("golden_leggings", ArmorMaterials.GOLD, ArmorItem.Type.LEGGINGS);
    public static final Item GOLDEN_BOOTS = armor("golden_boots", ArmorMaterials.GOLD, ArmorItem.Type.BOOTS);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE);
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS);
    public static final Item TURTLE_HELMET = armor("turtle_helmet", ArmorMaterials.TURTLE, ArmorItem.Type.HELMET);

    static {
        // Only eight fuels are listed, while Minecraft burns more, such as OAK_LOG for 300 ticks,
        // which gets no entry here.
        Item.BURN_TIMES.put(COAL, 1600);
        Item.BURN_TIMES.put(CHARCOAL, 1600);
        Item.BURN_TIMES.put(COAL_BLOCK, 16000);
        Item.BURN_TIMES.put(LAVA_BUCKET, 20000);
        Item.BURN_TIMES.put(CHEST, 300);
        Item.BURN_TIMES.put(CRAFTING_TABLE, 300);
        Item.BURN_TIMES.put(OAK_SAPLING, 100);
        Item.BURN_TIMES.put(SCAFFOLDING, 50);
        // The vanilla data pack's item tags, for the items above.
        tag(ItemTags.SAPLINGS, OAK_SAPLING, AZALEA, FLOWERING_AZALEA, MANGROVE_PROPAGULE);
        // Minecraft's terracotta tag also holds the sixteen dyed terracottas, and its saplings tag
        // holds saplings beyond the four bound above, but here only the listed items are bound.
        tag(ItemTags.TERRACOTTA, TERRACOTTA);
    }

    private Items() { }

    private static void tag(TagKey<Item> tag, Item... items) { for (Item item : items) BuiltInRegistries.ITEM.bind(tag, item); }

    private static <T extends Item> T register(String id, T item) { return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(id), item); }
    private static Item item(String id, int maxStackSize) { return register(id, new Item(new Item.Properties().stacksTo(maxStackSize))); }
    private static Item block(String id, Block block) { return register(id, new BlockItem(block, new Item.Properties())); }
    private static Item armor(String id, ArmorMaterials material, ArmorItem.Type type) {
        // Armor gets no durability here, unlike Minecraft, where each piece can be damaged.
        Item item = register(id, new ArmorItem(material, type, new Item.Properties().stacksTo(1)));
        tag(switch (type) {
            case HELMET -> ItemTags.HEAD_ARMOR;
            case CHESTPLATE -> ItemTags.CHEST_ARMOR;
            case LEGGINGS -> ItemTags.LEG_ARMOR;
            case BOOTS -> ItemTags.FOOT_ARMOR;
        }, item);
        return item;
    }
}
