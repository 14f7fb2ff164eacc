package com.solnonex.planetaryterraforming.facility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.HabitatPowerConnectorBlockEntity;
import com.solnonex.planetaryterraforming.blockentity.WorkshopMachineBlockEntity;

import org.junit.jupiter.api.Test;

/** J11: a grid intake fitted into the habitat wall feeds the grid; the workshop's power outlets push it out. */
class PowerConnectorTest {
    @Test
    void intakeFeedsTheGridAndOutletsPowerMachines() {
        FacilityGame g = new FacilityGame();
        HabitatControllerBlockEntity controller = g.habitat("workshop");

        // Outside any habitat a connector finds no grid and takes no FE.
        String loose = g.run("tp 5 67 31\nplace 0 67 33 habitat_grid_intake\nplace 1 67 33 creative_power_source\ntick 5\nuse 0 67 33\nchat");
        assertTrue(loose.contains("Grid Intake | No habitat grid detected"), loose);
        HabitatPowerConnectorBlockEntity looseIntake = g.at(0, 67, 33, HabitatPowerConnectorBlockEntity.class);
        assertEquals(0, looseIntake.getEnergyStorage().receiveEnergy(1000, true));

        // The intake replaces a wall panel of the back wall (open air outside), a creative source feeds it.
        String fitted = g.run("tp 30 64 -58\ngive habitat_grid_intake\nplace 30 64 -60 habitat_grid_intake\nchat");
        assertTrue(fitted.contains("Habitat wall fitted with Habitat Grid Intake"), fitted);
        HabitatPowerConnectorBlockEntity intake = g.at(30, 64, -61, HabitatPowerConnectorBlockEntity.class);
        assertFalse(intake.getEnergyStorage().canExtract(), "an intake only feeds the grid");
        g.run("place 30 64 -60 creative_power_source\ntick 40");
        assertEquals(controller.getEnergyCapacity(), controller.getEnergyStored(), "the grid filled through the intake");
        String status = g.run("use 30 64 -61\nchat");
        assertTrue(status.contains("Grid Intake | " + controller.getEnergyStored() + "/" + controller.getEnergyCapacity() + " FE"), status);

        // An outlet in the workshop wall pushes grid FE into the machine beside it.
        g.run("tp 18 64 -67\nplace 18 64 -69 powered_moisture_extractor\ntick 20");
        HabitatPowerConnectorBlockEntity outlet = g.at(18, 64, -70, HabitatPowerConnectorBlockEntity.class);
        assertEquals(0, outlet.getEnergyStorage().receiveEnergy(1000, true), "an outlet takes nothing in");
        WorkshopMachineBlockEntity machine = g.at(18, 64, -69, WorkshopMachineBlockEntity.class);
        assertEquals(WorkshopMachineBlockEntity.ENERGY_CAPACITY, machine.getEnergyStorage().getEnergyStored());
    }
}
