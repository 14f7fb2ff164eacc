/*
 * Block class shared by every workshop machine; the WorkshopMachineKind given at registration
 * stays on the block, and callers read it back through getKind. The constructor hands the shared
 * machine base four things: the kind's display name, the block entity class, the entity's static
 * tick and the menu constructor. This class itself only creates the entity and empties its
 * inventory when the base asks.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineBlockEntity;
import com.solnonex.planetaryterraforming.machine.WorkshopMachineKind;
import com.solnonex.planetaryterraforming.menu.WorkshopMachineMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One class for all workshop machines; the kind passed in decides the block entity's recipes and
 * menu layout. LIT while the machine runs.
 */
public class WorkshopMachineBlock extends AbstractMachineBlock<WorkshopMachineBlockEntity> {
    private final WorkshopMachineKind kind;

    public WorkshopMachineBlock(Properties properties, WorkshopMachineKind kind) {
        super(properties, kind.displayName(), WorkshopMachineBlockEntity.class,
                WorkshopMachineBlockEntity::tick, WorkshopMachineMenu::new);
        this.kind = kind;
    }

    public WorkshopMachineKind getKind() {
        return kind;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The kind is not passed to the new entity here; the entity gets only its position and
        // block state.
        return new WorkshopMachineBlockEntity(pos, state);
    }

    @Override
    protected void dropContents(WorkshopMachineBlockEntity machine, Level level, BlockPos pos) {
        // The base class calls this with the entity already resolved to
        // WorkshopMachineBlockEntity, so the machine spills its own items at the block position.
        machine.dropInventory(level, pos);
    }
}
