package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.blockentity.IndustrialGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.menu.IndustrialGeneratorMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Solid-fuel and lava FE generator; LIT while active. Its block entity has no dropInventory, so
 * its fuel slot travels inside the dropped item with the rest of its state.
 */
public class IndustrialGeneratorBlock extends AbstractMachineBlock<IndustrialGeneratorBlockEntity> {
    public IndustrialGeneratorBlock(Properties properties) {
        super(properties, "Industrial Generator", IndustrialGeneratorBlockEntity.class,
                IndustrialGeneratorBlockEntity::tick, IndustrialGeneratorMenu::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new IndustrialGeneratorBlockEntity(pos, state);
    }
}
