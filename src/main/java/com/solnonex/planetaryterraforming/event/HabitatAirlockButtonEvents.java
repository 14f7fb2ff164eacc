/*
 * Routes presses of polished blackstone buttons to habitat airlock doors on the server. It first
 * asks the controller found for the clicked position through the habitat network. If none is found
 * or it declines, it searches nearby controllers that have an airlock prefab and asks the
 * blueprint which door, if any, the button operates. The event is never cancelled, so the button
 * still presses as usual.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.block.HabitatControllerBlock;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.habitat.HabitatBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class HabitatAirlockButtonEvents {
    private HabitatAirlockButtonEvents() {
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.getBlockState(event.getPos()).is(Blocks.POLISHED_BLACKSTONE_BUTTON)) return;

        BlockPos clicked = event.getPos();
        HabitatControllerBlockEntity networkController = HabitatLifeSupportRuntime.findControllerForNetworkPosition(level, clicked);
        // A null controller, or one that returns false, falls through to the area scan.
        if (networkController != null && networkController.requestModuleAirlockButton(clicked)) {
            return;
        }

        // Scan one block below the button, within nine blocks horizontally, for a controller with an airlock.
        int centerY = clicked.getY() - 1;
        // The scan covers 19 by 19 positions, 361 in all, visiting x before z.
        for (int x = clicked.getX() - 9; x <= clicked.getX() + 9; x++) {
            for (int z = clicked.getZ() - 9; z <= clicked.getZ() + 9; z++) {
                BlockPos center = new BlockPos(x, centerY, z);
                BlockEntity blockEntity = level.getBlockEntity(center);
                if (!(blockEntity instanceof HabitatControllerBlockEntity controller)) continue;
                if (!controller.isAirlockPrefabInstalled()) continue;
                // The controller's facing is needed to orient the blueprint when locating its
                // buttons.
                if (!controller.getBlockState().hasProperty(HabitatControllerBlock.FACING)) continue;

                Direction front = controller.getBlockState().getValue(HabitatControllerBlock.FACING);
                HabitatBlueprint.AirlockButtonTarget target =
                    HabitatBlueprint.getAirlockButtonTarget(center, front, clicked);
                // The first controller that maps the button to a door handles it. Any other target
                // lets the scan continue.
                if (target == HabitatBlueprint.AirlockButtonTarget.INNER) {
                    controller.requestInnerAirlockDoor();
                    return;
                }
                if (target == HabitatBlueprint.AirlockButtonTarget.OUTER) {
                    controller.requestOuterAirlockDoor();
                    return;
                }
            }
        }
    }
}
