/*
 * Declares the mod's content as static deferred registrations and connects them to the loader.
 * Blocks, items, block entity types, a chunk generator codec, recipe serializers and one creative
 * tab are each added to a DeferredRegister as suppliers that run later, when the matching registry
 * event fires. Static fields initialize top to bottom when the class loads, before the @Mod
 * constructor runs. So each register must be declared above the entries that use it, and a base
 * block above the shaped blocks that read its state. The constructor registers the common config,
 * attaches all six registers to the mod event bus and adds listeners, one of which,
 * registerCapabilities, exposes energy, item and fluid handlers of several block entities. Small
 * static helpers translate between tier numbers one to five and the tiered cargo rack and stack
 * upgrade items.
 */
package com.solnonex.planetaryterraforming;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;
import com.solnonex.planetaryterraforming.block.AirlockModuleDeployerBlock;
import com.solnonex.planetaryterraforming.block.BasicGeneratorBlock;
import com.solnonex.planetaryterraforming.block.CreativePowerSourceBlock;
import com.solnonex.planetaryterraforming.block.EndGatewayControllerBlock;
import com.solnonex.planetaryterraforming.block.EndGatewayDeployerBlock;
import com.solnonex.planetaryterraforming.block.EndGatewayPortalBlock;
import com.solnonex.planetaryterraforming.block.GreenhouseDeployerBlock;
import com.solnonex.planetaryterraforming.block.GreenhouseFarmlandBlock;
import com.solnonex.planetaryterraforming.block.HabitatControllerBlock;
import com.solnonex.planetaryterraforming.block.HabitatExpansionDeployerBlock;
import com.solnonex.planetaryterraforming.block.HabitatFluidPortBlock;
import com.solnonex.planetaryterraforming.block.HabitatFluidTankBlock;
import com.solnonex.planetaryterraforming.block.HabitatLifeSupportPanelBlock;
import com.solnonex.planetaryterraforming.block.HabitatLogisticsCoreBlock;
import com.solnonex.planetaryterraforming.block.HabitatLogisticsPortBlock;
import com.solnonex.planetaryterraforming.block.HabitatLogisticsTerminalBlock;
import com.solnonex.planetaryterraforming.block.HabitatPowerConnectorBlock;
import com.solnonex.planetaryterraforming.block.HabitatPressureDoorBlock;
import com.solnonex.planetaryterraforming.block.IndustrialGeneratorBlock;
import com.solnonex.planetaryterraforming.block.LogisticsModuleDeployerBlock;
import com.solnonex.planetaryterraforming.block.PioneerTreeFarmBlock;
import com.solnonex.planetaryterraforming.block.PioneerTreeFarmFrameBlock;
import com.solnonex.planetaryterraforming.block.PowerModuleDeployerBlock;
import com.solnonex.planetaryterraforming.block.PoweredOxygenGeneratorBlock;
import com.solnonex.planetaryterraforming.block.PrimitiveOxygenGeneratorBlock;
import com.solnonex.planetaryterraforming.block.RemoteLogisticsInterfaceBlock;
import com.solnonex.planetaryterraforming.block.ShipCatwalkBlock;
import com.solnonex.planetaryterraforming.block.ShipCeilingLightBlock;
import com.solnonex.planetaryterraforming.block.ShipFacingBlock;
import com.solnonex.planetaryterraforming.block.StarterHabitatDeployerBlock;
import com.solnonex.planetaryterraforming.block.TerraformerBlock;
import com.solnonex.planetaryterraforming.block.TransferPipeBlock;
import com.solnonex.planetaryterraforming.block.WorkshopMachineBlock;
import com.solnonex.planetaryterraforming.block.WorkshopMachineInterfaceBlock;
import com.solnonex.planetaryterraforming.block.WorkshopModuleDeployerBlock;
import com.solnonex.planetaryterraforming.blockentity.AirlockModuleDeployerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.BasicGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.CreativePowerSourceBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.EndGatewayControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.GreenhouseDeployerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatExpansionDeployerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatFluidPortBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatFluidTankBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatLifeSupportPanelBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatLogisticsCoreBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatLogisticsPortBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatPowerConnectorBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.IndustrialGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.LogisticsModuleDeployerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.PioneerTreeFarmBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.PowerModuleDeployerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.PoweredOxygenGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.PrimitiveOxygenGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.RemoteLogisticsInterfaceBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.StarterHabitatDeployerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.TerraformerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.TransferPipeBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineInterfaceBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopModuleDeployerBlockEntity;
import com.solnonex.planetaryterraforming.chunk.ChunkloadingManager;
import com.solnonex.planetaryterraforming.item.ChunkloadingUpgradeItem;
import com.solnonex.planetaryterraforming.item.FieldManualItem;
import com.solnonex.planetaryterraforming.item.HabitatUpgradeItem;
import com.solnonex.planetaryterraforming.item.HabitatWallConnectorItem;
import com.solnonex.planetaryterraforming.item.LogisticsNetworkLinkCard;
import com.solnonex.planetaryterraforming.item.MachineUpgradeItem;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.item.RespiratorItem;
import com.solnonex.planetaryterraforming.item.RespiratorTier;
import com.solnonex.planetaryterraforming.item.ThermalLiningItem;
import com.solnonex.planetaryterraforming.item.ThermalLiningType;
import com.solnonex.planetaryterraforming.item.UniversalNetworkCard;
import com.solnonex.planetaryterraforming.item.WirelessLogisticsTerminalItem;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineKind;
import com.solnonex.planetaryterraforming.menu.TerraformerMenuRegistry;
import com.solnonex.planetaryterraforming.recipe.OxygenTankNetheriteSmithingRecipe;
import com.solnonex.planetaryterraforming.recipe.OxygenTankUpgradeRecipe;
import com.solnonex.planetaryterraforming.recipe.PressureSealInstallationRecipe;
import com.solnonex.planetaryterraforming.recipe.RespiratorInstallationRecipe;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeRegistry;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeTier;
import com.solnonex.planetaryterraforming.worldgen.DeadPlanetChunkGenerator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * Main mod entry point. All registrations live here.
 *
 * Registries used:
 *   BLOCKS           — all mod blocks
 *   CHUNK_GENERATORS — the dead planet chunk generator
 *   ITEMS            — all mod items (including BlockItems for most blocks)
 *   BLOCK_ENTITY_TYPES — block entity types for blocks that have one
 *   CREATIVE_MODE_TABS — creative tab for the mod
 *   RECIPE_SERIALIZERS — custom recipe serializers
 */
@Mod(PlanetaryTerraforming.MODID)
public class PlanetaryTerraforming {

    public static final String MODID = "planetaryterraforming";
    /**
     * LogUtils.getLogger() names the logger after the class that calls it, so messages logged here
     * are tagged with this class. The field is public and static so other classes can share it;
     * the constructor logs one info line through it.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    // =========================================================================
    // DEFERRED REGISTERS
    // =========================================================================

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(MODID);

    /**
     * Holds codecs rather than generator instances. The chunk generator registry maps an id to the
     * MapCodec that decodes that generator from world or dimension data, so generator objects are
     * produced by decoding with the registered codec, not built by this register.
     */
    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(BuiltInRegistries.CHUNK_GENERATOR, MODID);

    /**
     * Binds the path dead_planet to DeadPlanetChunkGenerator.CODEC. The supplier returns that
     * existing static codec instead of building a new one, and dimension data selects this
     * generator by naming planetaryterraforming:dead_planet as its generator type.
     */
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<DeadPlanetChunkGenerator>> DEAD_PLANET_CHUNK_GENERATOR =
            CHUNK_GENERATORS.register("dead_planet", () -> DeadPlanetChunkGenerator.CODEC);

