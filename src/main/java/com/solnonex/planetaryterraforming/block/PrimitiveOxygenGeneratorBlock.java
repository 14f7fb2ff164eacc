/*
 * Fits the fuel-burning oxygen generator into the shared machine block by passing up its block
 * entity class, tick method and menu constructor. Removing the block empties the generator's slots
 * into the world before the drop is packed, so the dropped item holds no items.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.blockentity.PrimitiveOxygenGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.menu.PrimitiveOxygenGeneratorMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Fuel-burning oxygen generator; LIT while fuel burns. */
public class PrimitiveOxygenGeneratorBlock extends AbstractMachineBlock<PrimitiveOxygenGeneratorBlockEntity> {
    public PrimitiveOxygenGeneratorBlock(Properties properties) {
        super(properties, "Primitive Oxygen Generator", PrimitiveOxygenGeneratorBlockEntity.class,
                PrimitiveOxygenGeneratorBlockEntity::tick, PrimitiveOxygenGeneratorMenu::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PrimitiveOxygenGeneratorBlockEntity(pos, state);
    }

    @Override
    protected void dropContents(PrimitiveOxygenGeneratorBlockEntity generator, Level level, BlockPos pos) {
        // Only reached from AbstractMachineBlock.onRemove when the block itself changes, so the
        // LIT toggles made as fuel burns never empty the fuel slot.
        generator.dropInventory(level, pos);
    }
}
