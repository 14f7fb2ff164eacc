/*
 * Holds the mod's deferred menu-type registrations under the "planetaryterraforming" namespace.
 * Each entry pairs a registry path with a MenuType whose factory is a menu class's (containerId,
 * Inventory) constructor, the client-side way of building that menu. register must be called with
 * the mod event bus; the Suppliers then resolve once registration has run, and menus such as
 * TerraformerMenu call get() on them in their constructors.
 */
package com.solnonex.planetaryterraforming.menu;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TerraformerMenuRegistry {
    /**
     * Entries are only queued here; nothing reaches the game registry until the register method
     * below attaches this to the mod event bus.
     */
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(BuiltInRegistries.MENU, "planetaryterraforming");

    /**
     * The registry path "terraformer" is the id the game uses for this menu type. Calling get()
     * before registration finishes will fail, so menus can only be constructed afterwards.
     */
    public static final Supplier<MenuType<TerraformerMenu>> TERRAFORMER_MENU =
            MENU_TYPES.register(
                    "terraformer",
                    () -> new MenuType<>(
                            TerraformerMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    public static final Supplier<MenuType<PrimitiveOxygenGeneratorMenu>> PRIMITIVE_OXYGEN_GENERATOR_MENU =
            MENU_TYPES.register(
                    "primitive_oxygen_generator",
                    () -> new MenuType<>(
                            PrimitiveOxygenGeneratorMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    public static final Supplier<MenuType<PoweredOxygenGeneratorMenu>> POWERED_OXYGEN_GENERATOR_MENU =
            MENU_TYPES.register(
                    "powered_oxygen_generator",
                    () -> new MenuType<>(
                            PoweredOxygenGeneratorMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    public static final Supplier<MenuType<HabitatControllerMenu>> HABITAT_CONTROLLER_MENU =
            MENU_TYPES.register(
                    "habitat_controller",
                    () -> new MenuType<>(
                            HabitatControllerMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    public static final Supplier<MenuType<HabitatOxygenProcessorMenu>> HABITAT_OXYGEN_PROCESSOR_MENU =
            MENU_TYPES.register(
                    "habitat_oxygen_processor",
                    () -> new MenuType<>(
                            HabitatOxygenProcessorMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    public static final Supplier<MenuType<HabitatEnvironmentControllerMenu>> HABITAT_ENVIRONMENT_CONTROLLER_MENU =
            MENU_TYPES.register(
                    "habitat_environment_controller",
                    () -> new MenuType<>(
                            HabitatEnvironmentControllerMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    public static final Supplier<MenuType<IndustrialGeneratorMenu>> INDUSTRIAL_GENERATOR_MENU =
            MENU_TYPES.register(
                    "industrial_generator",
                    () -> new MenuType<>(
                            IndustrialGeneratorMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    public static final Supplier<MenuType<BasicGeneratorMenu>> BASIC_GENERATOR_MENU =
            MENU_TYPES.register(
                    "basic_generator",
                    () -> new MenuType<>(
                            BasicGeneratorMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    public static final Supplier<MenuType<HabitatFluidTankMenu>> HABITAT_FLUID_TANK_MENU =
            MENU_TYPES.register(
                    "habitat_fluid_tank",
                    () -> new MenuType<>(
                            HabitatFluidTankMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    public static final Supplier<MenuType<HabitatLogisticsMenu>> HABITAT_LOGISTICS_MENU =
            MENU_TYPES.register(
                    "habitat_logistics",
                    () -> new MenuType<>(
                            HabitatLogisticsMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );


    public static final Supplier<MenuType<WorkshopMachineMenu>> WORKSHOP_MACHINE_MENU =
            MENU_TYPES.register(
                    "workshop_machine",
                    () -> new MenuType<>(
                            WorkshopMachineMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    public static final Supplier<MenuType<EndGatewayMenu>> END_GATEWAY_MENU =
            MENU_TYPES.register(
                    "end_gateway",
                    () -> new MenuType<>(
                            EndGatewayMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    public static final Supplier<MenuType<WorkshopMachineInterfaceMenu>> WORKSHOP_MACHINE_INTERFACE_MENU =
            MENU_TYPES.register(
                    "workshop_machine_interface",
                    () -> new MenuType<>(
                            WorkshopMachineInterfaceMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    /**
     * The registry path differs from the field name; the path string, not the field, is the id
     * used by the game.
     */
    public static final Supplier<MenuType<TransferPipeMenu>> TRANSFER_PIPE_MENU =
            MENU_TYPES.register(
                    "transfer_pipe_configuration",
                    () -> new MenuType<>(
                            TransferPipeMenu::new,
                            FeatureFlags.DEFAULT_FLAGS
                    )
            );

    /**
     * Private constructor, since the class only holds static registrations and is never
     * instantiated.
     */
    private TerraformerMenuRegistry() {
    }

    /**
     * Must run during mod construction, before the registration event fires, for every Supplier
     * above to resolve.
     */
    public static void register(IEventBus modEventBus) {
        MENU_TYPES.register(modEventBus);
    }
}
