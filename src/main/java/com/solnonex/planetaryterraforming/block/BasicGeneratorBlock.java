/*
 * Fits the fuel generator into the shared machine block by passing up its block entity class, tick
 * method and menu constructor. Removing the block empties the generator's slots into the world
 * before the drop is packed.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.blockentity.BasicGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.menu.BasicGeneratorMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Fuel-burning FE generator; LIT while fuel burns. */
public class BasicGeneratorBlock extends AbstractMachineBlock<BasicGeneratorBlockEntity> {
    public BasicGeneratorBlock(Properties properties) {
        super(properties, "Basic Generator", BasicGeneratorBlockEntity.class,
                BasicGeneratorBlockEntity::tick, BasicGeneratorMenu::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BasicGeneratorBlockEntity(pos, state);
    }

    @Override
    protected void dropContents(BasicGeneratorBlockEntity generator, Level level, BlockPos pos) {
        // Only reached from AbstractMachineBlock.onRemove when the block itself changes, so LIT
        // and FACING updates never spill the fuel slot.
        generator.dropInventory(level, pos);
    }
}
