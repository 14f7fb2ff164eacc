package com.solnonex.planetaryterraforming.facility;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * The facility group's (J9-J15) shared start: a fresh game from the launcher, past the first player tick
 * (which builds the crash wreck and moves the player to its berth). Open ground: flat solid ground at
 * x -4..4, z 31..40 (surface y 67). Habitat site: the flat lava sea at 30 63 -66, clear of the wreck.
 */
final class FacilityGame {
    static final BlockPos CONTROLLER = new BlockPos(30, 63, -66);

    final StandInLauncher game = StandInLauncher.boot();
    final ServerLevel level = game.level();

    FacilityGame() {
        run("tick 20");
    }

    String run(String commands) {
        return game.run(commands);
    }

    <T> T at(int x, int y, int z, Class<T> type) {
        return assertInstanceOf(type, level.getBlockEntity(new BlockPos(x, y, z)), () -> run("block " + x + " " + y + " " + z));
    }

    BlockState state(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z));
    }

    static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }

    /** Ticks in steps of 20 until the condition holds; fails after max ticks. */
    void tickUntil(BooleanSupplier done, int max, String what) {
        for (int t = 0; !done.getAsBoolean(); t += 20) {
            assertTrue(t < max, what + " within " + max + " ticks");
            run("tick 20");
        }
    }

    /** Deploys the starter habitat as a player does (front north, controller at {@link #CONTROLLER}), then {@link #attach} the modules. */
    HabitatControllerBlockEntity habitat(String... modules) {
        run("tp 30 64 -64\nplace 30 63 -66 starter_habitat_deployer south\ntick 700");
        attach(modules);
        return at(CONTROLLER.getX(), CONTROLLER.getY(), CONTROLLER.getZ(), HabitatControllerBlockEntity.class);
    }

    /**
     * Deploys modules on the habitat's ports: "workshop" (west, room centre 20 63 -66; power outlets in its walls),
     * "logistics" (east, centre 40 63 -66; a core gets a copper cargo rack), "greenhouse" (south).
     */
    void attach(String... modules) {
        for (String module : modules) {
            run(switch (module) {
                case "workshop" -> "place 26 63 -66 workshop_module_deployer";
                case "logistics" -> "place 34 63 -66 logistics_module_deployer";
                default -> "place 30 63 -62 greenhouse_deployer";
            });
        }
        if (modules.length > 0) run("tick 600");
        if (java.util.List.of(modules).contains("logistics")) run("give copper_cargo_rack_upgrade\nuse 38 63 -68");
    }

    /** A creative power source beside the controller and life-support supplies used on it, so the habitat pressurizes. */
    void supplyLifeSupport(int waterBuckets, int carbon) {
        run("place 31 63 -66 creative_power_source");
        for (int i = 0; i < waterBuckets; i++) run("give water_bucket\nuse 30 63 -66");
        run("give carbon_concentrate " + carbon + "\nuse 30 63 -66");
    }
}
