/*
 * Checks that the mod loads, using two tests that each boot a fresh game. The first counts the
 * mod's entries in every built-in registry and compares the counts with fixed values. It then
 * checks that each mod block with an entity builds one whose type accepts it, and checks the chunk
 * generator, one config value and its default, four network payloads and the single chunk-ticket
 * controller. Finally it compares the enabled workshop recipe JSON files of each machine with the
 * recipes actually loaded. The second test places a terraformer and probes its item, energy and
 * fluid capabilities from different faces.
 */
package com.solnonex.planetaryterraforming.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.solnonex.planetaryterraforming.PTConfig;
import com.solnonex.planetaryterraforming.blockentity.TerraformerBlockEntity;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineKind;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineRecipes;
import com.solnonex.planetaryterraforming.network.LogisticsJeiTransferPayload;
import com.solnonex.planetaryterraforming.network.SurvivalHudPayload;
import com.solnonex.planetaryterraforming.network.WorkshopInterfaceJeiTransferPayload;
import com.solnonex.planetaryterraforming.network.WorkshopRecipeSyncPayload;
import com.solnonex.planetaryterraforming.worldgen.DeadPlanetChunkGenerator;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

/** J1: the mod loads through the launcher with its registries, config, capabilities, payloads, listeners and ticket controller. */
class LoadingTest {
    /**
     * The namespace filters registry ids and prefixes the ticket controller id.
     */
    private static final String MOD = "planetaryterraforming";

    @Test
    void modLoadsEverythingItRegisters() throws IOException, URISyntaxException {
        StandInLauncher game = StandInLauncher.boot();
        // A sorted map keeps a failure message in key order, while assertEquals compares it with
        // Map.of by content only.
        Map<String, Long> own = new TreeMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            long count = registry.keySet().stream().filter(id -> id.getNamespace().equals(MOD)).count();
            // A registry with no mod entries is never put, so the expected map names just the
            // seven non-empty ones, by the path of the registry key such as
            // "worldgen/chunk_generator"; mod entries in any other registry fail the comparison.
            if (count > 0) own.put(registry.key().location().getPath(), count);
        }
        // The boot log is the failure message, so a wrong count shows what loading printed.
        assertEquals(Map.of("block", 81L, "item", 159L, "block_entity_type", 26L, "menu", 14L, "recipe_serializer", 11L,
                "creative_mode_tab", 1L, "worldgen/chunk_generator", 1L), own, game.bootLog());
        // Every mod block with an entity makes one whose type accepts the block (the type's block list matches the registrations).
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block instanceof EntityBlock entityBlock && BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(MOD)) {
                // The entity is built at BlockPos.ZERO from the default state; only its type's
                // acceptance of that state is checked.
                assertTrue(entityBlock.newBlockEntity(BlockPos.ZERO, block.defaultBlockState()).getType().isValid(block.defaultBlockState()),
                        "block entity type of " + BuiltInRegistries.BLOCK.getKey(block));
            }
        }
        assertInstanceOf(DeadPlanetChunkGenerator.class, game.level().getChunkSource().getGenerator());
        // The config path is the section followed by the key.
        assertEquals(List.of("restoration", "enableNaturalOreRestoration"), PTConfig.ENABLE_NATURAL_ORE_RESTORATION.getPath());
        // Natural ore restoration defaults to off.
        assertFalse(PTConfig.ENABLE_NATURAL_ORE_RESTORATION.get());
        // The HUD and recipe-sync payloads are looked up with true and the two JEI transfer
        // payloads with false; each must be registered.
        assertNotNull(PayloadRegistrar.find(SurvivalHudPayload.TYPE, true));
        assertNotNull(PayloadRegistrar.find(WorkshopRecipeSyncPayload.TYPE, true));
        assertNotNull(PayloadRegistrar.find(LogisticsJeiTransferPayload.TYPE, false));
        assertNotNull(PayloadRegistrar.find(WorkshopInterfaceJeiTransferPayload.TYPE, false));
        // Exactly one ticket controller may be registered, and it must have this id.
        assertEquals(List.of(MOD + ":chunkloading_upgrade"),
                StandInLauncher.ticketControllers().stream().map(controller -> controller.id().toString()).toList());

        // The reload listener turned each enabled workshop_recipes file into a recipe of its machine.
        Path dir = Path.of(getClass().getClassLoader().getResource("data/" + MOD + "/workshop_recipes").toURI());
        // Keyed by machine kind; a kind with no enabled file is absent and reads as 0 below.
        Map<WorkshopMachineKind, Integer> files = new TreeMap<>();
        // try-with-resources closes the directory walk, which holds open handles.
        try (Stream<Path> paths = Files.walk(dir)) {
            // The walk is recursive, so JSON files in subfolders count too.
            for (Path file : paths.filter(p -> p.toString().endsWith(".json")).toList()) {
                var json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                // A file without an "enabled" field counts as enabled; only an explicit false
                // skips it.
                if (!json.has("enabled") || json.get("enabled").getAsBoolean()) {
                    files.merge(WorkshopMachineKind.fromId(json.get("machine").getAsString()), 1, Integer::sum);
                }
            }
        }
        for (WorkshopMachineKind kind : WorkshopMachineKind.values()) {
            // Every kind is checked, including those with no files, which must have zero loaded
            // recipes; the kind's id names the failure.
            assertEquals(files.getOrDefault(kind, 0), WorkshopMachineRecipes.forKind(kind).size(), kind.id());
        }
    }

    @Test
    void terraformerCapabilitiesFollowTheFace() {
        StandInLauncher game = StandInLauncher.boot();
        // The terraformer goes on the first free cell above the surface at x 84, z 0.
        BlockPos pos = new BlockPos(84, game.level().getHeight(Heightmap.Types.MOTION_BLOCKING, 84, 0), 0);
        // The player is teleported next to the spot before placing the block.
        game.run("tp 83 " + pos.getY() + " 2\nplace 84 " + pos.getY() + " 0 terraformer");
        IItemHandler top = game.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        IItemHandler bottom = game.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.DOWN);
        // Inputs go in through the sides and top, never the bottom; a non-fuel is refused from the fuel slot; fuel cannot be pulled out.
        assertEquals(4, bottom.insertItem(TerraformerBlockEntity.SLOT_FUEL, new ItemStack(Items.COAL, 4), false).getCount());
        // A remainder of 0 means the top face took all four coal into the fuel slot.
        assertEquals(0, top.insertItem(TerraformerBlockEntity.SLOT_FUEL, new ItemStack(Items.COAL, 4), false).getCount());
        assertEquals(4, top.getStackInSlot(TerraformerBlockEntity.SLOT_FUEL).getCount());
        // Stone is not fuel, so its single item comes back untouched.
        assertEquals(1, top.insertItem(TerraformerBlockEntity.SLOT_FUEL, new ItemStack(Items.STONE), false).getCount());
        assertTrue(top.extractItem(TerraformerBlockEntity.SLOT_FUEL, 1, false).isEmpty());
        assertTrue(bottom.extractItem(TerraformerBlockEntity.SLOT_FUEL, 1, false).isEmpty());
        // The north face accepts the whole 500 FE offered.
        assertEquals(500, game.level().getCapability(Capabilities.EnergyStorage.BLOCK, pos, Direction.NORTH).receiveEnergy(500, false));
        // The top face accepts a full 1000 mB of water.
        assertEquals(1000, game.level().getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP)
                .fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE));
    }
}
