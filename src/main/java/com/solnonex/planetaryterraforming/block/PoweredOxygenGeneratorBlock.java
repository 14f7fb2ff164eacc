/*
 * Fits the FE oxygen generator into the shared machine block by passing up its block entity class,
 * tick method and menu constructor. Removing the block empties the generator's slots into the
 * world before the drop is packed, so the dropped item holds no items.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.blockentity.PoweredOxygenGeneratorBlockEntity;
import com.solnonex.planetaryterraforming.menu.PoweredOxygenGeneratorMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** FE-driven oxygen generator; LIT while producing. */
public class PoweredOxygenGeneratorBlock extends AbstractMachineBlock<PoweredOxygenGeneratorBlockEntity> {
    public PoweredOxygenGeneratorBlock(Properties properties) {
        super(properties, "Powered Oxygen Generator", PoweredOxygenGeneratorBlockEntity.class,
                PoweredOxygenGeneratorBlockEntity::tick, PoweredOxygenGeneratorMenu::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PoweredOxygenGeneratorBlockEntity(pos, state);
    }

    @Override
    protected void dropContents(PoweredOxygenGeneratorBlockEntity generator, Level level, BlockPos pos) {
        // Only reached from AbstractMachineBlock.onRemove when the block itself changes, so the
        // LIT toggles made while producing never empty the slots.
        generator.dropInventory(level, pos);
    }
}
