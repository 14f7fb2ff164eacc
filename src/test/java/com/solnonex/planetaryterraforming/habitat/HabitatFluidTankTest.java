package com.solnonex.planetaryterraforming.habitat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.solnonex.planetaryterraforming.blockentity.HabitatFluidTankBlockEntity;
import com.solnonex.planetaryterraforming.client.render.HabitatFluidTankRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;

/** J20: the habitat fluid tank (assignment, containers, canisters, reserves, menu, renderer) and the fluid port. */
class HabitatFluidTankTest {
    @Test
    void tankFeedsTheControllerAboveTheReserveAndPortPipesThePool() {
        HabitatGame h = HabitatGame.deploy();
        BlockPos at = h.local(-2, 0, -2);
        String t = HabitatGame.xyz(at);
        String menu = h.run("place " + t + " habitat_fluid_tank\nuse " + t + "\nscreen\nbutton 10\nbutton 16\nbutton 12\nclose");
        assertTrue(menu.contains("HABITAT LINKED") && menu.contains("Unassigned  0 / 0 mB"), menu);
        assertTrue(menu.contains("button 10: ignored") && menu.contains("button 16: done") && menu.contains("button 12: done"), menu);
        assertEquals(1000, h.controller.getHabitatWaterReserve());

        h.run("give water_bucket\nuse " + t + "\nhand 1\ngive water_canister\nuse " + t);
        assertTrue(h.run("player").contains("slot 0: 1 minecraft:bucket"));
        IFluidHandler tank = ((HabitatFluidTankBlockEntity) h.game.level().getBlockEntity(at)).getFluidHandler();
        assertEquals(2000, tank.getFluidInTank(0).getAmount());
        assertTrue(h.run("block " + t).contains("fluid=water"));
        // A tank holding water keeps its assignment.
        assertTrue(h.run("use " + t + "\nbutton 17\nbutton 15\nclose").contains("button 17: ignored\nbutton 15: ignored"));

        // Water above the reserve is piped into the controller's buffer.
        h.run("tick 100");
        assertEquals(1000, h.controller.getLocalWaterStored());
        assertEquals(1000, tank.getFluidInTank(0).getAmount());

        // A port fitted into the wall reaches the whole pool; draining keeps the reserve.
        BlockPos wall = h.local(5, 1, 0);
        h.run("place " + HabitatGame.xyz(h.local(6, 1, 0)) + " habitat_fluid_port");
        IFluidHandler port = h.game.level().getCapability(Capabilities.FluidHandler.BLOCK, wall, Direction.EAST);
        assertEquals(5000, port.fill(new FluidStack(Fluids.WATER, 5000), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(0, port.fill(new FluidStack(Fluids.LAVA, 1000), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(6000, tank.getFluidInTank(0).getAmount());
        // The renderer draws the fluid in the tank's four windows, as high as the tank is full.
        HabitatFluidTankBlockEntity entity = (HabitatFluidTankBlockEntity) h.game.level().getBlockEntity(at);
        float low = fluidTop(entity);
        port.fill(new FluidStack(Fluids.WATER, 30000), IFluidHandler.FluidAction.EXECUTE);
        assertTrue(fluidTop(entity) > low && low > 0, low + " / " + fluidTop(entity));
        port.drain(30000, IFluidHandler.FluidAction.EXECUTE);
        assertEquals(5000, port.drain(9000, IFluidHandler.FluidAction.EXECUTE).getAmount());
        String cycled = h.run("use " + HabitatGame.xyz(wall) + " sneak\nchat\nblock " + HabitatGame.xyz(wall) + "\nhand 3");
        assertTrue(cycled.contains("Sealed habitat fluid port: ") && cycled.contains("fluid=lava"), cycled);

        // Sneak with an empty hand takes a canister's worth out.
        h.run("use " + t + " sneak");
        assertTrue(h.run("player").contains("1 planetaryterraforming:water_canister"));
        assertEquals(0, tank.getFluidInTank(0).getAmount());
        assertEquals(-1, fluidTop(entity));

        // Sneak-use with a water bucket assigns the port and the emptied, unassigned tank; the bucket stays full.
        String assigned = h.run("hand 2\nuse " + t + "\nbutton 15\nclose\ngive water_bucket\nuse " + HabitatGame.xyz(wall) + " sneak\nuse " + t + " sneak\nchat\nblock " + HabitatGame.xyz(wall) + "\nhand 3");
        assertTrue(assigned.contains("button 15: done") && assigned.contains("Fluid port assigned: ") && assigned.contains("fluid=water") && assigned.contains("Tank assigned: "), assigned);
        // Carried to the terminal and stored (8300), the full bucket empties into the tank and the empty one goes back to storage.
        h.attach("logistics_module_deployer", -6, 0);
        h.tp(h.local(-10, 0, 0));
        h.run("use " + HabitatGame.xyz(h.local(-8, 1, -3)) + "\nslot 83\nbutton 8300\nclose\ntick 40");
        assertEquals(1000, tank.getFluidInTank(0).getAmount());
        assertEquals(1, HabitatLogisticsNetwork.countMatching(h.game.level(), h.controller, new ItemStack(Items.BUCKET)));
    }

    /** The highest vertex the tank renderer emits, -1 when it draws nothing. */
    private static float fluidTop(HabitatFluidTankBlockEntity tank) {
        float[] top = {-1};
        VertexConsumer capture = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                top[0] = Math.max(top[0], y);
                return this;
            }
        };
        new HabitatFluidTankRenderer(null).render(tank, 0, new PoseStack(), type -> capture, 0xF000F0, 0);
        return top[0];
    }
}
