// Stand-in for Minecraft's Blocks: the real game cannot be had here.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockGrowFeatureEvent;

/** The vanilla blocks the mod names (plus a few members for the vanilla tags it asks about), registered as minecraft:<name>. */
public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noCollission()));
    public static final Block STONE = solid("stone");
    public static final Block GRANITE = solid("granite");
    public static final Block DIORITE = solid("diorite");
    public static final Block ANDESITE = solid("andesite");
    public static final Block DEEPSLATE = solid("deepslate");
    public static final Block POLISHED_DEEPSLATE = solid("polished_deepslate");
    public static final Block TUFF = solid("tuff");
    public static final Block CALCITE = solid("calcite");
    public static final Block DRIPSTONE_BLOCK = solid("dripstone_block");
    public static final Block SMOOTH_STONE = solid("smooth_stone");
    public static final Block BASALT = solid("basalt");
    public static final Block BLACKSTONE = solid("blackstone");
    public static final Block NETHERRACK = solid("netherrack");
    public static final Block OBSIDIAN = solid("obsidian");
    public static final Block CRYING_OBSIDIAN = solid("crying_obsidian");
    public static final Block MAGMA_BLOCK = solid("magma_block");
    public static final Block SANDSTONE = solid("sandstone");
    public static final Block RED_SANDSTONE = solid("red_sandstone");
    public static final Block TERRACOTTA = solid("terracotta");
    public static final Block WHITE_TERRACOTTA = solid("white_terracotta");
    public static final Block ORANGE_TERRACOTTA = solid("orange_terracotta");
    public static final Block MAGENTA_TERRACOTTA = solid("magenta_terracotta");
    public static final Block LIGHT_BLUE_TERRACOTTA = solid("light_blue_terracotta");
    public static final Block YELLOW_TERRACOTTA = solid("yellow_terracotta");
    public static final Block LIME_TERRACOTTA = solid("lime_terracotta");
    public static final Block PINK_TERRACOTTA = solid("pink_terracotta");
    public static final Block GRAY_TERRACOTTA = solid("gray_terracotta");
    public static final Block LIGHT_GRAY_TERRACOTTA = solid("light_gray_terracotta");
    public static final Block CYAN_TERRACOTTA = solid("cyan_terracotta");
    public static final Block PURPLE_TERRACOTTA = solid("purple_terracotta");
    public static final Block BLUE_TERRACOTTA = solid("blue_terracotta");
    public static final Block BROWN_TERRACOTTA = solid("brown_terracotta");
    public static final Block GREEN_TERRACOTTA = solid("green_terracotta");
    public static final Block RED_TERRACOTTA = solid("red_terracotta");
    public static final Block BLACK_TERRACOTTA = solid("black_terracotta");
    public static final Block COAL_ORE = solid("coal_ore");
    public static final Block IRON_ORE = solid("iron_ore");
    public static final Block COPPER_ORE = solid("copper_ore");
    public static final Block GOLD_ORE = solid("gold_ore");
    public static final Block REDSTONE_ORE = solid("redstone_ore");
    public static final Block EMERALD_ORE = solid("emerald_ore");
    public static final Block LAPIS_ORE = solid("lapis_ore");
    public static final Block DIAMOND_ORE = solid("diamond_ore");
    public static final Block DEEPSLATE_COAL_ORE = solid("deepslate_coal_ore");
    public static final Block DEEPSLATE_IRON_ORE = solid("deepslate_iron_ore");
    public static final Block DEEPSLATE_COPPER_ORE = solid("deepslate_copper_ore");
    public static final Block DEEPSLATE_GOLD_ORE = solid("deepslate_gold_ore");
    public static final Block DEEPSLATE_REDSTONE_ORE = solid("deepslate_redstone_ore");
    public static final Block DEEPSLATE_EMERALD_ORE = solid("deepslate_emerald_ore");
    public static final Block DEEPSLATE_LAPIS_ORE = solid("deepslate_lapis_ore");
    public static final Block DEEPSLATE_DIAMOND_ORE = solid("deepslate_diamond_ore");
    public static final Block RAW_IRON_BLOCK = solid("raw_iron_block");
    public static final Block RAW_COPPER_BLOCK = solid("raw_copper_block");
    public static final Block RAW_GOLD_BLOCK = solid("raw_gold_block");
    public static final Block CUT_COPPER = solid("cut_copper");
    public static final Block DIRT = solid("dirt");
    public static final Block COARSE_DIRT = solid("coarse_dirt");
    public static final Block ROOTED_DIRT = solid("rooted_dirt");
    public static final Block PODZOL = solid("podzol");
    public static final Block MYCELIUM = solid("mycelium");
    /**
     * A plain solid block here, with no random ticks; Minecraft's GrassBlock spreads to nearby
     * dirt and turns back to dirt when covered.
     */
    public static final Block GRASS_BLOCK = solid("grass_block");
    public static final Block MUD = solid("mud");
    public static final Block CLAY = solid("clay");
    public static final Block MOSS_BLOCK = solid("moss_block");
    public static final Block SAND = register("sand", new FallingBlock(Properties.of()));
    public static final Block RED_SAND = register("red_sand", new FallingBlock(Properties.of()));
    public static final Block GRAVEL = register("gravel", new FallingBlock(Properties.of()));
    public static final Block FARMLAND = register("farmland", new FarmBlock(Properties.of().randomTicks()));
    public static final Block SNOW_BLOCK = solid("snow_block");
    /**
     * A plain replaceable block with no LAYERS property here; Minecraft's snow is a SnowLayerBlock
     * with 1 to 8 layers, and only a single layer can be replaced.
     */
    public static final Block SNOW = register("snow", new Block(Properties.of().replaceable()));
    public static final Block ICE = solid("ice");
    public static final Block PACKED_ICE = solid("packed_ice");
    public static final Block BLUE_ICE = solid("blue_ice");
    public static final Block FROSTED_ICE = solid("frosted_ice");
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass", new TransparentBlock(Properties.of().noOcclusion()));
    public static final Block LIME_STAINED_GLASS = register("lime_stained_glass", new TransparentBlock(Properties.of().noOcclusion()));
    public static final Block SEA_LANTERN = solid("sea_lantern");
    public static final Block LANTERN = register("lantern", new Block(Properties.of().noOcclusion()));
    public static final Block TORCH = register("torch", new Block(Properties.of().noCollission()));
    public static final Block WALL_TORCH = register("wall_torch", withProperties(Properties.of().noCollission(), BlockStateProperties.HORIZONTAL_FACING));
    public static final Block FIRE = register("fire", new Block(Properties.of().noCollission().replaceable()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(Properties.of().noOcclusion()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(Properties.of().noOcclusion()));
    public static final Block CANDLE = register("candle", new CandleBlock(Properties.of().noOcclusion()));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(BlockSetType.IRON, Properties.of().noOcclusion()));
    public static final Block COPPER_DOOR = register("copper_door", new DoorBlock(BlockSetType.COPPER, Properties.of().noOcclusion()));
    /**
     * Minecraft's button also has a FACE property for the floor, wall or ceiling it is fixed to,
     * which this stub lacks.
     */
    public static final Block POLISHED_BLACKSTONE_BUTTON = register("polished_blackstone_button", withProperties(Properties.of().noCollission(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED));
    public static final Block POLISHED_BLACKSTONE_PRESSURE_PLATE = register("polished_blackstone_pressure_plate", withProperties(Properties.of().noCollission(), BlockStateProperties.POWERED));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().replaceable().noCollission()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().replaceable().noCollission().randomTicks()));
    /**
     * Minecraft's log is a RotatedPillarBlock with an AXIS property; this one has no state
     * properties.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().ignitedByLava()));
    /**
     * Minecraft's leaves also have DISTANCE and WATERLOGGED properties and decay on random ticks
     * when not persistent; this one has only PERSISTENT and never decays.
     */
    public static final Block OAK_LEAVES = register("oak_leaves", withProperties(Properties.of().ignitedByLava(), BlockStateProperties.PERSISTENT));
    public static final Block OAK_SAPLING = register("oak_sapling", sapling(plant().randomTicks()));
    public static final Block DANDELION = register("dandelion", new BushBlock(plant()));
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(plant().replaceable()));
    /**
     * A single-block plant here, like large_fern below; Minecraft's tall grass is a two-block
     * DoublePlantBlock with a HALF property.
     */
    public static final Block TALL_GRASS = register("tall_grass", new BushBlock(plant().replaceable()));
    public static final Block FERN = register("fern", new BushBlock(plant().replaceable()));
    public static final Block LARGE_FERN = register("large_fern", new BushBlock(plant().replaceable()));
    public static final Block DEAD_BUSH = register("dead_bush", new BushBlock(plant().replaceable()));
    public static final Block AZALEA = register("azalea", new BushBlock(plant()));
    public static final Block FLOWERING_AZALEA = register("flowering_azalea", new BushBlock(plant()));
    public static final Block MANGROVE_PROPAGULE = register("mangrove_propagule", new BushBlock(plant()));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new BushBlock(plant()));
    public static final Block RED_MUSHROOM = register("red_mushroom", new BushBlock(plant()));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new BushBlock(plant()));
    public static final Block BAMBOO = solid("bamboo");
    /**
     * A plain solid block here, while Minecraft's CactusBlock has an AGE property, grows on random
     * ticks and hurts entities that touch it.
     */
    public static final Block CACTUS = solid("cactus");
    public static final Block SPORE_BLOSSOM = register("spore_blossom", new Block(plant()));
    public static final Block SMALL_DRIPLEAF = register("small_dripleaf", new Block(plant()));
    public static final Block BIG_DRIPLEAF = solid("big_dripleaf");
    public static final Block BIG_DRIPLEAF_STEM = register("big_dripleaf_stem", new Block(plant()));
    public static final Block HANGING_ROOTS = register("hanging_roots", new Block(plant().replaceable()));
    public static final Block VINE = register("vine", new Block(plant().replaceable()));
    public static final Block LILY_PAD = solid("lily_pad");
    public static final Block SEAGRASS = register("seagrass", underwater(plant().replaceable()));
    public static final Block TALL_SEAGRASS = register("tall_seagrass", underwater(plant().replaceable()));
    public static final Block KELP = register("kelp", underwater(plant()));
    public static final Block KELP_PLANT = register("kelp_plant", underwater(plant()));
    public static final Block PUMPKIN = solid("pumpkin");
    public static final Block MELON = solid("melon");
    public static final Block ATTACHED_PUMPKIN_STEM = register("attached_pumpkin_stem", new BushBlock(plant()));
    public static final Block ATTACHED_MELON_STEM = register("attached_melon_stem", new BushBlock(plant()));
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", new StemBlock(() -> PUMPKIN, () -> ATTACHED_PUMPKIN_STEM, plant().randomTicks()));
    public static final Block MELON_STEM = register("melon_stem", new StemBlock(() -> MELON, () -> ATTACHED_MELON_STEM, plant().randomTicks()));
    public static final Block WHEAT = register("wheat", new CropBlock(plant().randomTicks()));
    public static final Block CARROTS = register("carrots", new CropBlock(plant().randomTicks()));
    public static final Block POTATOES = register("potatoes", new CropBlock(plant().randomTicks()));
    public static final Block BEETROOTS = register("beetroots", new CropBlock(plant().randomTicks()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(plant().randomTicks()));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(plant().randomTicks()));

    static {
        tag(BlockTags.LOGS, OAK_LOG);
        tag(BlockTags.LEAVES, OAK_LEAVES);
        tag(BlockTags.SAPLINGS, OAK_SAPLING, AZALEA, FLOWERING_AZALEA, MANGROVE_PROPAGULE);
        tag(BlockTags.FLOWERS, DANDELION, FLOWERING_AZALEA, MANGROVE_PROPAGULE, SPORE_BLOSSOM);
        tag(BlockTags.CROPS, WHEAT, CARROTS, POTATOES, BEETROOTS, MELON_STEM, PUMPKIN_STEM);
        tag(BlockTags.CANDLES, CANDLE);
        tag(BlockTags.CAMPFIRES, CAMPFIRE, SOUL_CAMPFIRE);
    }

    private static <T extends Block> T register(String name, T block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }

    private static Block solid(String name) {
        return register(name, new Block(Properties.of()));
    }

    private static Properties plant() {
        return Properties.of().noCollission();
    }

    /** A plain block with the given state properties. */
    private static Block withProperties(Properties properties, Property<?>... stateProperties) {
        return new Block(properties) {
            @Override
            protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                builder.add(stateProperties);
            }
        };
    }

    /** A sapling: one random tick in seven grows it into a small oak (4 logs and a leaf crown), unless a
     * BlockGrowFeatureEvent listener cancels the growth. */
    private static Block sapling(Properties properties) {
        return new BushBlock(properties) {
            @Override
            protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
                // nextInt(7) gives 0 to 6, so only a 0 goes on. Unlike Minecraft's sapling, there
                // is no light check and no second STAGE: the first success writes a fixed four-log
                // trunk and one leaf block over whatever is there. Minecraft's oak tree varies in
                // height and needs room to grow.
                if (random.nextInt(7) != 0 || NeoForge.EVENT_BUS.post(new BlockGrowFeatureEvent(level, pos)).isCanceled()) return;
                for (int y = 0; y < 4; y++) level.setBlock(pos.above(y), OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(pos.above(4), OAK_LEAVES.defaultBlockState(), Block.UPDATE_ALL);
            }
        };
    }

    /** A plant that always stands in water. */
    private static Block underwater(Properties properties) {
        return new Block(properties) {
            @Override
            protected FluidState getFluidState(BlockState state) {
                return Fluids.WATER.defaultFluidState();
            }
        };
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        for (Block block : blocks) BuiltInRegistries.BLOCK.bind(tag, block);
    }
}
