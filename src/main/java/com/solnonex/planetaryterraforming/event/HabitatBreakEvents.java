/*
 * Handles block placement and block breaking around habitats on the server. Each placement by a
 * player, and each break, first invalidates the structure of the controller found for that
 * position; breaks are then routed by block type. Deployer blocks and the controller tear down
 * their generated structure, are replaced by air and drop their item. Other prefab blocks are
 * matched to an owner that claims the position and are either recorded as repairable damage or
 * released from that owner. Every branch that handles a block itself cancels the event, so the
 * vanilla break and its drops never run.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.AirlockModuleDeployerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.GreenhouseDeployerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatExpansionDeployerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatLogisticsCoreBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.LogisticsModuleDeployerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.PowerModuleDeployerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.StarterHabitatDeployerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopModuleDeployerBlockEntity;
import com.solnonex.planetaryterraforming.habitat.HabitatBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.habitat.HabitatPrefabOwner;
import com.solnonex.planetaryterraforming.item.HabitatControllerItemData;
import com.solnonex.planetaryterraforming.restoration.HabitatRestorationProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Remove only generated-prefab blocks and turn a mined deployer back into its
 * item drop. This prevents a deployer from leaving an already-installed network
 * behind after the player takes back the block container.
 */
@EventBusSubscriber(modid = "planetaryterraforming")
public final class HabitatBreakEvents {
    /**
     * Holds only static event handlers, so no instance is ever made.
     */
    private HabitatBreakEvents() {}

