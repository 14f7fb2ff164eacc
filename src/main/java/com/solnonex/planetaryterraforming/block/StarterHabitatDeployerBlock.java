package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.StarterHabitatDeployerBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Starter habitat deployer. FACING is the habitat's front (the airlock side); the finished habitat
 * controller takes it over, so it is the same horizontal property as HabitatControllerBlock.FACING.
 */
public class StarterHabitatDeployerBlock extends AbstractHabitatDeployerBlock<StarterHabitatDeployerBlockEntity> {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public StarterHabitatDeployerBlock(BlockBehaviour.Properties properties) {
        super(properties, PlanetaryTerraforming.STARTER_HABITAT_DEPLOYER_BLOCK_ENTITY,
                StarterHabitatDeployerBlockEntity::tick, StarterHabitatDeployerBlockEntity::getStatusText);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front, and with it the airlock, faces back toward the placing player.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