    /**
     * The Items form of DeferredRegister supplies the helpers used below: registerSimpleBlockItem
     * wraps a block in a plain BlockItem, registerSimpleItem builds a plain Item from the given
     * properties, and registerItem hands fresh Item.Properties to a factory. The constructor lets
     * TerraformerUpgradeRegistry add further entries to this same register before it is attached
     * to the bus.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(MODID);

    /**
     * Each block entity type registered here names the blocks it may live on. Several types below
     * list more than one block, so one block entity class serves several block variants and one
     * capability registration covers them all.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);

    /**
     * Holds TERRAFORMING_TAB, the only entry registered to it here. The tab's contents and their
     * order come from its displayItems callback, not from the order of the item registrations in
     * this class.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /** Custom recipe serializers — oxygen tank upgrades and armor installations. */
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, MODID);

    /**
     * The iron, gold and diamond upgrade serializers all build OxygenTankUpgradeRecipe and differ
     * only in the tier passed in. SimpleCraftingRecipeSerializer hands its factory just the
     * crafting book category read from the recipe, so the tier is fixed by which serializer id a
     * recipe names: a recipe of type planetaryterraforming:gold_oxygen_tank_upgrade becomes new
     * OxygenTankUpgradeRecipe(category, GOLD). The copper tier has no upgrade serializer here, and
     * the netherite tier goes through the smithing serializer below.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<OxygenTankUpgradeRecipe>>
            IRON_OXYGEN_TANK_UPGRADE_RECIPE =
            RECIPE_SERIALIZERS.register("iron_oxygen_tank_upgrade",
                    () -> new SimpleCraftingRecipeSerializer<>(cat ->
                            new OxygenTankUpgradeRecipe(cat, TerraformerUpgradeTier.IRON)));

    /**
     * Same construction as the iron serializer, fixed to TerraformerUpgradeTier.GOLD; recipes
     * select it by the id gold_oxygen_tank_upgrade.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<OxygenTankUpgradeRecipe>>
            GOLD_OXYGEN_TANK_UPGRADE_RECIPE =
            RECIPE_SERIALIZERS.register("gold_oxygen_tank_upgrade",
                    () -> new SimpleCraftingRecipeSerializer<>(cat ->
                            new OxygenTankUpgradeRecipe(cat, TerraformerUpgradeTier.GOLD)));

    /**
     * Fixed to TerraformerUpgradeTier.DIAMOND and selected by diamond_oxygen_tank_upgrade. The
     * three crafting upgrade ids must stay distinct, because the tier reaches the recipe only
     * through which id was named.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<OxygenTankUpgradeRecipe>>
            DIAMOND_OXYGEN_TANK_UPGRADE_RECIPE =
            RECIPE_SERIALIZERS.register("diamond_oxygen_tank_upgrade",
                    () -> new SimpleCraftingRecipeSerializer<>(cat ->
                            new OxygenTankUpgradeRecipe(cat, TerraformerUpgradeTier.DIAMOND)));

    /**
     * Netherite is the only tank tier handled by a dedicated serializer class rather than
     * SimpleCraftingRecipeSerializer. The constructor reference builds a new
     * OxygenTankNetheriteSmithingRecipe.Serializer when the recipe serializer registry event runs,
     * and the recipe format it reads is defined by that nested class.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<OxygenTankNetheriteSmithingRecipe>>
            NETHERITE_OXYGEN_TANK_SMITHING_RECIPE =
            RECIPE_SERIALIZERS.register("netherite_oxygen_tank_smithing", OxygenTankNetheriteSmithingRecipe.Serializer::new);

    /**
     * Four pressure seal serializers share PressureSealInstallationRecipe, and each fixes one
     * armor piece, HEAD, CHEST, LEGS or FEET, at registration. As with the tank upgrades, a recipe
     * picks its piece by naming one of these four ids, since the serializer passes only the
     * crafting category to the factory.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<PressureSealInstallationRecipe>>
            PRESSURE_SEAL_HELMET_RECIPE =
            RECIPE_SERIALIZERS.register("pressure_seal_helmet_install",
                    () -> new SimpleCraftingRecipeSerializer<>(cat ->
                            new PressureSealInstallationRecipe(cat, PressureSealInstallationRecipe.Piece.HEAD)));

    /**
     * CHEST variant, chosen by recipes of type pressure_seal_chestplate_install.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<PressureSealInstallationRecipe>>
            PRESSURE_SEAL_CHESTPLATE_RECIPE =
            RECIPE_SERIALIZERS.register("pressure_seal_chestplate_install",
                    () -> new SimpleCraftingRecipeSerializer<>(cat ->
                            new PressureSealInstallationRecipe(cat, PressureSealInstallationRecipe.Piece.CHEST)));

    /**
     * LEGS variant, chosen by pressure_seal_leggings_install.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<PressureSealInstallationRecipe>>
            PRESSURE_SEAL_LEGGINGS_RECIPE =
            RECIPE_SERIALIZERS.register("pressure_seal_leggings_install",
                    () -> new SimpleCraftingRecipeSerializer<>(cat ->
                            new PressureSealInstallationRecipe(cat, PressureSealInstallationRecipe.Piece.LEGS)));

    /**
     * FEET variant, chosen by pressure_seal_boots_install; the four ids map one to one onto the
     * four Piece constants used in these registrations.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<PressureSealInstallationRecipe>>
            PRESSURE_SEAL_BOOTS_RECIPE =
            RECIPE_SERIALIZERS.register("pressure_seal_boots_install",
                    () -> new SimpleCraftingRecipeSerializer<>(cat ->
                            new PressureSealInstallationRecipe(cat, PressureSealInstallationRecipe.Piece.FEET)));

    /**
     * Three respirator installation serializers share RespiratorInstallationRecipe and fix its
     * RespiratorTier: BASIC here, SEALED and ADVANCED below. These are the same three tiers given
     * to the OXYGEN_MASK, SEALED_RESPIRATOR and ADVANCED_RESPIRATOR items further down.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<RespiratorInstallationRecipe>>
            OXYGEN_MASK_HELMET_INSTALL_RECIPE =
            RECIPE_SERIALIZERS.register("oxygen_mask_helmet_install",
                    () -> new SimpleCraftingRecipeSerializer<>(cat ->
                            new RespiratorInstallationRecipe(cat, RespiratorTier.BASIC)));
    /**
     * SEALED tier; a recipe chooses it by naming sealed_respirator_helmet_install.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<RespiratorInstallationRecipe>>
            SEALED_RESPIRATOR_HELMET_INSTALL_RECIPE =
            RECIPE_SERIALIZERS.register("sealed_respirator_helmet_install",
                    () -> new SimpleCraftingRecipeSerializer<>(cat ->
                            new RespiratorInstallationRecipe(cat, RespiratorTier.SEALED)));
    /**
     * ADVANCED tier, chosen by advanced_respirator_helmet_install.
     */
    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<RespiratorInstallationRecipe>>
            ADVANCED_RESPIRATOR_HELMET_INSTALL_RECIPE =
            RECIPE_SERIALIZERS.register("advanced_respirator_helmet_install",
                    () -> new SimpleCraftingRecipeSerializer<>(cat ->
                            new RespiratorInstallationRecipe(cat, RespiratorTier.ADVANCED)));

    // =========================================================================
    // OXYGEN, POWER AND HABITAT DEPLOYERS
    // =========================================================================

    /** The Primitive Oxygen Generator. */
    public static final DeferredBlock<PrimitiveOxygenGeneratorBlock> PRIMITIVE_OXYGEN_GENERATOR =
            BLOCKS.registerBlock(
                    "primitive_oxygen_generator",
                    PrimitiveOxygenGeneratorBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.STONE)
                            .strength(3.0f)
                            .sound(SoundType.STONE)
            );

    /** Block entity type for PrimitiveOxygenGeneratorBlock. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PrimitiveOxygenGeneratorBlockEntity>>
            PRIMITIVE_OXYGEN_GENERATOR_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "primitive_oxygen_generator",
                    () -> BlockEntityType.Builder.of(
                            PrimitiveOxygenGeneratorBlockEntity::new,
                            PRIMITIVE_OXYGEN_GENERATOR.get()
                    ).build(null)
            );

    /** BlockItem for the primitive oxygen generator. */
    public static final DeferredItem<BlockItem> PRIMITIVE_OXYGEN_GENERATOR_ITEM =
            ITEMS.registerSimpleBlockItem("primitive_oxygen_generator", PRIMITIVE_OXYGEN_GENERATOR);

    /** The Powered Oxygen Generator — FE-driven oxygen producer. */
    public static final DeferredBlock<PoweredOxygenGeneratorBlock> POWERED_OXYGEN_GENERATOR =
            BLOCKS.registerBlock(
                    "powered_oxygen_generator",
                    PoweredOxygenGeneratorBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(4.0f)
                            .sound(SoundType.METAL)
            );

    /** Block entity type for PoweredOxygenGeneratorBlock. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PoweredOxygenGeneratorBlockEntity>>
            POWERED_OXYGEN_GENERATOR_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "powered_oxygen_generator",
                    () -> BlockEntityType.Builder.of(
                            PoweredOxygenGeneratorBlockEntity::new,
                            POWERED_OXYGEN_GENERATOR.get()
                    ).build(null)
            );

    /** BlockItem for the powered oxygen generator. */
    public static final DeferredItem<BlockItem> POWERED_OXYGEN_GENERATOR_ITEM =
            ITEMS.registerSimpleBlockItem("powered_oxygen_generator", POWERED_OXYGEN_GENERATOR);

    /**
     * strength with one argument sets hardness and blast resistance to the same value, here 3.5
     * for both. The metal map colour and sound match the other powered machines.
     */
    public static final DeferredBlock<BasicGeneratorBlock> BASIC_GENERATOR =
            BLOCKS.registerBlock(
                    "basic_generator",
                    BasicGeneratorBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(3.5f)
                            .sound(SoundType.METAL)
            );

    /**
     * Block entity type bound only to BASIC_GENERATOR. BASIC_GENERATOR.get() sits inside the
     * supplier because a deferred block is bound only once the block registry has been filled;
     * calling it directly in the field initializer would fail during class loading. build(null)
     * registers the type without a data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BasicGeneratorBlockEntity>>
            BASIC_GENERATOR_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "basic_generator",
                    () -> BlockEntityType.Builder.of(
                            BasicGeneratorBlockEntity::new,
                            BASIC_GENERATOR.get()
                    ).build(null)
            );

    /**
     * Plain BlockItem with default properties, so using it places BASIC_GENERATOR.
     */
    public static final DeferredItem<BlockItem> BASIC_GENERATOR_ITEM =
            ITEMS.registerSimpleBlockItem("basic_generator", BASIC_GENERATOR);

    /**
     * Industrial generator: hardness and resistance 4.5, one step above the basic generator's 3.5.
     */
    public static final DeferredBlock<IndustrialGeneratorBlock> INDUSTRIAL_GENERATOR =
            BLOCKS.registerBlock(
                    "industrial_generator",
                    IndustrialGeneratorBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(4.5f)
                            .sound(SoundType.METAL)
            );

    /**
     * Block entity type bound only to INDUSTRIAL_GENERATOR; registerCapabilities exposes its
     * energy, item and fluid handlers.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<IndustrialGeneratorBlockEntity>>
            INDUSTRIAL_GENERATOR_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "industrial_generator",
                    () -> BlockEntityType.Builder.of(
                            IndustrialGeneratorBlockEntity::new,
                            INDUSTRIAL_GENERATOR.get()
                    ).build(null)
            );

    /**
     * BlockItem for INDUSTRIAL_GENERATOR, listed in the creative tab right after the basic
     * generator.
     */
    public static final DeferredItem<BlockItem> INDUSTRIAL_GENERATOR_ITEM =
            ITEMS.registerSimpleBlockItem("industrial_generator", INDUSTRIAL_GENERATOR);

    /**
     * Controller block of the pioneer tree farm. Unlike the frame block below, it has both a
     * BlockItem and a block entity type.
     */
    public static final DeferredBlock<PioneerTreeFarmBlock> PIONEER_TREE_FARM =
            BLOCKS.registerBlock(
                    "pioneer_tree_farm",
                    PioneerTreeFarmBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(3.0f)
                            .sound(SoundType.METAL)
            );

    /**
     * Declared before the frame and before the block entity type, which does no harm: each
     * register fills its own registry separately, so only the order within one register matters.
     */
    public static final DeferredItem<BlockItem> PIONEER_TREE_FARM_ITEM =
            ITEMS.registerSimpleBlockItem("pioneer_tree_farm", PIONEER_TREE_FARM);

    /** Frame block of the pioneer tree farm; has no BlockItem. */
    public static final DeferredBlock<PioneerTreeFarmFrameBlock> PIONEER_TREE_FARM_FRAME =
            BLOCKS.registerBlock(
                    "pioneer_tree_farm_frame",
                    PioneerTreeFarmFrameBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(2.0f)
                            .sound(SoundType.METAL)
                            .noOcclusion()
            );

    /**
     * Type bound only to PIONEER_TREE_FARM, so frame blocks never carry this block entity. No
     * capability is registered for it in registerCapabilities.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PioneerTreeFarmBlockEntity>>
            PIONEER_TREE_FARM_BLOCK_ENTITY =
                    BLOCK_ENTITY_TYPES.register(
                            "pioneer_tree_farm",
                            () -> BlockEntityType.Builder.of(
                                    PioneerTreeFarmBlockEntity::new,
                                    PIONEER_TREE_FARM.get()
                            ).build(null)
                    );

    /** The Starter Habitat Deployer. */
    public static final DeferredBlock<StarterHabitatDeployerBlock> STARTER_HABITAT_DEPLOYER =
            BLOCKS.registerBlock(
                    "starter_habitat_deployer",
                    StarterHabitatDeployerBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(5.0f)
                            .sound(SoundType.METAL)
            );

    /** Block entity type for StarterHabitatDeployerBlock. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StarterHabitatDeployerBlockEntity>>
            STARTER_HABITAT_DEPLOYER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "starter_habitat_deployer",
                    () -> BlockEntityType.Builder.of(
                            StarterHabitatDeployerBlockEntity::new,
                            STARTER_HABITAT_DEPLOYER.get()
                    ).build(null)
            );

    /** BlockItem for the starter habitat deployer. */
    public static final DeferredItem<BlockItem> STARTER_HABITAT_DEPLOYER_ITEM =
            ITEMS.registerSimpleBlockItem("starter_habitat_deployer", STARTER_HABITAT_DEPLOYER);

    /** The Habitat Expansion Deployer. */
    public static final DeferredBlock<HabitatExpansionDeployerBlock> HABITAT_EXPANSION_DEPLOYER =
            BLOCKS.registerBlock(
                    "habitat_expansion_deployer",
                    HabitatExpansionDeployerBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(5.0f)
                            .sound(SoundType.METAL)
            );

    /** Block entity type for HabitatExpansionDeployerBlock. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HabitatExpansionDeployerBlockEntity>>
            HABITAT_EXPANSION_DEPLOYER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "habitat_expansion_deployer",
                    () -> BlockEntityType.Builder.of(
                            HabitatExpansionDeployerBlockEntity::new,
                            HABITAT_EXPANSION_DEPLOYER.get()
                    ).build(null)
            );

    /** BlockItem for the habitat expansion deployer. */
    public static final DeferredItem<BlockItem> HABITAT_EXPANSION_DEPLOYER_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_expansion_deployer", HABITAT_EXPANSION_DEPLOYER);

    // =========================================================================
    // GREENHOUSE
    // =========================================================================

    /** Greenhouse farmland; randomly ticking, no BlockItem. */
    public static final DeferredBlock<GreenhouseFarmlandBlock> GREENHOUSE_FARMLAND =
            BLOCKS.registerBlock(
                    "greenhouse_farmland",
                    GreenhouseFarmlandBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.DIRT)
                            .strength(0.6f)
                            .sound(SoundType.GRAVEL)
                            .randomTicks()
            );

    /** The Greenhouse Deployer. */
    public static final DeferredBlock<GreenhouseDeployerBlock> GREENHOUSE_DEPLOYER =
            BLOCKS.registerBlock(
                    "greenhouse_deployer",
                    GreenhouseDeployerBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_GREEN)
                            .strength(5.0f)
                            .sound(SoundType.METAL)
            );

    /** Block entity type for GreenhouseDeployerBlock. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GreenhouseDeployerBlockEntity>>
            GREENHOUSE_DEPLOYER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "greenhouse_deployer",
                    () -> BlockEntityType.Builder.of(
                            GreenhouseDeployerBlockEntity::new,
                            GREENHOUSE_DEPLOYER.get()
                    ).build(null)
            );

    /** BlockItem for the Greenhouse Deployer. */
    public static final DeferredItem<BlockItem> GREENHOUSE_DEPLOYER_ITEM =
            ITEMS.registerSimpleBlockItem("greenhouse_deployer", GREENHOUSE_DEPLOYER);

    // =========================================================================
    // MODULE DEPLOYERS
    // =========================================================================

    public static final DeferredBlock<PowerModuleDeployerBlock> POWER_MODULE_DEPLOYER =
            BLOCKS.registerBlock("power_module_deployer", PowerModuleDeployerBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0f).sound(SoundType.METAL));

    /**
     * Each module deployer gets its own block, block entity type and BlockItem, unlike the
     * workshop machines further down, which share one type. The properties match the other
     * deployers: metal, hardness and resistance 5.0.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PowerModuleDeployerBlockEntity>>
            POWER_MODULE_DEPLOYER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("power_module_deployer",
                    () -> BlockEntityType.Builder.of(PowerModuleDeployerBlockEntity::new,
                            POWER_MODULE_DEPLOYER.get()).build(null));

    /**
     * BlockItem for the power module deployer, first of the four module deployers in the creative
     * tab.
     */
    public static final DeferredItem<BlockItem> POWER_MODULE_DEPLOYER_ITEM =
            ITEMS.registerSimpleBlockItem("power_module_deployer", POWER_MODULE_DEPLOYER);

    /**
     * Workshop module deployer, with the same 5.0 metal properties as the other deployers.
     */
    public static final DeferredBlock<WorkshopModuleDeployerBlock> WORKSHOP_MODULE_DEPLOYER =
            BLOCKS.registerBlock("workshop_module_deployer", WorkshopModuleDeployerBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0f).sound(SoundType.METAL));

    /**
     * Type bound only to WORKSHOP_MODULE_DEPLOYER; the block is read inside the supplier so it is
     * resolved only after block registration.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WorkshopModuleDeployerBlockEntity>>
            WORKSHOP_MODULE_DEPLOYER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("workshop_module_deployer",
                    () -> BlockEntityType.Builder.of(WorkshopModuleDeployerBlockEntity::new,
                            WORKSHOP_MODULE_DEPLOYER.get()).build(null));

    /**
     * BlockItem for the workshop module deployer.
     */
    public static final DeferredItem<BlockItem> WORKSHOP_MODULE_DEPLOYER_ITEM =
            ITEMS.registerSimpleBlockItem("workshop_module_deployer", WORKSHOP_MODULE_DEPLOYER);

    /**
     * Logistics module deployer, with the shared deployer properties.
     */
    public static final DeferredBlock<LogisticsModuleDeployerBlock> LOGISTICS_MODULE_DEPLOYER =
            BLOCKS.registerBlock("logistics_module_deployer", LogisticsModuleDeployerBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0f).sound(SoundType.METAL));

    /**
     * Type bound only to LOGISTICS_MODULE_DEPLOYER.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LogisticsModuleDeployerBlockEntity>>
            LOGISTICS_MODULE_DEPLOYER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("logistics_module_deployer",
                    () -> BlockEntityType.Builder.of(LogisticsModuleDeployerBlockEntity::new,
                            LOGISTICS_MODULE_DEPLOYER.get()).build(null));

    /**
     * BlockItem for the logistics module deployer.
     */
    public static final DeferredItem<BlockItem> LOGISTICS_MODULE_DEPLOYER_ITEM =
            ITEMS.registerSimpleBlockItem("logistics_module_deployer", LOGISTICS_MODULE_DEPLOYER);

    /**
     * Airlock module deployer, with the shared deployer properties.
     */
    public static final DeferredBlock<AirlockModuleDeployerBlock> AIRLOCK_MODULE_DEPLOYER =
            BLOCKS.registerBlock("airlock_module_deployer", AirlockModuleDeployerBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0f).sound(SoundType.METAL));

    /**
     * Type bound only to AIRLOCK_MODULE_DEPLOYER.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AirlockModuleDeployerBlockEntity>>
            AIRLOCK_MODULE_DEPLOYER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("airlock_module_deployer",
                    () -> BlockEntityType.Builder.of(AirlockModuleDeployerBlockEntity::new,
                            AIRLOCK_MODULE_DEPLOYER.get()).build(null));

    /**
     * BlockItem for the airlock module deployer. The creative tab lists the four module deployers
     * in the order power, workshop, logistics, airlock.
     */
    public static final DeferredItem<BlockItem> AIRLOCK_MODULE_DEPLOYER_ITEM =
            ITEMS.registerSimpleBlockItem("airlock_module_deployer", AIRLOCK_MODULE_DEPLOYER);

    // =========================================================================
    // HABITAT UTILITIES AND LOGISTICS
    // =========================================================================

    public static final DeferredBlock<HabitatFluidTankBlock> HABITAT_FLUID_TANK =
            BLOCKS.registerBlock("habitat_fluid_tank", HabitatFluidTankBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0f).sound(SoundType.METAL));

    /**
     * This BlockItem is declared ahead of the tank's block entity type. Field order across
     * different registers does not affect registration; only order within one register can.
     */
    public static final DeferredItem<BlockItem> HABITAT_FLUID_TANK_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_fluid_tank", HABITAT_FLUID_TANK);

    /**
     * Type bound only to HABITAT_FLUID_TANK. Its fluid capability is wired to
     * getAutomatedFluidHandler rather than to a plain getFluidHandler, so pipes and other blocks
     * see whatever handler that method returns.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HabitatFluidTankBlockEntity>>
            HABITAT_FLUID_TANK_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("habitat_fluid_tank",
                    () -> BlockEntityType.Builder.of(HabitatFluidTankBlockEntity::new,
                            HABITAT_FLUID_TANK.get()).build(null));

    /**
     * noOcclusion stops the renderer from hiding neighbouring faces behind the fluid port, the
     * same setting the logistics ports, terminal and pipes use.
     */
    public static final DeferredBlock<HabitatFluidPortBlock> HABITAT_FLUID_PORT =
            BLOCKS.registerBlock("habitat_fluid_port", HabitatFluidPortBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0f).sound(SoundType.METAL)
                            .noOcclusion());

    /**
     * Registered through HabitatWallConnectorItem instead of registerSimpleBlockItem, so placement
     * goes through that class. The field is typed DeferredItem<BlockItem>, so
     * HabitatWallConnectorItem is a BlockItem subclass. The same item class serves the logistics
     * input and output and both power connectors.
     */
    public static final DeferredItem<BlockItem> HABITAT_FLUID_PORT_ITEM =
            ITEMS.register("habitat_fluid_port",
                    () -> new HabitatWallConnectorItem(HABITAT_FLUID_PORT.get(), new Item.Properties()));

    /**
     * Type bound only to HABITAT_FLUID_PORT; registerCapabilities exposes its getFluidHandler on
     * every side.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HabitatFluidPortBlockEntity>>
            HABITAT_FLUID_PORT_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("habitat_fluid_port",
                    () -> BlockEntityType.Builder.of(HabitatFluidPortBlockEntity::new,
                            HABITAT_FLUID_PORT.get()).build(null));

    /**
     * Workshop machine interface block, with its own BlockItem and block entity type; no
     * capability is registered for it in registerCapabilities.
     */
    public static final DeferredBlock<WorkshopMachineInterfaceBlock> WORKSHOP_MACHINE_INTERFACE =
            BLOCKS.registerBlock("workshop_machine_interface", WorkshopMachineInterfaceBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0f).sound(SoundType.METAL));

    /**
     * BlockItem for the workshop machine interface.
     */
    public static final DeferredItem<BlockItem> WORKSHOP_MACHINE_INTERFACE_ITEM =
            ITEMS.registerSimpleBlockItem("workshop_machine_interface", WORKSHOP_MACHINE_INTERFACE);

    /**
     * Type bound only to WORKSHOP_MACHINE_INTERFACE.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WorkshopMachineInterfaceBlockEntity>>
            WORKSHOP_MACHINE_INTERFACE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("workshop_machine_interface",
                    () -> BlockEntityType.Builder.of(WorkshopMachineInterfaceBlockEntity::new,
                            WORKSHOP_MACHINE_INTERFACE.get()).build(null));

    /**
     * Link card item built by its own class from default Item.Properties; any stack limit or use
     * behaviour comes from LogisticsNetworkLinkCard.
     */
    public static final DeferredItem<LogisticsNetworkLinkCard> LOGISTICS_NETWORK_LINK_CARD =
            ITEMS.register("logistics_network_link_card", () -> new LogisticsNetworkLinkCard(new Item.Properties()));

    /**
     * Wireless terminal item; its behaviour lives in WirelessLogisticsTerminalItem.
     */
    public static final DeferredItem<WirelessLogisticsTerminalItem> WIRELESS_LOGISTICS_TERMINAL =
            ITEMS.register("wireless_logistics_terminal", () -> new WirelessLogisticsTerminalItem(new Item.Properties()));
    /**
     * Universal network card item, built from default properties.
     */
    public static final DeferredItem<UniversalNetworkCard> UNIVERSAL_NETWORK_CARD =
            ITEMS.register("universal_network_card", () -> new UniversalNetworkCard(new Item.Properties()));
    /**
     * Chunkloading upgrade item, built from default properties. Separately, the constructor
     * registers ChunkloadingManager's ticket controller listener.
     */
    public static final DeferredItem<ChunkloadingUpgradeItem> CHUNKLOADING_UPGRADE =
            ITEMS.register("chunkloading_upgrade", () -> new ChunkloadingUpgradeItem(new Item.Properties()));

    /**
     * Remote logistics interface; in registerCapabilities its block entity exposes energy storage
     * through battery() and nothing else.
     */
    public static final DeferredBlock<RemoteLogisticsInterfaceBlock> REMOTE_LOGISTICS_INTERFACE =
            BLOCKS.registerBlock("remote_logistics_interface", RemoteLogisticsInterfaceBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0f).sound(SoundType.METAL));

    /**
     * BlockItem for the remote logistics interface.
     */
    public static final DeferredItem<BlockItem> REMOTE_LOGISTICS_INTERFACE_ITEM =
            ITEMS.registerSimpleBlockItem("remote_logistics_interface", REMOTE_LOGISTICS_INTERFACE);

    /**
     * Type bound only to REMOTE_LOGISTICS_INTERFACE.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RemoteLogisticsInterfaceBlockEntity>>
            REMOTE_LOGISTICS_INTERFACE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("remote_logistics_interface",
                    () -> BlockEntityType.Builder.of(RemoteLogisticsInterfaceBlockEntity::new,
                            REMOTE_LOGISTICS_INTERFACE.get()).build(null));

    /**
     * Terminal block: it has a BlockItem but no block entity type in this class.
     */
    public static final DeferredBlock<HabitatLogisticsTerminalBlock> HABITAT_LOGISTICS_TERMINAL =
            BLOCKS.registerBlock("habitat_logistics_terminal", HabitatLogisticsTerminalBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0f).sound(SoundType.METAL)
                            .noOcclusion());
    /**
     * Input and output ports are one HabitatLogisticsPortBlock class, told apart by the Mode
     * passed to its constructor. A factory lambda is used instead of a constructor reference
     * because the extra Mode argument has to be supplied. Green map colour marks the input.
     */
    public static final DeferredBlock<HabitatLogisticsPortBlock> HABITAT_LOGISTICS_INPUT =
            BLOCKS.registerBlock("habitat_logistics_input", p -> new HabitatLogisticsPortBlock(p,
                            HabitatLogisticsPortBlock.Mode.INPUT),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).strength(3.0f)
                            .sound(SoundType.METAL).noOcclusion());
    /**
     * OUTPUT variant. Apart from Mode and its orange map colour, its properties equal the input's:
     * hardness and resistance 3.0, with noOcclusion.
     */
    public static final DeferredBlock<HabitatLogisticsPortBlock> HABITAT_LOGISTICS_OUTPUT =
            BLOCKS.registerBlock("habitat_logistics_output", p -> new HabitatLogisticsPortBlock(p,
                            HabitatLogisticsPortBlock.Mode.OUTPUT),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(3.0f)
                            .sound(SoundType.METAL).noOcclusion());
    /**
     * Logistics core, hardness and resistance 4.0; unlike the ports and terminal it keeps normal
     * occlusion.
     */
    public static final DeferredBlock<HabitatLogisticsCoreBlock> HABITAT_LOGISTICS_CORE =
            BLOCKS.registerBlock("habitat_logistics_core", HabitatLogisticsCoreBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0f)
                            .sound(SoundType.METAL));
    /**
     * Plain BlockItem for the terminal.
     */
    public static final DeferredItem<BlockItem> HABITAT_LOGISTICS_TERMINAL_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_logistics_terminal", HABITAT_LOGISTICS_TERMINAL);
    /**
     * Input port item goes through HabitatWallConnectorItem, like the fluid port.
     */
    public static final DeferredItem<BlockItem> HABITAT_LOGISTICS_INPUT_ITEM =
            ITEMS.register("habitat_logistics_input", () -> new HabitatWallConnectorItem(
                    HABITAT_LOGISTICS_INPUT.get(), new Item.Properties()));
    /**
     * Output port item, same wall connector item class.
     */
    public static final DeferredItem<BlockItem> HABITAT_LOGISTICS_OUTPUT_ITEM =
            ITEMS.register("habitat_logistics_output", () -> new HabitatWallConnectorItem(
                    HABITAT_LOGISTICS_OUTPUT.get(), new Item.Properties()));
    /**
     * The crafting upgrade stacks to 1, unlike the cargo rack and stack upgrades, which stack to
     * 16.
     */
    public static final DeferredItem<Item> LOGISTICS_CRAFTING_UPGRADE =
            ITEMS.registerSimpleItem("logistics_crafting_upgrade", new Item.Properties().stacksTo(1));
    /**
     * Copper is tier 1 in cargoRackUpgradeForTier and cargoRackTier.
     */
    public static final DeferredItem<Item> COPPER_CARGO_RACK_UPGRADE =
            ITEMS.registerSimpleItem("copper_cargo_rack_upgrade", new Item.Properties().stacksTo(16));
    /**
     * Tier 2 cargo rack upgrade.
     */
    public static final DeferredItem<Item> IRON_CARGO_RACK_UPGRADE =
            ITEMS.registerSimpleItem("iron_cargo_rack_upgrade", new Item.Properties().stacksTo(16));
    /**
     * Tier 3 cargo rack upgrade.
     */
    public static final DeferredItem<Item> GOLD_CARGO_RACK_UPGRADE =
            ITEMS.registerSimpleItem("gold_cargo_rack_upgrade", new Item.Properties().stacksTo(16));
    /**
     * Tier 4 cargo rack upgrade.
     */
    public static final DeferredItem<Item> DIAMOND_CARGO_RACK_UPGRADE =
            ITEMS.registerSimpleItem("diamond_cargo_rack_upgrade", new Item.Properties().stacksTo(16));
    /**
     * Tier 5, the highest tier cargoRackTier checks.
     */
    public static final DeferredItem<Item> NETHERITE_CARGO_RACK_UPGRADE =
            ITEMS.registerSimpleItem("netherite_cargo_rack_upgrade", new Item.Properties().stacksTo(16));
    /**
     * Tier 1 in stackUpgradeForTier, and also what that method returns for any tier outside 1 to
     * 5.
     */
    public static final DeferredItem<Item> COPPER_STACK_UPGRADE =
            ITEMS.registerSimpleItem("copper_stack_upgrade", new Item.Properties().stacksTo(16));
    /**
     * Tier 2 stack upgrade.
     */
    public static final DeferredItem<Item> IRON_STACK_UPGRADE =
            ITEMS.registerSimpleItem("iron_stack_upgrade", new Item.Properties().stacksTo(16));
    /**
     * Tier 3 stack upgrade.
     */
    public static final DeferredItem<Item> GOLD_STACK_UPGRADE =
            ITEMS.registerSimpleItem("gold_stack_upgrade", new Item.Properties().stacksTo(16));
    /**
     * Tier 4 stack upgrade.
     */
    public static final DeferredItem<Item> DIAMOND_STACK_UPGRADE =
            ITEMS.registerSimpleItem("diamond_stack_upgrade", new Item.Properties().stacksTo(16));
    /**
     * Tier 5 stack upgrade.
     */
    public static final DeferredItem<Item> NETHERITE_STACK_UPGRADE =
            ITEMS.registerSimpleItem("netherite_stack_upgrade", new Item.Properties().stacksTo(16));
    /**
     * Untiered cargo rack item. cargoRackUpgradeForTier returns it for any tier outside 1 to 5,
     * and cargoRackTier reports 0 for it because that loop compares only tiers 1 to 5.
     */
    public static final DeferredItem<Item> CARGO_RACK_UPGRADE =
            ITEMS.registerSimpleItem("cargo_rack_upgrade", new Item.Properties().stacksTo(16));

    /**
     * Maps a tier number to its cargo rack upgrade item by calling get() on the matching deferred
     * item, so it works only after item registration. Tiers 1 to 5 go copper, iron, gold, diamond,
     * netherite; any other value, such as 0, 6 or -1, gives the untiered CARGO_RACK_UPGRADE.
     * cargoRackTier uses this switch as its table, so a new tier must be added here and to that
     * loop's upper bound.
     */
    public static Item cargoRackUpgradeForTier(int tier) {
        return switch (tier) {
            case 1 -> COPPER_CARGO_RACK_UPGRADE.get();
            case 2 -> IRON_CARGO_RACK_UPGRADE.get();
            case 3 -> GOLD_CARGO_RACK_UPGRADE.get();
            case 4 -> DIAMOND_CARGO_RACK_UPGRADE.get();
            case 5 -> NETHERITE_CARGO_RACK_UPGRADE.get();
            // Fallback for out-of-range tiers: cargoRackUpgradeForTier(0) and
            // cargoRackUpgradeForTier(9) both return the untiered item, which cargoRackTier then
            // maps back to 0.
            default -> CARGO_RACK_UPGRADE.get();
        };
    }

    /**
     * Same table shape as cargoRackUpgradeForTier, tiers 1 to 5 from copper to netherite, but with
     * a different fallback. There is no untiered stack upgrade, so out-of-range tiers return the
     * copper item. Example: stackUpgradeForTier(0) and stackUpgradeForTier(1) both give
     * COPPER_STACK_UPGRADE, and stackTier of that stack reports 1.
     */
    public static Item stackUpgradeForTier(int tier) {
        return switch (tier) {
            case 1 -> COPPER_STACK_UPGRADE.get();
            case 2 -> IRON_STACK_UPGRADE.get();
            case 3 -> GOLD_STACK_UPGRADE.get();
            case 4 -> DIAMOND_STACK_UPGRADE.get();
            case 5 -> NETHERITE_STACK_UPGRADE.get();
            // Because this fallback equals tier 1, a round trip through stackTier turns any
            // out-of-range tier into 1, whereas the cargo rack round trip gives 0.
            default -> COPPER_STACK_UPGRADE.get();
        };
    }

    /**
     * Reverse lookup from a stack to its cargo rack tier: it tries tiers 1 to 5 in order and
     * returns the first whose item the stack is, else 0. Example: an iron cargo rack upgrade stack
     * fails the copper test, matches at tier 2 and returns 2. An empty stack or the untiered
     * CARGO_RACK_UPGRADE matches none and returns 0. Stack count plays no part.
     */
    public static int cargoRackTier(ItemStack stack) {
        // Each pass calls cargoRackUpgradeForTier, so the switch is consulted up to five times per
        // call. The bound 5 must match the highest case in that switch, or the top tier would read
        // as 0.
        for (int tier = 1; tier <= 5; tier++) if (stack.is(cargoRackUpgradeForTier(tier))) return tier;
        return 0;
    }

    /**
     * Stack upgrade counterpart of cargoRackTier: returns the first tier from 1 to 5 whose item
     * the stack is, else 0. The copper fallback in stackUpgradeForTier is never reached here,
     * since the loop asks only for tiers 1 to 5; a diamond stack upgrade returns 4.
     */
    public static int stackTier(ItemStack stack) {
        for (int tier = 1; tier <= 5; tier++) if (stack.is(stackUpgradeForTier(tier))) return tier;
        return 0;
    }

    /** Block entity type for HabitatLogisticsCoreBlock. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HabitatLogisticsCoreBlockEntity>>
            HABITAT_LOGISTICS_CORE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("habitat_logistics_core",
                    () -> BlockEntityType.Builder.of(HabitatLogisticsCoreBlockEntity::new,
                            HABITAT_LOGISTICS_CORE.get()).build(null));

    /**
     * One block entity type, registered under habitat_logistics_port, valid on both
     * HABITAT_LOGISTICS_INPUT and HABITAT_LOGISTICS_OUTPUT. No block uses that id itself, and both
     * modes share one block entity class and one item capability registration.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HabitatLogisticsPortBlockEntity>>
            HABITAT_LOGISTICS_PORT_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("habitat_logistics_port",
                    () -> BlockEntityType.Builder.of(HabitatLogisticsPortBlockEntity::new,
                            HABITAT_LOGISTICS_INPUT.get(), HABITAT_LOGISTICS_OUTPUT.get()).build(null));

    /**
     * Intake and outlet are one HabitatPowerConnectorBlock class, distinguished by the Mode given
     * in the factory lambda. The intake is orange on maps while the outlet uses the metal colour;
     * both have hardness and resistance 4.0.
     */
    public static final DeferredBlock<HabitatPowerConnectorBlock> HABITAT_GRID_INTAKE =
            BLOCKS.registerBlock("habitat_grid_intake", p -> new HabitatPowerConnectorBlock(p,
                            HabitatPowerConnectorBlock.Mode.INTAKE),
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(4.0f)
                            .sound(SoundType.METAL));
    /**
     * OUTLET variant of the power connector.
     */
    public static final DeferredBlock<HabitatPowerConnectorBlock> HABITAT_POWER_OUTLET =
            BLOCKS.registerBlock("habitat_power_outlet", p -> new HabitatPowerConnectorBlock(p,
                            HabitatPowerConnectorBlock.Mode.OUTLET),
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0f)
                            .sound(SoundType.METAL));

    /**
     * Shared type for both power connector modes under the id habitat_power_connector.
     * registerCapabilities exposes one energy storage for it on every side, whichever mode the
     * block has.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HabitatPowerConnectorBlockEntity>>
            HABITAT_POWER_CONNECTOR_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("habitat_power_connector",
                    () -> BlockEntityType.Builder.of(HabitatPowerConnectorBlockEntity::new,
                            HABITAT_GRID_INTAKE.get(), HABITAT_POWER_OUTLET.get()).build(null));

    /**
     * Intake item, placed through HabitatWallConnectorItem.
     */
    public static final DeferredItem<BlockItem> HABITAT_GRID_INTAKE_ITEM =
            ITEMS.register("habitat_grid_intake",
                    () -> new HabitatWallConnectorItem(HABITAT_GRID_INTAKE.get(), new Item.Properties()));
    /**
     * Outlet item, placed through HabitatWallConnectorItem.
     */
    public static final DeferredItem<BlockItem> HABITAT_POWER_OUTLET_ITEM =
            ITEMS.register("habitat_power_outlet",
                    () -> new HabitatWallConnectorItem(HABITAT_POWER_OUTLET.get(), new Item.Properties()));

    // =========================================================================
    // PIPE NETWORKS
    //
    // Three pipe families (item, fluid, energy) registered via TransferPipeBlock,
    // selected by TransferPipeBlock.Kind per-registration. The shared block
    // entity TRANSFER_PIPE_BLOCK_ENTITY is registered against all three blocks.
    // Item and fluid filter upgrades are separate items.
    // =========================================================================

    public static final DeferredBlock<TransferPipeBlock> ITEM_PIPE = BLOCKS.registerBlock(
            "item_pipe", (BlockBehaviour.Properties p) ->
                    new TransferPipeBlock(p, TransferPipeBlock.Kind.ITEM),
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(2.0f).sound(SoundType.METAL).noOcclusion());

    /**
     * Fluid pipe: the same TransferPipeBlock class built with Kind.FLUID and a light blue map
     * colour. All three pipes share hardness 2.0 and noOcclusion.
     */
    public static final DeferredBlock<TransferPipeBlock> FLUID_PIPE = BLOCKS.registerBlock(
            "fluid_pipe", (BlockBehaviour.Properties p) ->
                    new TransferPipeBlock(p, TransferPipeBlock.Kind.FLUID),
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(2.0f).sound(SoundType.METAL).noOcclusion());

    /**
     * Energy pipe, Kind.ENERGY, orange map colour.
     */
    public static final DeferredBlock<TransferPipeBlock> ENERGY_PIPE = BLOCKS.registerBlock(
            "energy_pipe", (BlockBehaviour.Properties p) ->
                    new TransferPipeBlock(p, TransferPipeBlock.Kind.ENERGY),
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.0f).sound(SoundType.METAL).noOcclusion());

    /**
     * Each pipe kind gets its own plain BlockItem even though the three share one block entity
     * type.
     */
    public static final DeferredItem<BlockItem> ITEM_PIPE_ITEM =
            ITEMS.registerSimpleBlockItem("item_pipe", ITEM_PIPE);
    /**
     * BlockItem for the fluid pipe.
     */
    public static final DeferredItem<BlockItem> FLUID_PIPE_ITEM =
            ITEMS.registerSimpleBlockItem("fluid_pipe", FLUID_PIPE);
    /**
     * BlockItem for the energy pipe.
     */
    public static final DeferredItem<BlockItem> ENERGY_PIPE_ITEM =
            ITEMS.registerSimpleBlockItem("energy_pipe", ENERGY_PIPE);

    /**
     * Filter upgrades are plain items; stacksTo(64) states the default stack size explicitly.
     */
    public static final DeferredItem<Item> ITEM_PIPE_FILTER_UPGRADE =
            ITEMS.registerSimpleItem("item_pipe_filter_upgrade",
                    new Item.Properties().stacksTo(64));
    /**
     * Fluid filter counterpart of the item filter upgrade.
     */
    public static final DeferredItem<Item> FLUID_PIPE_FILTER_UPGRADE =
            ITEMS.registerSimpleItem("fluid_pipe_filter_upgrade",
                    new Item.Properties().stacksTo(64));

    /**
     * No capability is registered for this type in registerCapabilities. A new pipe kind's block
     * has to be added to this list, or the block cannot hold a TransferPipeBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TransferPipeBlockEntity>>
            TRANSFER_PIPE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("transfer_pipe",
                    () -> BlockEntityType.Builder.of(TransferPipeBlockEntity::new,
                            ITEM_PIPE.get(), FLUID_PIPE.get(), ENERGY_PIPE.get()).build(null));

    /** Basic Solid Hull Panel. */
    public static final DeferredBlock<Block> HABITAT_PANEL =
            BLOCKS.registerBlock(
                    "habitat_panel",
                    Block::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(3.5f)
                            .sound(SoundType.METAL)
            );

    // =========================================================================
    // REMAINING HULL BLOCKS
    // =========================================================================

    /** Reinforced Hull Panel — harder and more blast resistant. */
    public static final DeferredBlock<Block> HABITAT_REINFORCED_PANEL =
            BLOCKS.registerBlock(
                    "habitat_reinforced_panel",
                    Block::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f)
                            .sound(SoundType.METAL)
            );

    /** Floor Plate. */
    public static final DeferredBlock<Block> HABITAT_FLOOR_PLATE =
            BLOCKS.registerBlock(
                    "habitat_floor_plate",
                    Block::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(4.0f)
                            .sound(SoundType.METAL)
            );

    /** Structure Frame. */
    public static final DeferredBlock<Block> HABITAT_FRAME =
            BLOCKS.registerBlock(
                    "habitat_frame",
                    Block::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f)
                            .sound(SoundType.METAL)
            );

    /** BlockItem for Basic Solid Hull Panel. */
    public static final DeferredItem<BlockItem> HABITAT_PANEL_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_panel", HABITAT_PANEL);

    /** BlockItem for Reinforced Hull Panel. */
    public static final DeferredItem<BlockItem> HABITAT_REINFORCED_PANEL_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_reinforced_panel", HABITAT_REINFORCED_PANEL);

    /** BlockItem for Floor Plate. */
    public static final DeferredItem<BlockItem> HABITAT_FLOOR_PLATE_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_floor_plate", HABITAT_FLOOR_PLATE);

    /** BlockItem for Structure Frame. */
    public static final DeferredItem<BlockItem> HABITAT_FRAME_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_frame", HABITAT_FRAME);

    // =========================================================================
    // GLASS AND SHAPE VARIANTS
    // =========================================================================

    /** Vanilla Transparent view panel - no new geometry. */
    public static final DeferredBlock<TransparentBlock> HABITAT_GLASS =
            BLOCKS.registerBlock("habitat_glass", TransparentBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_BLUE)
                            .strength(0.5f).sound(SoundType.GLASS).noOcclusion());

    /** Vanilla Transparent view panel - no new geometry. */
    public static final DeferredBlock<TransparentBlock> HABITAT_GREEN_GLASS =
            BLOCKS.registerBlock("habitat_green_glass", TransparentBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN)
                            .strength(0.5f).sound(SoundType.GLASS).noOcclusion());

    /**
     * BlockItem for the clear habitat glass.
     */
    public static final DeferredItem<BlockItem> HABITAT_GLASS_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_glass", HABITAT_GLASS);

    /**
     * BlockItem for the green habitat glass.
     */
    public static final DeferredItem<BlockItem> HABITAT_GREEN_GLASS_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_green_glass", HABITAT_GREEN_GLASS);

    /** Vanilla stair shape using habitat_panel as its base material. */
    public static final DeferredBlock<StairBlock> HABITAT_PANEL_STAIRS =
            BLOCKS.registerBlock("habitat_panel_stairs",
                    properties -> new StairBlock(HABITAT_PANEL.get().defaultBlockState(), properties),
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(3.5f).sound(SoundType.METAL));

    /** Vanilla slab shape matching habitat_panel. */
    public static final DeferredBlock<SlabBlock> HABITAT_PANEL_SLAB =
            BLOCKS.registerBlock("habitat_panel_slab", SlabBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(3.5f).sound(SoundType.METAL));

    /** Vanilla wall shape matching habitat_panel. */
    public static final DeferredBlock<WallBlock> HABITAT_PANEL_WALL =
            BLOCKS.registerBlock("habitat_panel_wall", WallBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(3.5f).sound(SoundType.METAL));

    /**
     * Stairs read their base block's default state inside the factory lambda, which runs while
     * blocks register. DeferredRegister registers entries in the order they were added, so
     * HABITAT_REINFORCED_PANEL, declared earlier, is already bound when this runs. Declaring a
     * stair above its base block would make that get() fail. Its properties repeat the base's 5.0
     * hardness and 8.0 resistance.
     */
    public static final DeferredBlock<StairBlock> HABITAT_REINFORCED_PANEL_STAIRS =
            BLOCKS.registerBlock("habitat_reinforced_panel_stairs",
                    properties -> new StairBlock(HABITAT_REINFORCED_PANEL.get().defaultBlockState(), properties),
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f).sound(SoundType.METAL));

    /**
     * Slab and wall variants need no base state, so they take plain constructor references; their
     * strength copies the reinforced panel's 5.0 and 8.0.
     */
    public static final DeferredBlock<SlabBlock> HABITAT_REINFORCED_PANEL_SLAB =
            BLOCKS.registerBlock("habitat_reinforced_panel_slab", SlabBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f).sound(SoundType.METAL));

    /**
     * Reinforced panel wall, same strength values.
     */
    public static final DeferredBlock<WallBlock> HABITAT_REINFORCED_PANEL_WALL =
            BLOCKS.registerBlock("habitat_reinforced_panel_wall", WallBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f).sound(SoundType.METAL));

    /**
     * Floor plate stairs read HABITAT_FLOOR_PLATE's default state and copy its strength of 4.0.
     */
    public static final DeferredBlock<StairBlock> HABITAT_FLOOR_PLATE_STAIRS =
            BLOCKS.registerBlock("habitat_floor_plate_stairs",
                    properties -> new StairBlock(HABITAT_FLOOR_PLATE.get().defaultBlockState(), properties),
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(4.0f).sound(SoundType.METAL));

    /**
     * Floor plate slab, strength 4.0.
     */
    public static final DeferredBlock<SlabBlock> HABITAT_FLOOR_PLATE_SLAB =
            BLOCKS.registerBlock("habitat_floor_plate_slab", SlabBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(4.0f).sound(SoundType.METAL));

    /**
     * Floor plate wall, strength 4.0.
     */
    public static final DeferredBlock<WallBlock> HABITAT_FLOOR_PLATE_WALL =
            BLOCKS.registerBlock("habitat_floor_plate_wall", WallBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(4.0f).sound(SoundType.METAL));

    /**
     * Frame stairs read HABITAT_FRAME's default state; strength 5.0 and 8.0, as on the frame.
     */
    public static final DeferredBlock<StairBlock> HABITAT_FRAME_STAIRS =
            BLOCKS.registerBlock("habitat_frame_stairs",
                    properties -> new StairBlock(HABITAT_FRAME.get().defaultBlockState(), properties),
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f).sound(SoundType.METAL));

    /**
     * Frame slab, matching the frame's strength.
     */
    public static final DeferredBlock<SlabBlock> HABITAT_FRAME_SLAB =
            BLOCKS.registerBlock("habitat_frame_slab", SlabBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f).sound(SoundType.METAL));

    /**
     * Frame wall, matching the frame's strength.
     */
    public static final DeferredBlock<WallBlock> HABITAT_FRAME_WALL =
            BLOCKS.registerBlock("habitat_frame_wall", WallBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f).sound(SoundType.METAL));

    /**
     * BlockItems for the shaped variants follow in the order panel, reinforced panel, floor plate,
     * frame, each as stairs, slab, wall. The creative tab lists them in that same order.
     */
    public static final DeferredItem<BlockItem> HABITAT_PANEL_STAIRS_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_panel_stairs", HABITAT_PANEL_STAIRS);
    public static final DeferredItem<BlockItem> HABITAT_PANEL_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_panel_slab", HABITAT_PANEL_SLAB);
    public static final DeferredItem<BlockItem> HABITAT_PANEL_WALL_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_panel_wall", HABITAT_PANEL_WALL);

    /**
     * Reinforced panel shape items.
     */
    public static final DeferredItem<BlockItem> HABITAT_REINFORCED_PANEL_STAIRS_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_reinforced_panel_stairs", HABITAT_REINFORCED_PANEL_STAIRS);
    public static final DeferredItem<BlockItem> HABITAT_REINFORCED_PANEL_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_reinforced_panel_slab", HABITAT_REINFORCED_PANEL_SLAB);
    public static final DeferredItem<BlockItem> HABITAT_REINFORCED_PANEL_WALL_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_reinforced_panel_wall", HABITAT_REINFORCED_PANEL_WALL);

    /**
     * Floor plate shape items.
     */
    public static final DeferredItem<BlockItem> HABITAT_FLOOR_PLATE_STAIRS_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_floor_plate_stairs", HABITAT_FLOOR_PLATE_STAIRS);
    public static final DeferredItem<BlockItem> HABITAT_FLOOR_PLATE_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_floor_plate_slab", HABITAT_FLOOR_PLATE_SLAB);
    public static final DeferredItem<BlockItem> HABITAT_FLOOR_PLATE_WALL_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_floor_plate_wall", HABITAT_FLOOR_PLATE_WALL);

    /**
     * Frame shape items.
     */
    public static final DeferredItem<BlockItem> HABITAT_FRAME_STAIRS_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_frame_stairs", HABITAT_FRAME_STAIRS);
    public static final DeferredItem<BlockItem> HABITAT_FRAME_SLAB_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_frame_slab", HABITAT_FRAME_SLAB);
    public static final DeferredItem<BlockItem> HABITAT_FRAME_WALL_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_frame_wall", HABITAT_FRAME_WALL);

    // =========================================================================
    // SHIP-SPECIFIC BUILD SET
    // These ship blocks have no BlockItems.
    // =========================================================================

    public static final DeferredBlock<ShipFacingBlock> SHIP_CONSOLE =
            BLOCKS.registerBlock("ship_console", ShipFacingBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(4.0f).sound(SoundType.METAL));

    /**
     * Locker shares ShipFacingBlock and the 4.0 strength of the console.
     */
    public static final DeferredBlock<ShipFacingBlock> SHIP_LOCKER =
            BLOCKS.registerBlock("ship_locker", ShipFacingBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(4.0f).sound(SoundType.METAL));

    /**
     * Vent, same class and strength as the console.
     */
    public static final DeferredBlock<ShipFacingBlock> SHIP_VENT =
            BLOCKS.registerBlock("ship_vent", ShipFacingBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(4.0f).sound(SoundType.METAL));

    /**
     * The light lambda ignores the state, so every state of the emergency light emits level 13 on
     * the 0 to 15 scale; noOcclusion keeps neighbouring faces visible.
     */
    public static final DeferredBlock<ShipCeilingLightBlock> SHIP_EMERGENCY_LIGHT =
            BLOCKS.registerBlock("ship_emergency_light", ShipCeilingLightBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(3.0f).sound(SoundType.METAL)
                            .noOcclusion().lightLevel(state -> 13));

    /**
     * Bunk is a plain Block with noOcclusion.
     */
    public static final DeferredBlock<Block> SHIP_BUNK =
            BLOCKS.registerBlock("ship_bunk", Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(3.0f).sound(SoundType.METAL).noOcclusion());

    /**
     * Seat, a plain Block like the bunk.
     */
    public static final DeferredBlock<Block> SHIP_SEAT =
            BLOCKS.registerBlock("ship_seat", Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(3.0f).sound(SoundType.METAL).noOcclusion());

    /**
     * Catwalk has its own class, noOcclusion and strength 3.5.
     */
    public static final DeferredBlock<ShipCatwalkBlock> SHIP_CATWALK =
            BLOCKS.registerBlock("ship_catwalk", ShipCatwalkBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(3.5f).sound(SoundType.METAL).noOcclusion());

    // =========================================================================
    // DERELICT SHIP BLOCKS
    // =========================================================================

    /** Outer hull skin of derelict ships. */
    public static final DeferredBlock<Block> SHIP_BELLY_HULL =
            BLOCKS.registerBlock("ship_belly_hull", Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f).sound(SoundType.METAL));

    /** Engine casing. */
    public static final DeferredBlock<Block> SHIP_ENGINE_CASING =
            BLOCKS.registerBlock("ship_engine_casing", Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f).sound(SoundType.METAL));

    /** Engine nozzle with a faint light emission. */
    public static final DeferredBlock<ShipFacingBlock> SHIP_ENGINE_NOZZLE =
            BLOCKS.registerBlock("ship_engine_nozzle", ShipFacingBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f).sound(SoundType.METAL)
                            .lightLevel(state -> 6));

    /** Engineering-deck block. */
    public static final DeferredBlock<Block> SHIP_ENGINEERING_BLOCK =
            BLOCKS.registerBlock("ship_engineering_block", Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f).sound(SoundType.METAL));

    /** Outer reactor casing. */
    public static final DeferredBlock<Block> SHIP_REACTOR_CASING =
            BLOCKS.registerBlock("ship_reactor_casing", Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(6.0f, 12.0f).sound(SoundType.METAL));

    /** Glowing reactor core. */
    public static final DeferredBlock<Block> SHIP_REACTOR_CORE =
            BLOCKS.registerBlock("ship_reactor_core", Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_ORANGE)
                            .strength(6.0f, 12.0f).sound(SoundType.METAL)
                            .lightLevel(state -> 12));

    /** Damaged hull variant — weaker than the intact hull. */
    public static final DeferredBlock<Block> SHIP_DAMAGED_HULL =
            BLOCKS.registerBlock("ship_damaged_hull", Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(4.0f, 6.0f).sound(SoundType.METAL));

    /** Scorched hull variant. */
    public static final DeferredBlock<Block> SHIP_SCORCHED_HULL =
            BLOCKS.registerBlock("ship_scorched_hull", Block::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK)
                            .strength(4.0f, 6.0f).sound(SoundType.METAL));

    // =========================================================================
    // HABITAT PRESSURE DOOR
    // =========================================================================

    /** Two-block tall pressure door. */
    public static final DeferredBlock<HabitatPressureDoorBlock> HABITAT_PRESSURE_DOOR =
            BLOCKS.registerBlock(
                    "habitat_pressure_door",
                    HabitatPressureDoorBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(5.0f, 8.0f)
                            .sound(SoundType.METAL)
                            .noOcclusion()
            );

    /** Double-high BlockItem for the pressure door. */
    public static final DeferredItem<DoubleHighBlockItem> HABITAT_PRESSURE_DOOR_ITEM =
            ITEMS.register("habitat_pressure_door",
                    () -> new DoubleHighBlockItem(HABITAT_PRESSURE_DOOR.get(), new Item.Properties()));

    // =========================================================================
    // END GATEWAY
    // The deployer and the controller share one block entity type.
    // =========================================================================

    /** The End Gateway Deployer. */
    public static final DeferredBlock<EndGatewayDeployerBlock> END_GATEWAY_DEPLOYER =
            BLOCKS.registerBlock(
                    "end_gateway_deployer",
                    EndGatewayDeployerBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(5.0f)
                            .sound(SoundType.METAL)
            );
    /**
     * The deployer has a BlockItem just like the controller below.
     */
    public static final DeferredItem<BlockItem> END_GATEWAY_DEPLOYER_ITEM =
            ITEMS.registerSimpleBlockItem("end_gateway_deployer", END_GATEWAY_DEPLOYER);
    /**
     * Controller block, with the deployer's 5.0 strength.
     */
    public static final DeferredBlock<EndGatewayControllerBlock> END_GATEWAY_CONTROLLER =
            BLOCKS.registerBlock("end_gateway_controller", EndGatewayControllerBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0f)
                            .sound(SoundType.METAL));
    /**
     * BlockItem for the controller.
     */
    public static final DeferredItem<BlockItem> END_GATEWAY_CONTROLLER_ITEM =
            ITEMS.registerSimpleBlockItem("end_gateway_controller", END_GATEWAY_CONTROLLER);
    /**
     * Registered under the id end_gateway_controller yet valid on the deployer block too, so
     * either block can hold an EndGatewayControllerBlockEntity. registerCapabilities exposes
     * energy and items for this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EndGatewayControllerBlockEntity>>
            END_GATEWAY_CONTROLLER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("end_gateway_controller", () ->
                    BlockEntityType.Builder.of(EndGatewayControllerBlockEntity::new,
                            END_GATEWAY_DEPLOYER.get(), END_GATEWAY_CONTROLLER.get()).build(null));

    /**
     * End Gateway Portal — unbreakable, without collision, emits light.
     * No BlockItem.
     */
    public static final DeferredBlock<EndGatewayPortalBlock> END_GATEWAY_PORTAL =
            BLOCKS.registerBlock(
                    "end_gateway_portal",
                    EndGatewayPortalBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_PURPLE)
                            .strength(-1.0f, 3_600_000.0f) // unbreakable
                            .noCollission()
                            .noOcclusion()
                            .lightLevel(s -> 11)
            );

    // =========================================================================
    // HABITAT CONTROLLER AND LIFE-SUPPORT PANELS
    // =========================================================================

    public static final DeferredBlock<HabitatControllerBlock> HABITAT_CONTROLLER =
            BLOCKS.registerBlock(
                    "habitat_controller",
                    HabitatControllerBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(5.0f)
                            .sound(SoundType.METAL)
            );

    /**
     * The auto-harvester upgrade stacks to 1.
     */
    public static final DeferredItem<Item> GREENHOUSE_AUTO_HARVESTER_UPGRADE =
            ITEMS.registerSimpleItem("greenhouse_auto_harvester_upgrade", new Item.Properties().stacksTo(1));
    /**
     * Each HabitatUpgradeItem is given a fixed English label string along with its properties;
     * registerItem supplies the properties.
     */
    public static final DeferredItem<HabitatUpgradeItem> HABITAT_LIFE_SUPPORT_UPGRADE =
            ITEMS.registerItem("habitat_life_support_upgrade",
                    props -> new HabitatUpgradeItem(props, "Habitat Life Support Upgrade"));
    /**
     * Environment upgrade, built the same way with its own label.
     */
    public static final DeferredItem<HabitatUpgradeItem> HABITAT_ENVIRONMENT_UPGRADE =
            ITEMS.registerItem("habitat_environment_upgrade",
                    props -> new HabitatUpgradeItem(props, "Habitat Environmental Control Upgrade"));

    /**
     * The oxygen processor and the environment controller are two registrations of the same
     * HabitatLifeSupportPanelBlock class with identical properties. Only the registry id separates
     * them, and they share HABITAT_SERVICE_PANEL_BLOCK_ENTITY.
     */
    public static final DeferredBlock<HabitatLifeSupportPanelBlock> HABITAT_OXYGEN_PROCESSOR =
            BLOCKS.registerBlock("habitat_oxygen_processor", HabitatLifeSupportPanelBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0f)
                            .sound(SoundType.METAL));
    /**
     * Second registration of HabitatLifeSupportPanelBlock.
     */
    public static final DeferredBlock<HabitatLifeSupportPanelBlock> HABITAT_ENVIRONMENT_CONTROLLER =
            BLOCKS.registerBlock("habitat_environment_controller", HabitatLifeSupportPanelBlock::new,
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0f)
                            .sound(SoundType.METAL));
    /**
     * BlockItem for the oxygen processor.
     */
    public static final DeferredItem<BlockItem> HABITAT_OXYGEN_PROCESSOR_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_oxygen_processor", HABITAT_OXYGEN_PROCESSOR);
    /**
     * BlockItem for the environment controller.
     */
    public static final DeferredItem<BlockItem> HABITAT_ENVIRONMENT_CONTROLLER_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_environment_controller", HABITAT_ENVIRONMENT_CONTROLLER);
    /**
     * Type id habitat_service_panel, valid on both life-support panel blocks; registerCapabilities
     * exposes item, fluid and energy handlers for it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HabitatLifeSupportPanelBlockEntity>>
            HABITAT_SERVICE_PANEL_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("habitat_service_panel", () ->
                    BlockEntityType.Builder.of(HabitatLifeSupportPanelBlockEntity::new,
                            HABITAT_OXYGEN_PROCESSOR.get(), HABITAT_ENVIRONMENT_CONTROLLER.get()).build(null));

    /** BlockEntity for HabitatControllerBlock. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HabitatControllerBlockEntity>>
            HABITAT_CONTROLLER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "habitat_controller",
                    () -> BlockEntityType.Builder.of(
                            HabitatControllerBlockEntity::new,
                            HABITAT_CONTROLLER.get()
                    ).build(null)
            );

    /** BlockItem for the HabitatControllerBlock. */
    public static final DeferredItem<BlockItem> HABITAT_CONTROLLER_ITEM =
            ITEMS.registerSimpleBlockItem("habitat_controller", HABITAT_CONTROLLER);

    // =========================================================================
    // WORKSHOP MACHINES, CONCENTRATES AND MACHINE UPGRADES
    // All workshop machines share one block entity type.
    // =========================================================================

    public static final DeferredBlock<WorkshopMachineBlock> PRIMITIVE_MOISTURE_EXTRACTOR =
            BLOCKS.registerBlock("primitive_moisture_extractor", properties ->
                            new WorkshopMachineBlock(properties, WorkshopMachineKind.PRIMITIVE_MOISTURE_EXTRACTOR),
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5f).sound(SoundType.METAL));
    /**
     * Each workshop machine is a WorkshopMachineBlock told apart by the WorkshopMachineKind passed
     * in. Strength rises along the list, from 3.0 for the stone primitive separator up to 6.0 for
     * the deep core extractor.
     */
    public static final DeferredBlock<WorkshopMachineBlock> POWERED_MOISTURE_EXTRACTOR =
            BLOCKS.registerBlock("powered_moisture_extractor", properties ->
                            new WorkshopMachineBlock(properties, WorkshopMachineKind.POWERED_MOISTURE_EXTRACTOR),
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0f).sound(SoundType.METAL));
    /**
     * The only workshop machine with stone colour and sound.
     */
    public static final DeferredBlock<WorkshopMachineBlock> PRIMITIVE_MATERIAL_SEPARATOR =
            BLOCKS.registerBlock("primitive_material_separator", properties ->
                            new WorkshopMachineBlock(properties, WorkshopMachineKind.PRIMITIVE_MATERIAL_SEPARATOR),
                    BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0f).sound(SoundType.STONE));
    /**
     * Material separator, strength 4.0.
     */
    public static final DeferredBlock<WorkshopMachineBlock> MATERIAL_SEPARATOR =
            BLOCKS.registerBlock("material_separator", properties ->
                            new WorkshopMachineBlock(properties, WorkshopMachineKind.MATERIAL_SEPARATOR),
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.0f).sound(SoundType.METAL));
    /**
     * Atmospheric processor, strength 4.5.
     */
    public static final DeferredBlock<WorkshopMachineBlock> ATMOSPHERIC_PROCESSOR =
            BLOCKS.registerBlock("atmospheric_processor", properties ->
                            new WorkshopMachineBlock(properties, WorkshopMachineKind.ATMOSPHERIC_PROCESSOR),
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(4.5f).sound(SoundType.METAL));
    /**
     * Synthetic materials press, strength 5.0.
     */
    public static final DeferredBlock<WorkshopMachineBlock> SYNTHETIC_MATERIALS_PRESS =
            BLOCKS.registerBlock("synthetic_materials_press", properties ->
                            new WorkshopMachineBlock(properties, WorkshopMachineKind.SYNTHETIC_MATERIALS_PRESS),
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0f).sound(SoundType.METAL));
    /**
     * Deep core extractor, strength 6.0, the highest of the machines.
     */
    public static final DeferredBlock<WorkshopMachineBlock> DEEP_CORE_EXTRACTOR =
            BLOCKS.registerBlock("deep_core_extractor", properties ->
                            new WorkshopMachineBlock(properties, WorkshopMachineKind.DEEP_CORE_EXTRACTOR),
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(6.0f).sound(SoundType.METAL));
    /**
     * All seven machine blocks are listed here; a block made for a new WorkshopMachineKind must be
     * added to this list, or it cannot hold a WorkshopMachineBlockEntity. registerCapabilities
     * exposes energy, item and fluid handlers for this type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WorkshopMachineBlockEntity>>
            WORKSHOP_MACHINE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("workshop_machine", () ->
                    BlockEntityType.Builder.of(WorkshopMachineBlockEntity::new,
                                    PRIMITIVE_MOISTURE_EXTRACTOR.get(), POWERED_MOISTURE_EXTRACTOR.get(),
                                    PRIMITIVE_MATERIAL_SEPARATOR.get(), MATERIAL_SEPARATOR.get(),
                                    ATMOSPHERIC_PROCESSOR.get(), SYNTHETIC_MATERIALS_PRESS.get(),
                                    DEEP_CORE_EXTRACTOR.get())
                            .build(null));
    /**
     * One plain BlockItem per workshop machine follows, in the same order as the blocks.
     */
    public static final DeferredItem<BlockItem> PRIMITIVE_MOISTURE_EXTRACTOR_ITEM =
            ITEMS.registerSimpleBlockItem("primitive_moisture_extractor", PRIMITIVE_MOISTURE_EXTRACTOR);
    public static final DeferredItem<BlockItem> POWERED_MOISTURE_EXTRACTOR_ITEM =
            ITEMS.registerSimpleBlockItem("powered_moisture_extractor", POWERED_MOISTURE_EXTRACTOR);
    public static final DeferredItem<BlockItem> PRIMITIVE_MATERIAL_SEPARATOR_ITEM =
            ITEMS.registerSimpleBlockItem("primitive_material_separator", PRIMITIVE_MATERIAL_SEPARATOR);
    public static final DeferredItem<BlockItem> MATERIAL_SEPARATOR_ITEM =
            ITEMS.registerSimpleBlockItem("material_separator", MATERIAL_SEPARATOR);
    public static final DeferredItem<BlockItem> ATMOSPHERIC_PROCESSOR_ITEM =
            ITEMS.registerSimpleBlockItem("atmospheric_processor", ATMOSPHERIC_PROCESSOR);
    public static final DeferredItem<BlockItem> SYNTHETIC_MATERIALS_PRESS_ITEM =
            ITEMS.registerSimpleBlockItem("synthetic_materials_press", SYNTHETIC_MATERIALS_PRESS);
    public static final DeferredItem<BlockItem> DEEP_CORE_EXTRACTOR_ITEM =
            ITEMS.registerSimpleBlockItem("deep_core_extractor", DEEP_CORE_EXTRACTOR);
    /**
     * Concentrates are plain items with default properties, so they stack to 64.
     */
    public static final DeferredItem<Item> MINERAL_CONCENTRATE =
            ITEMS.registerSimpleItem("mineral_concentrate", new Item.Properties());
    public static final DeferredItem<Item> BIOMASS_CONCENTRATE =
            ITEMS.registerSimpleItem("biomass_concentrate", new Item.Properties());
    public static final DeferredItem<Item> IRON_CONCENTRATE =
            ITEMS.registerSimpleItem("iron_concentrate", new Item.Properties());
    public static final DeferredItem<Item> COPPER_CONCENTRATE =
            ITEMS.registerSimpleItem("copper_concentrate", new Item.Properties());
    public static final DeferredItem<Item> GOLD_CONCENTRATE =
            ITEMS.registerSimpleItem("gold_concentrate", new Item.Properties());
    public static final DeferredItem<Item> SILICATE_CONCENTRATE =
            ITEMS.registerSimpleItem("silicate_concentrate", new Item.Properties());
    /** Carbon concentrate doubles as furnace fuel. */
    public static final DeferredItem<Item> CARBON_CONCENTRATE =
            ITEMS.register("carbon_concentrate", () -> new Item(new Item.Properties()) {
                // NeoForge burn time hook. Returning 1600 ticks for any stack and any recipe type
                // makes each carbon concentrate burn as long as vanilla coal, enough for eight
                // standard 200-tick smelts.
                @Override public int getBurnTime(ItemStack stack, RecipeType<?> recipeType) { return 1_600; }
            });
    /**
     * Empty and filled water canisters both stack to 16.
     */
    public static final DeferredItem<Item> EMPTY_WATER_CANISTER =
            ITEMS.registerSimpleItem("empty_water_canister", new Item.Properties().stacksTo(16));
    /**
     * Filled canister, stack size 16.
     */
    public static final DeferredItem<Item> WATER_CANISTER =
            ITEMS.registerSimpleItem("water_canister", new Item.Properties().stacksTo(16));
    /**
     * Machine upgrade items take a descriptive string. This one also passes a third argument, 16,
     * whose meaning is defined in MachineUpgradeItem.
     */
    public static final DeferredItem<MachineUpgradeItem> WATER_RECLAIMER_UPGRADE =
            ITEMS.registerItem("water_reclaimer_upgrade",
                    props -> new MachineUpgradeItem(props,
                            "Recovers 25% of habitat life-support water per installed tier (max 75%).", 16));
    /**
     * Speed upgrade, built with the two-argument MachineUpgradeItem constructor.
     */
    public static final DeferredItem<MachineUpgradeItem> MACHINE_SPEED_UPGRADE =
            ITEMS.registerItem("machine_speed_upgrade",
                    props -> new MachineUpgradeItem(props, "Reduces Workshop-machine processing time by 35%."));
    /**
     * Efficiency upgrade.
     */
    public static final DeferredItem<MachineUpgradeItem> MACHINE_EFFICIENCY_UPGRADE =
            ITEMS.registerItem("machine_efficiency_upgrade",
                    props -> new MachineUpgradeItem(props, "Reduces Workshop-machine FE use by 30%."));
    /**
     * Yield upgrade.
     */
    public static final DeferredItem<MachineUpgradeItem> MACHINE_YIELD_UPGRADE =
            ITEMS.registerItem("machine_yield_upgrade",
                    props -> new MachineUpgradeItem(props, "Increases recovered water and doubles concentrate output."));
    /**
     * Filtration upgrade.
     */
    public static final DeferredItem<MachineUpgradeItem> MACHINE_FILTRATION_UPGRADE =
            ITEMS.registerItem("machine_filtration_upgrade",
                    props -> new MachineUpgradeItem(props, "Improves water extraction and reduces separator water consumption."));
    /**
     * Pressure upgrade.
     */
    public static final DeferredItem<MachineUpgradeItem> MACHINE_PRESSURE_UPGRADE =
            ITEMS.registerItem("machine_pressure_upgrade",
                    props -> new MachineUpgradeItem(props, "Enables high-pressure synthetic-material recipes."));
    /**
     * Production scheduler upgrade.
     */
    public static final DeferredItem<MachineUpgradeItem> PRODUCTION_SCHEDULER_UPGRADE =
            ITEMS.registerItem("production_scheduler_upgrade",
                    props -> new MachineUpgradeItem(props, "Unlocks a three-job production queue."));
    /**
     * Smart scheduler upgrade.
     */
    public static final DeferredItem<MachineUpgradeItem> SMART_SCHEDULER_UPGRADE =
            ITEMS.registerItem("smart_scheduler_upgrade",
                    props -> new MachineUpgradeItem(props, "Unlocks six jobs, queue looping, and skip-unavailable behavior."));
    /**
     * Fabrication upgrade.
     */
    public static final DeferredItem<MachineUpgradeItem> WORKSHOP_FABRICATION_UPGRADE =
            ITEMS.registerItem("workshop_fabrication_upgrade",
                    props -> new MachineUpgradeItem(props, "Unlocks advanced atmospheric and synthetic fabrication recipes."));

    // =========================================================================
    // CREATIVE POWER SOURCE AND TERRAFORMER
    // =========================================================================

    /** Creative Power Source. */
    public static final DeferredBlock<CreativePowerSourceBlock> CREATIVE_POWER_SOURCE =
            BLOCKS.registerBlock(
                    "creative_power_source",
                    CreativePowerSourceBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(5.0f)
                            .sound(SoundType.METAL)
            );

    /** BlockEntity for CreativePowerSourceBlock. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CreativePowerSourceBlockEntity>>
            CREATIVE_POWER_SOURCE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "creative_power_source",
                    () -> BlockEntityType.Builder.of(
                            CreativePowerSourceBlockEntity::new,
                            CREATIVE_POWER_SOURCE.get()
                    ).build(null)
            );

    /**
     * Terraformer block, hardness and resistance 4.0; its BlockItem also serves as the creative
     * tab's icon.
     */
    public static final DeferredBlock<TerraformerBlock> TERRAFORMER =
            BLOCKS.registerBlock(
                    "terraformer",
                    TerraformerBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL)
                            .strength(4.0f)
                            .sound(SoundType.METAL)
            );

    /** BlockEntity type for TerraformerBlock. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TerraformerBlockEntity>>
            TERRAFORMER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "terraformer",
                    () -> BlockEntityType.Builder.of(
                            TerraformerBlockEntity::new,
                            TERRAFORMER.get()
                    ).build(null)
            );

    /** BlockItem for the Terraformer. */
    public static final DeferredItem<BlockItem> TERRAFORMER_ITEM =
            ITEMS.registerSimpleBlockItem("terraformer", TERRAFORMER);

    /** BlockItem for the Creative Power Source. */
    public static final DeferredItem<BlockItem> CREATIVE_POWER_SOURCE_ITEM =
            ITEMS.registerSimpleBlockItem("creative_power_source", CREATIVE_POWER_SOURCE);

    // =========================================================================
    // UTILITY ITEMS
    // =========================================================================

    /** Field Manual. */
    public static final DeferredItem<FieldManualItem> FIELD_MANUAL =
            ITEMS.registerItem("field_manual", FieldManualItem::new);

    /** Emergency Pressure Suit — a non-repairable leather-material chestplate. */
    public static final DeferredItem<ArmorItem> EMERGENCY_PRESSURE_SUIT =
            ITEMS.registerItem(
                    "emergency_pressure_suit",
                    props -> new ArmorItem(
                            ArmorMaterials.LEATHER,
                            ArmorItem.Type.CHESTPLATE,
                            props.durability(2400).setNoRepair()
                    )
            );

    // =========================================================================
    // RESPIRATOR ITEMS
    // =========================================================================

    public static final DeferredItem<RespiratorItem> OXYGEN_MASK =
            ITEMS.registerItem("oxygen_mask",
                    p -> new RespiratorItem(RespiratorTier.BASIC, p));

    /**
     * Sealed respirator, RespiratorTier.SEALED, the same tier as the
     * sealed_respirator_helmet_install serializer.
     */
    public static final DeferredItem<RespiratorItem> SEALED_RESPIRATOR =
            ITEMS.registerItem("sealed_respirator",
                    p -> new RespiratorItem(RespiratorTier.SEALED, p));

    /**
     * Advanced respirator, RespiratorTier.ADVANCED.
     */
    public static final DeferredItem<RespiratorItem> ADVANCED_RESPIRATOR =
            ITEMS.registerItem("advanced_respirator",
                    p -> new RespiratorItem(RespiratorTier.ADVANCED, p));

    // =========================================================================
    // THERMAL LINING ITEMS
    // =========================================================================

    public static final DeferredItem<ThermalLiningItem> INSULATED_LINING =
            ITEMS.registerItem("insulated_lining",
                    p -> new ThermalLiningItem(ThermalLiningType.INSULATED, p));

    /**
     * Cooling lining, ThermalLiningType.COOLING.
     */
    public static final DeferredItem<ThermalLiningItem> COOLING_LINING =
            ITEMS.registerItem("cooling_lining",
                    p -> new ThermalLiningItem(ThermalLiningType.COOLING, p));

    /**
     * Adaptive lining, ThermalLiningType.ADAPTIVE.
     */
    public static final DeferredItem<ThermalLiningItem> ADAPTIVE_THERMAL_LINING =
            ITEMS.registerItem("adaptive_thermal_lining",
                    p -> new ThermalLiningItem(ThermalLiningType.ADAPTIVE, p));

    // =========================================================================
    // CONSUMABLES
    // =========================================================================

    public static final DeferredItem<Item> HABITAT_REPAIR_PATCH =
            ITEMS.registerSimpleItem("habitat_repair_patch",
                    new Item.Properties().stacksTo(64)
            );

    /** Pressure Seal, used by the pressure seal installation recipes. */
    public static final DeferredItem<Item> PRESSURE_SEAL =
            ITEMS.registerSimpleItem("pressure_seal",
                    new Item.Properties().stacksTo(16)
            );

    /** Oxygen tanks, one per upgrade tier. */
    public static final DeferredItem<OxygenTankItem> COPPER_OXYGEN_TANK = registerOxygenTank(TerraformerUpgradeTier.COPPER);
    /**
     * Each tank goes through registerOxygenTank, which derives the id from the tier. These calls
     * run during static initialization, and ITEMS, declared far above, is already set by then.
     */
    public static final DeferredItem<OxygenTankItem> IRON_OXYGEN_TANK = registerOxygenTank(TerraformerUpgradeTier.IRON);
    public static final DeferredItem<OxygenTankItem> GOLD_OXYGEN_TANK = registerOxygenTank(TerraformerUpgradeTier.GOLD);
    public static final DeferredItem<OxygenTankItem> DIAMOND_OXYGEN_TANK = registerOxygenTank(TerraformerUpgradeTier.DIAMOND);
    public static final DeferredItem<OxygenTankItem> NETHERITE_OXYGEN_TANK = registerOxygenTank(TerraformerUpgradeTier.NETHERITE);

    // =========================================================================
    // MODULE ITEMS
    // =========================================================================

    public static final DeferredItem<Item> HYDRATION_MODULE =
            ITEMS.registerSimpleItem("hydration_module",
                    new Item.Properties().stacksTo(1)
            );

    /**
     * Module items each stack to 1.
     */
    public static final DeferredItem<Item> GROWTH_MODULE =
            ITEMS.registerSimpleItem("growth_module",
                    new Item.Properties().stacksTo(1)
            );

    /**
     * Thermal restoration module, stack size 1.
     */
    public static final DeferredItem<Item> THERMAL_RESTORATION_MODULE =
            ITEMS.registerSimpleItem("thermal_restoration_module",
                    new Item.Properties().stacksTo(1)
            );

    /**
     * Atmospheric stabilization module, stack size 1.
     */
    public static final DeferredItem<Item> ATMOSPHERIC_STABILIZATION_MODULE =
            ITEMS.registerSimpleItem("atmospheric_stabilization_module",
                    new Item.Properties().stacksTo(1)
            );

    /**
     * Planetary genesis module, stack size 1.
     */
    public static final DeferredItem<Item> PLANETARY_GENESIS_MODULE =
            ITEMS.registerSimpleItem("planetary_genesis_module",
                    new Item.Properties().stacksTo(1)
            );

    // =========================================================================
    // CREATIVE TAB
    // =========================================================================

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TERRAFORMING_TAB =
            CREATIVE_MODE_TABS.register("terraforming", () ->
                    CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.planetaryterraforming"))
                            .withTabsBefore(CreativeModeTabs.COMBAT)
                            .icon(() -> TERRAFORMER_ITEM.get().getDefaultInstance())
                            .displayItems((params, output) -> {
                                // Onboarding
                                output.accept(FIELD_MANUAL);
                                // Oxygen, power, machines and habitat deployers
                                output.accept(PRIMITIVE_OXYGEN_GENERATOR_ITEM);
                                // Each output.accept call appends one default stack, and the tab
                                // lists entries in exactly the order of these calls.
                                output.accept(POWERED_OXYGEN_GENERATOR_ITEM);
                                output.accept(BASIC_GENERATOR_ITEM);
                                output.accept(INDUSTRIAL_GENERATOR_ITEM);
                                output.accept(PRIMITIVE_MOISTURE_EXTRACTOR_ITEM);
                                output.accept(POWERED_MOISTURE_EXTRACTOR_ITEM);
                                output.accept(PRIMITIVE_MATERIAL_SEPARATOR_ITEM);
                                output.accept(MATERIAL_SEPARATOR_ITEM);
                                output.accept(ATMOSPHERIC_PROCESSOR_ITEM);
                                output.accept(SYNTHETIC_MATERIALS_PRESS_ITEM);
                                output.accept(DEEP_CORE_EXTRACTOR_ITEM);
                                // Concentrates are listed right after the workshop machines.
                                output.accept(MINERAL_CONCENTRATE);
                                output.accept(BIOMASS_CONCENTRATE);
                                output.accept(IRON_CONCENTRATE);
                                output.accept(COPPER_CONCENTRATE);
                                output.accept(GOLD_CONCENTRATE);
                                output.accept(SILICATE_CONCENTRATE);
                                output.accept(CARBON_CONCENTRATE);
                                output.accept(WATER_CANISTER);
                                output.accept(WATER_RECLAIMER_UPGRADE);
                                output.accept(GREENHOUSE_AUTO_HARVESTER_UPGRADE);
                                output.accept(PRODUCTION_SCHEDULER_UPGRADE);
                                output.accept(SMART_SCHEDULER_UPGRADE);
                                output.accept(WORKSHOP_FABRICATION_UPGRADE);
                                // The tree farm controller item is listed; the frame block has no
                                // item to list.
                                output.accept(PIONEER_TREE_FARM_ITEM);
                                output.accept(STARTER_HABITAT_DEPLOYER_ITEM);
                                output.accept(HABITAT_REPAIR_PATCH);
                                output.accept(HABITAT_EXPANSION_DEPLOYER_ITEM);
                                output.accept(GREENHOUSE_DEPLOYER_ITEM);
                                // Module deployers
                                output.accept(POWER_MODULE_DEPLOYER_ITEM);
                                output.accept(WORKSHOP_MODULE_DEPLOYER_ITEM);
                                output.accept(LOGISTICS_MODULE_DEPLOYER_ITEM);
                                output.accept(AIRLOCK_MODULE_DEPLOYER_ITEM);
                                // Habitat utilities and logistics
                                output.accept(HABITAT_FLUID_TANK_ITEM);
                                output.accept(HABITAT_FLUID_PORT_ITEM);
                                output.accept(HABITAT_LOGISTICS_TERMINAL_ITEM);
                                output.accept(WORKSHOP_MACHINE_INTERFACE_ITEM);
                                output.accept(REMOTE_LOGISTICS_INTERFACE_ITEM);
                                output.accept(LOGISTICS_NETWORK_LINK_CARD);
                                output.accept(WIRELESS_LOGISTICS_TERMINAL);
                                output.accept(UNIVERSAL_NETWORK_CARD);
                                output.accept(CHUNKLOADING_UPGRADE);
                                output.accept(HABITAT_LOGISTICS_INPUT_ITEM);
                                output.accept(HABITAT_LOGISTICS_OUTPUT_ITEM);
                                // Cargo rack upgrades are listed tier 1 to 5, followed by the
                                // stack upgrades in the same order.
                                output.accept(COPPER_CARGO_RACK_UPGRADE);
                                output.accept(IRON_CARGO_RACK_UPGRADE);
                                output.accept(GOLD_CARGO_RACK_UPGRADE);
                                output.accept(DIAMOND_CARGO_RACK_UPGRADE);
                                output.accept(NETHERITE_CARGO_RACK_UPGRADE);
                                output.accept(COPPER_STACK_UPGRADE);
                                output.accept(IRON_STACK_UPGRADE);
                                output.accept(GOLD_STACK_UPGRADE);
                                output.accept(DIAMOND_STACK_UPGRADE);
                                output.accept(NETHERITE_STACK_UPGRADE);
                                output.accept(LOGISTICS_CRAFTING_UPGRADE);
                                output.accept(HABITAT_GRID_INTAKE_ITEM);
                                output.accept(HABITAT_POWER_OUTLET_ITEM);
                                // Pipes + filter upgrades
                                output.accept(ITEM_PIPE_ITEM);
                                output.accept(FLUID_PIPE_ITEM);
                                output.accept(ENERGY_PIPE_ITEM);
                                output.accept(ITEM_PIPE_FILTER_UPGRADE);
                                output.accept(FLUID_PIPE_FILTER_UPGRADE);
                                // Habitat building blocks
                                output.accept(HABITAT_PANEL_ITEM);
                                output.accept(HABITAT_REINFORCED_PANEL_ITEM);
                                output.accept(HABITAT_FLOOR_PLATE_ITEM);
                                output.accept(HABITAT_FRAME_ITEM);
                                output.accept(HABITAT_GLASS_ITEM);
                                output.accept(HABITAT_GREEN_GLASS_ITEM);
                                output.accept(HABITAT_PANEL_STAIRS_ITEM);
                                output.accept(HABITAT_PANEL_SLAB_ITEM);
                                output.accept(HABITAT_PANEL_WALL_ITEM);
                                output.accept(HABITAT_REINFORCED_PANEL_STAIRS_ITEM);
                                output.accept(HABITAT_REINFORCED_PANEL_SLAB_ITEM);
                                output.accept(HABITAT_REINFORCED_PANEL_WALL_ITEM);
                                output.accept(HABITAT_FLOOR_PLATE_STAIRS_ITEM);
                                output.accept(HABITAT_FLOOR_PLATE_SLAB_ITEM);
                                output.accept(HABITAT_FLOOR_PLATE_WALL_ITEM);
                                output.accept(HABITAT_FRAME_STAIRS_ITEM);
                                output.accept(HABITAT_FRAME_SLAB_ITEM);
                                output.accept(HABITAT_FRAME_WALL_ITEM);
                                // Pressure door
                                output.accept(HABITAT_PRESSURE_DOOR_ITEM);
                                // Habitat life-support panels
                                output.accept(HABITAT_OXYGEN_PROCESSOR_ITEM);
                                output.accept(HABITAT_ENVIRONMENT_CONTROLLER_ITEM);
                                // End Gateway Deployer
                                output.accept(END_GATEWAY_DEPLOYER_ITEM);
                                // Habitat controller and upgrades
                                output.accept(HABITAT_CONTROLLER_ITEM);
                                output.accept(HABITAT_LIFE_SUPPORT_UPGRADE);
                                output.accept(HABITAT_ENVIRONMENT_UPGRADE);
                                // Terraformer
                                output.accept(TERRAFORMER_ITEM);
                                // Modules
                                output.accept(HYDRATION_MODULE);
                                output.accept(GROWTH_MODULE);
                                output.accept(THERMAL_RESTORATION_MODULE);
                                output.accept(ATMOSPHERIC_STABILIZATION_MODULE);
                                output.accept(PLANETARY_GENESIS_MODULE);
                                // Creative power
                                output.accept(CREATIVE_POWER_SOURCE_ITEM);
                                // Survival gear
                                output.accept(OXYGEN_MASK);
                                output.accept(SEALED_RESPIRATOR);
                                output.accept(ADVANCED_RESPIRATOR);
                                output.accept(INSULATED_LINING);
                                output.accept(COOLING_LINING);
                                output.accept(ADAPTIVE_THERMAL_LINING);
                                // Shared survival items
                                output.accept(PRESSURE_SEAL);
                                // Tanks are added as createFilledStack() results rather than
                                // default stacks, so the tab hands out filled tanks. get() is
                                // needed here because createFilledStack is a method of
                                // OxygenTankItem, not of the deferred holder.
                                output.accept(COPPER_OXYGEN_TANK.get().createFilledStack());
                                output.accept(IRON_OXYGEN_TANK.get().createFilledStack());
                                output.accept(GOLD_OXYGEN_TANK.get().createFilledStack());
                                output.accept(DIAMOND_OXYGEN_TANK.get().createFilledStack());
                                output.accept(NETHERITE_OXYGEN_TANK.get().createFilledStack());
                                // Terraformer upgrade items
                                TerraformerUpgradeRegistry.addToCreativeTab(output);
                            })
                            .build()
            );

    /**
     * Builds the id from the tier's serialized name plus _oxygen_tank and passes the tier to
     * OxygenTankItem. Two tiers sharing a serialized name would register the same id twice, which
     * DeferredRegister rejects.
     */
    private static DeferredItem<OxygenTankItem> registerOxygenTank(TerraformerUpgradeTier tier) {
        String path = tier.getSerializedName() + "_oxygen_tank";
        return ITEMS.registerItem(path, p -> new OxygenTankItem(tier, p));
    }

    // =========================================================================
    // MOD EVENT BUS SETUP
    // =========================================================================

    public PlanetaryTerraforming(IEventBus modEventBus, ModContainer modContainer) {
        // Registers PTConfig.SPEC as this mod's COMMON config, the type loaded on both client and
        // server.
        modContainer.registerConfig(ModConfig.Type.COMMON, PTConfig.SPEC);
        // Attaching only subscribes the register to the bus; the blocks themselves are created
        // when the block registry event fires.
        BLOCKS.register(modEventBus);
        // Lets TerraformerUpgradeRegistry add its items to ITEMS before ITEMS is attached on the
        // next line, so those items register in the same item registry event as the rest.
        TerraformerUpgradeRegistry.registerAll(ITEMS);
        ITEMS.register(modEventBus);
        // Block entity type suppliers resolve their blocks with get(), which works because blocks
        // are bound before this registry is filled.
        BLOCK_ENTITY_TYPES.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        CHUNK_GENERATORS.register(modEventBus);
        RECIPE_SERIALIZERS.register(modEventBus);
        // Menu registration is handed to TerraformerMenuRegistry, which receives the bus and does
        // its own registration.
        TerraformerMenuRegistry.register(modEventBus);
        // The listener's event type, RegisterCapabilitiesEvent, is taken from the parameter of
        // registerCapabilities.
        modEventBus.addListener(this::registerCapabilities);
        // Registration of the chunk loading ticket controller is delegated to ChunkloadingManager
        // as another bus listener.
        modEventBus.addListener(ChunkloadingManager::registerTicketController);

        // Logged once each time the mod is constructed.
        LOGGER.info("Planetary Terraforming loading!");
    }

    /**
     * Fires after the registries are filled, so each block entity type holder can be resolved with
     * get() here. Each registration maps one capability for one block entity type to a provider
     * called with the block entity and the queried side. Only the terraformer's item handler
     * receives that side; every other provider here ignores it, so those block entities answer the
     * same on every face. Types not listed, such as the transfer pipes and the logistics core, get
     * none of these capabilities here.
     */
    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The remote logistics interface exposes its battery() as energy storage and registers no
        // item or fluid capability.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, REMOTE_LOGISTICS_INTERFACE_BLOCK_ENTITY.get(),
                (be, side) -> be.battery());
        // The terraformer exposes energy, items and fluids; the three registrations for it run
        // consecutively.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                TERRAFORMER_BLOCK_ENTITY.get(),
                (be, side) -> be.getEnergyStorage()
        );
        // Passes side through, so getItemHandler can return a different handler per face or for a
        // null side.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                TERRAFORMER_BLOCK_ENTITY.get(),
                (be, side) -> be.getItemHandler(side)
        );
        // Terraformer fluid handler, the same one on every side.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                TERRAFORMER_BLOCK_ENTITY.get(),
                (be, side) -> be.getFluidHandler()
        );
        // The primitive oxygen generator exposes items and fluids but no energy, while the powered
        // one below adds energy storage.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                PRIMITIVE_OXYGEN_GENERATOR_BLOCK_ENTITY.get(),
                (be, side) -> be.getItemHandler()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                PRIMITIVE_OXYGEN_GENERATOR_BLOCK_ENTITY.get(),
                (be, side) -> be.getFluidHandler()
        );
        // Powered oxygen generator energy, followed by its item and fluid handlers.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                POWERED_OXYGEN_GENERATOR_BLOCK_ENTITY.get(),
                (be, side) -> be.getEnergyStorage()
        );
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                POWERED_OXYGEN_GENERATOR_BLOCK_ENTITY.get(),
                (be, side) -> be.getItemHandler()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                POWERED_OXYGEN_GENERATOR_BLOCK_ENTITY.get(),
                (be, side) -> be.getFluidHandler()
        );
        // Workshop machines share one type, so these three registrations cover all seven machine
        // blocks.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                WORKSHOP_MACHINE_BLOCK_ENTITY.get(),
                (be, side) -> be.getEnergyStorage()
        );
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                WORKSHOP_MACHINE_BLOCK_ENTITY.get(),
                (be, side) -> be.getItemHandler()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                WORKSHOP_MACHINE_BLOCK_ENTITY.get(),
                (be, side) -> be.getFluidHandler()
        );
        // Covers both the end gateway deployer and the controller, since they share the type; only
        // energy and items are exposed.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                END_GATEWAY_CONTROLLER_BLOCK_ENTITY.get(),
                (be, side) -> be.getEnergyStorage()
        );
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                END_GATEWAY_CONTROLLER_BLOCK_ENTITY.get(),
                (be, side) -> be.getItemHandler()
        );
        // Automation reaches the tank through getAutomatedFluidHandler.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                HABITAT_FLUID_TANK_BLOCK_ENTITY.get(),
                (be, side) -> be.getAutomatedFluidHandler()
        );
        // Fluid port handler, the same one on every side.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                HABITAT_FLUID_PORT_BLOCK_ENTITY.get(),
                (be, side) -> be.getFluidHandler()
        );
        // The industrial generator exposes energy, items and fluids; the basic generator below
        // only energy and items.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                INDUSTRIAL_GENERATOR_BLOCK_ENTITY.get(),
                (be, side) -> be.getEnergyStorage()
        );
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                INDUSTRIAL_GENERATOR_BLOCK_ENTITY.get(),
                (be, side) -> be.getItemHandler()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                INDUSTRIAL_GENERATOR_BLOCK_ENTITY.get(),
                (be, side) -> be.getFluidHandler()
        );
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                BASIC_GENERATOR_BLOCK_ENTITY.get(),
                (be, side) -> be.getEnergyStorage()
        );
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                BASIC_GENERATOR_BLOCK_ENTITY.get(),
                (be, side) -> be.getItemHandler()
        );
        // The habitat controller exposes only energy here.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                HABITAT_CONTROLLER_BLOCK_ENTITY.get(),
                (be, side) -> be.getEnergyStorage()
        );
        // The service panel type covers both life-support panels; its item, fluid and energy
        // registrations follow.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                HABITAT_SERVICE_PANEL_BLOCK_ENTITY.get(),
                (be, side) -> be.getItemHandler()
        );
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                HABITAT_SERVICE_PANEL_BLOCK_ENTITY.get(),
                (be, side) -> be.getFluidHandler()
        );
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                HABITAT_SERVICE_PANEL_BLOCK_ENTITY.get(),
                (be, side) -> be.getEnergyStorage()
        );
        // One energy storage registration serves both power connector modes.
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                HABITAT_POWER_CONNECTOR_BLOCK_ENTITY.get(),
                (be, side) -> be.getEnergyStorage()
        );
        // One item handler registration serves both logistics port modes.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                HABITAT_LOGISTICS_PORT_BLOCK_ENTITY.get(),
                (be, side) -> be.getItemHandler()
        );
    }

}