    @SubscribeEvent
    public static void onPlayerPlace(BlockEvent.EntityPlaceEvent event) {
        // Only server-side placements by a player count; placements by other entities or on the
        // client return at once.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Player)) return;
        BlockPos placed = event.getPos();
        HabitatControllerBlockEntity controller = null;
        // A protected position is first matched to the controller whose network includes it; if
        // that finds none, or the position is not protected, the nearest controller within the
        // 36.0 range is used instead.
        if (HabitatRestorationProtection.isProtected(level, placed)) {
            controller = HabitatLifeSupportRuntime.findControllerForNetworkPosition(level, placed);
        }
        if (controller == null) controller = HabitatLifeSupportRuntime.findNearestController(level, placed, 36.0D);
        if (controller != null) {
            // A player placement can close a controller-owned volume. Invalidate
            // the structure and drop any repair record for the placed position.
            controller.invalidateCustomHabitatStructure();
            controller.forgetRepairForPlayerPlacement(placed);
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Break events on a client level are ignored, since every world change below needs a
        // ServerLevel.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        BlockState broken = event.getState();
        // Any break near a habitat may change its pressure volume, so invalidate
        // the structure of the responsible controller.
        HabitatControllerBlockEntity proximityController = null;
        // The lookup matches onPlayerPlace: the network owner for a protected position, otherwise
        // the nearest controller within 36.0. The result is also reused later as the first owner
        // candidate for prefab blocks.
        if (HabitatRestorationProtection.isProtected(level, pos)) {
            proximityController = HabitatLifeSupportRuntime.findControllerForNetworkPosition(level, pos);
        }
        if (proximityController == null) {
            proximityController = HabitatLifeSupportRuntime.findNearestController(level, pos, 36.0D);
        }
        if (proximityController != null) proximityController.invalidateCustomHabitatStructure();

        // Each deployer branch follows the same order. It fetches the block entity and removes its
        // generated structure while that entity still exists, because replacing the block with air
        // removes it. It then clears the block, drops one deployer item unless the player is
        // creative or absent, and cancels so vanilla adds no second drop.
        if (broken.is(PlanetaryTerraforming.STARTER_HABITAT_DEPLOYER.get())) {
            BlockEntity removed = level.getBlockEntity(pos);
            if (removed instanceof StarterHabitatDeployerBlockEntity deployer) deployer.removeGeneratedStructure(level);
            removeWithoutDrop(level, pos);
            if (event.getPlayer() != null && !event.getPlayer().isCreative()) {
                Block.popResource(level, pos, new ItemStack(PlanetaryTerraforming.STARTER_HABITAT_DEPLOYER_ITEM.get()));
            }
            event.setCanceled(true);
            return;
        }
        if (broken.is(PlanetaryTerraforming.HABITAT_EXPANSION_DEPLOYER.get())) {
            BlockEntity removed = level.getBlockEntity(pos);
            if (removed instanceof HabitatExpansionDeployerBlockEntity deployer) deployer.removeGeneratedStructure(level);
            removeWithoutDrop(level, pos);
            if (event.getPlayer() != null && !event.getPlayer().isCreative()) {
                Block.popResource(level, pos, new ItemStack(PlanetaryTerraforming.HABITAT_EXPANSION_DEPLOYER_ITEM.get()));
            }
            event.setCanceled(true);
            return;
        }
        if (broken.is(PlanetaryTerraforming.GREENHOUSE_DEPLOYER.get())) {
            BlockEntity removed = level.getBlockEntity(pos);
            if (removed instanceof GreenhouseDeployerBlockEntity deployer) deployer.removeGeneratedStructure(level);
            removeWithoutDrop(level, pos);
            if (event.getPlayer() != null && !event.getPlayer().isCreative()) {
                Block.popResource(level, pos, new ItemStack(PlanetaryTerraforming.GREENHOUSE_DEPLOYER_ITEM.get()));
            }
            event.setCanceled(true);
            return;
        }

        // Module deployers use the same sequence as the habitat deployers above.
        if (broken.is(PlanetaryTerraforming.POWER_MODULE_DEPLOYER.get())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof PowerModuleDeployerBlockEntity d) d.removeGeneratedStructure(level);
            removeWithoutDrop(level, pos);
            if (event.getPlayer() != null && !event.getPlayer().isCreative())
                Block.popResource(level, pos, new ItemStack(PlanetaryTerraforming.POWER_MODULE_DEPLOYER_ITEM.get()));
            event.setCanceled(true);
            return;
        }
        if (broken.is(PlanetaryTerraforming.WORKSHOP_MODULE_DEPLOYER.get())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof WorkshopModuleDeployerBlockEntity d) d.removeGeneratedStructure(level);
            removeWithoutDrop(level, pos);
            if (event.getPlayer() != null && !event.getPlayer().isCreative())
                Block.popResource(level, pos, new ItemStack(PlanetaryTerraforming.WORKSHOP_MODULE_DEPLOYER_ITEM.get()));
            event.setCanceled(true);
            return;
        }
        if (broken.is(PlanetaryTerraforming.LOGISTICS_MODULE_DEPLOYER.get())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof LogisticsModuleDeployerBlockEntity d) d.removeGeneratedStructure(level);
            removeWithoutDrop(level, pos);
            if (event.getPlayer() != null && !event.getPlayer().isCreative())
                Block.popResource(level, pos, new ItemStack(PlanetaryTerraforming.LOGISTICS_MODULE_DEPLOYER_ITEM.get()));
            event.setCanceled(true);
            return;
        }
        if (broken.is(PlanetaryTerraforming.AIRLOCK_MODULE_DEPLOYER.get())) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof AirlockModuleDeployerBlockEntity d) d.removeGeneratedStructure(level);
            removeWithoutDrop(level, pos);
            if (event.getPlayer() != null && !event.getPlayer().isCreative())
                Block.popResource(level, pos, new ItemStack(PlanetaryTerraforming.AIRLOCK_MODULE_DEPLOYER_ITEM.get()));
            event.setCanceled(true);
            return;
        }

        if (broken.is(PlanetaryTerraforming.HABITAT_CONTROLLER.get())) {
            // Without sneaking, the break is refused and the player is told how to dismantle. A
            // break with no player skips this check and goes straight to dismantling.
            if (event.getPlayer() != null && !event.getPlayer().isShiftKeyDown()) {
                event.getPlayer().displayClientMessage(Component.literal(
                        "Sneak + mine the Habitat Controller to dismantle the whole habitat."), true);
                event.setCanceled(true);
                return;
            }
            // Remove the generated structure while the controller is still in the
            // level, then remove the controller block and cancel the original event.
            boolean custom = false;
            boolean servicePanelKitClaimed = false;
            BlockEntity controllerEntity = level.getBlockEntity(pos);
            if (controllerEntity instanceof HabitatControllerBlockEntity controller) {
                // A controller from a starter prefab gives no item back; only a custom-built one
                // drops. If the block entity is missing or of another type, custom stays false and
                // nothing drops.
                custom = !controller.isStarterPrefabInstalled();
                // Carry a claimed service panel kit over to the dropped controller item.
                servicePanelKitClaimed = controller.hasClaimedServicePanelKit();
                controller.removeGeneratedStructure(level);
            }
            // Air replaces the controller only after removeGeneratedStructure has run, as that
            // call needs the block entity at pos.
            removeWithoutDrop(level, pos);
            if (custom && event.getPlayer() != null && !event.getPlayer().isCreative()) {
                ItemStack controllerStack = new ItemStack(PlanetaryTerraforming.HABITAT_CONTROLLER_ITEM.get());
                if (servicePanelKitClaimed) {
                    HabitatControllerItemData.markServicePanelKitClaimed(controllerStack);
                }
                Block.popResource(level, pos, controllerStack);
            }
            event.setCanceled(true);
            return;
        }

        // Blocks that can never be part of a prefab keep their vanilla break; only the structure
        // invalidation above applies to them.
        if (!HabitatBlueprint.isPotentialPrefabBlock(broken)) return;
        // Resolve the prefab owner: the first of the nearby controller, the network controller,
        // then any owner block entity in range that claims this position.
        HabitatPrefabOwner owner = proximityController;
        // Each fallback runs only when the previous candidate is null or does not claim pos, so a
        // nearby controller that does not own this block never ends the search. If no candidate
        // claims the position, the vanilla break proceeds.
        if (owner == null || !owner.ownsGeneratedBlock(pos)) owner = HabitatLifeSupportRuntime.findControllerForNetworkPosition(level, pos);
        if (owner == null || !owner.ownsGeneratedBlock(pos)) owner = findNearbyPrefabOwner(level, pos);
        if (owner == null || !owner.ownsGeneratedBlock(pos)) return;

        if (owner instanceof HabitatControllerBlockEntity controller && controller.isPlayerInstalledConnector(pos)) {
            // A player-fitted connector is only removed by an explicit sneak-mine,
            // which restores the wall block in its place.
            if (event.getPlayer() != null && event.getPlayer().isShiftKeyDown()) {
                // setBlock returns false when the state did not change. Only a real swap back to a
                // panel unmarks the connector and drops the connector item, so a failed swap keeps
                // the connector recorded.
                if (level.setBlock(pos, PlanetaryTerraforming.HABITAT_PANEL.get().defaultBlockState(), Block.UPDATE_ALL)) {
                    controller.unmarkPlayerInstalledConnector(pos);
                    if (!event.getPlayer().isCreative()) {
                        Block.popResource(level, pos, new ItemStack(broken.getBlock().asItem()));
                    }
                }
            } else if (event.getPlayer() != null) {
                event.getPlayer().displayClientMessage(Component.literal(
                        "Sneak + mine to remove a fitted connector and restore the wall."), true);
            }
            // The event is cancelled in every case here, including a break with no player, so a
            // fitted connector never disappears through a plain break.
            event.setCanceled(true);
            return;
        }

        if (broken.is(PlanetaryTerraforming.HABITAT_LOGISTICS_CORE.get())) {
            BlockEntity entity = level.getBlockEntity(pos);
            // An empty core, or one whose block entity is missing, falls through to the normal
            // prefab handling below.
            if (entity instanceof HabitatLogisticsCoreBlockEntity core && !core.isEmpty()) {
                // A cargo rack holding items cannot be broken until it is emptied
                // at a terminal.
                if (event.getPlayer() != null) {
                    event.getPlayer().displayClientMessage(Component.literal(
                            "Cargo rack contains stored items. Empty it through a Logistics Terminal first."),
                            false);
                }
                event.setCanceled(true);
                return;
            }
        }
        // A repairMaterialIndex below 0 marks a fixture that is not a shell material. For a
        // controller-owned fixture, a non-sneaking player is refused, while a break with no player
        // falls through and releases it.
        if (owner instanceof HabitatControllerBlockEntity
                && HabitatControllerBlockEntity.repairMaterialIndex(broken) < 0
                && event.getPlayer() != null && !event.getPlayer().isShiftKeyDown()) {
            event.getPlayer().displayClientMessage(Component.literal(
                    "Sneak + mine to intentionally dismantle a prefab fixture."), true);
            event.setCanceled(true);
            return;
        }
        if (owner instanceof HabitatControllerBlockEntity controller) {
            // A player mining a repairable shell block without sneaking is recorded
            // as damage for later repair; anything else releases the block.
            if (HabitatControllerBlockEntity.repairMaterialIndex(broken) >= 0
                    && event.getPlayer() != null && !event.getPlayer().isShiftKeyDown()) {
                // For example, a player mining a shell panel without sneaking leaves the
                // controller with a damage record for pos and the broken state. The same block
                // sneak-mined, or broken without a player, is simply released.
                controller.recordBlastDamage(pos, broken);
            } else {
                owner.releaseGeneratedBlock(pos);
            }
        } else {
            owner.releaseGeneratedBlock(pos);
        }
        // For a door, release and remove its other half as well, without a drop.
        if (broken.getBlock() instanceof DoorBlock && broken.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            DoubleBlockHalf half = broken.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
            // A lower half pairs with the block above and an upper half with the block below; the
            // other half is only touched when the same owner claims it.
            BlockPos other = half == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
            if (owner.ownsGeneratedBlock(other)) {
                owner.releaseGeneratedBlock(other);
                removeWithoutDrop(level, other);
            }
        }
        // Remove the block itself without a drop and cancel the vanilla break.
        removeWithoutDrop(level, pos);
        event.setCanceled(true);
    }

    /** Scans block entities within 14 blocks horizontally, from 2 above to 5 below
     *  the target, for a prefab owner that claims the target position. */
    private static HabitatPrefabOwner findNearbyPrefabOwner(ServerLevel level, BlockPos target) {
        // y runs from -2 to 5 and is subtracted, so origin layers go from two above the target
        // down to five below. With 29 x 29 columns per layer, that is 8 x 841 = 6728 positions at
        // most, and the first owner found in that order wins, top layer first.
        for (int y = -2; y <= 5; y++) {
            int originY = target.getY() - y;
            for (int x = target.getX() - 14; x <= target.getX() + 14; x++) {
                for (int z = target.getZ() - 14; z <= target.getZ() + 14; z++) {
                    BlockPos originPos = new BlockPos(x, originY, z);
                    BlockEntity be = level.getBlockEntity(originPos);
                    if (be instanceof HabitatPrefabOwner owner && owner.ownsGeneratedBlock(target)) return owner;
                }
            }
        }
        // null tells onBlockBreak that no owner claims the target, leaving the vanilla break in
        // place.
        return null;
    }

    private static void removeWithoutDrop(ServerLevel level, BlockPos pos) {
        // Skipping positions that are already air avoids a redundant block update. Placing air
        // with setBlock spawns no item drops, unlike destroying the block.
        if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}
