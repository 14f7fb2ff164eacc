package com.solnonex.planetaryterraforming.item;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.AbstractHabitatWallPanelBlock;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Replaces a habitat-generated wall panel (or an older polished deepslate wall block) with this connector
 * when used on the side of the wall facing open air.
 */
public final class HabitatWallConnectorItem extends BlockItem {
    public HabitatWallConnectorItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos wallPos = context.getClickedPos();
        Direction face = context.getClickedFace();
        BlockState clicked = level.getBlockState(wallPos);
        Player player = context.getPlayer();
        // Requires a horizontal face of such a wall block with air directly in front. Anything
        // else falls through to ordinary block placement.
        if (player == null
                || (face.getAxis() != Direction.Axis.X && face.getAxis() != Direction.Axis.Z)
                || !(clicked.is(PlanetaryTerraforming.HABITAT_PANEL.get()) || clicked.is(Blocks.POLISHED_DEEPSLATE))
                || !level.getBlockState(wallPos.relative(face)).isAir()) {
            return super.useOn(context);
        }
        // The client only reports success; the server performs the swap and consumes the item.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        HabitatControllerBlockEntity controller = HabitatLifeSupportRuntime.findControllerForNetworkPosition(serverLevel, wallPos);
        // A wall block that this controller did not generate is placed against normally
        // instead of being replaced.
        if (controller == null || !controller.ownsGeneratedBlock(wallPos)) {
            return super.useOn(context);
        }
        BlockState connector = getBlock().defaultBlockState();
        // The connector faces the clicked side, which is the open-air side checked above.
        if (connector.hasProperty(AbstractHabitatWallPanelBlock.FACING)) {
            connector = connector.setValue(AbstractHabitatWallPanelBlock.FACING, face);
        }
        if (!serverLevel.setBlock(wallPos, connector, Block.UPDATE_ALL)) {
            return InteractionResult.FAIL;
        }
        // The name is read before consuming, because consuming the last item empties the held
        // stack.
        String connectorName = context.getItemInHand().getHoverName().getString();
        context.getItemInHand().consume(1, player);
        // Recorded only after setBlock succeeded, so a failed placement leaves the controller's
        // records untouched.
        controller.markPlayerInstalledConnector(wallPos);
        player.displayClientMessage(Component.literal("Habitat wall fitted with " + connectorName), true);
        return InteractionResult.CONSUME;
    }
}
