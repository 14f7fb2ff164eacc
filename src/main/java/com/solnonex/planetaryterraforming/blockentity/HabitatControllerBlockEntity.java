/*
 * Runs one habitat on the server: a static tick first announces the controller to
 * HabitatLifeSupportRuntime, then serverTick works through seal, footprint, airlock, life-support,
 * harvester and menu work, each on its own tick cadence. The room list is the shared backbone: the
 * generated-cell cache, storage core positions, seal checks, chunk forcing and menu rows all
 * derive from it. Mutators do not recompute that derived state themselves; they set dirty flags or
 * clear caches, and the next tick rebuilds them. Item slots, buffers, airlock states, ownership
 * sets and rooms are written to NBT. Loading marks every derived cache stale so the next tick
 * rebuilds it.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.HabitatControllerBlock;
import com.solnonex.planetaryterraforming.chunk.ChunkloadingManager;
import com.solnonex.planetaryterraforming.habitat.AirlockModuleBlueprint;
import com.solnonex.planetaryterraforming.habitat.CustomHabitatVolume;
import com.solnonex.planetaryterraforming.habitat.GreenhouseAutoHarvester;
import com.solnonex.planetaryterraforming.habitat.GreenhouseBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatExpansionBlueprint;
import com.solnonex.planetaryterraforming.habitat.HabitatFootprintRules;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportStats;
import com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork;
import com.solnonex.planetaryterraforming.habitat.HabitatPrefabOwner;
import com.solnonex.planetaryterraforming.habitat.HabitatRoomType;
import com.solnonex.planetaryterraforming.habitat.LogisticsBlueprint;
import com.solnonex.planetaryterraforming.habitat.PowerModuleBlueprint;
import com.solnonex.planetaryterraforming.habitat.WorkshopBlueprint;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.item.UniversalNetworkCard;
import com.solnonex.planetaryterraforming.machine.CarbonFuel;
import com.solnonex.planetaryterraforming.machine.WaterCanisterHelper;
import com.solnonex.planetaryterraforming.restoration.HabitatRestorationProtection;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The centre of a habitat. It owns the starter prefab and every room deployed onto it, keeps the
 * seal, volume, pressure, climate and the airlock cycles, turns water, carbon and grid energy into
 * oxygen, holds the habitat energy grid and the logistics settings, records blast damage for
 * patch repair, and keeps the habitat chunks loaded when upgraded. A controller placed by hand
 * (no starter prefab) is a custom habitat: its sealed volume is found by flood fill instead.
 */
public class HabitatControllerBlockEntity extends BlockEntity implements HabitatPrefabOwner {
    /**
     * Length of menuValues. refreshMenuData lays the values out as 0-18 for totals, 19-114 for
     * four values per room slot (19 + 24 × 4 = 115), and 115-154 for supplies, tiers, damage,
     * storage, machines, auto-craft and chunk data.
     */
    private static final int DATA_COUNT = 155;
    /**
     * Cap on deployed rooms, checked both when looking for a port and when installing. The menu
     * reserves one four-value row for each of these 24 slots.
     */
    private static final int MAX_ROOMS = 24;
    /**
     * Values of Room.kind and AttachmentTarget.attachmentKind. Together with the kind, the port
     * ordinal indexes HabitatExpansionBlueprint.Port for main rooms and BranchPort for branch
     * rooms.
     */
    private static final int MAIN_PORT = 0;
    private static final int BRANCH_PORT = 1;

    /**
     * Slot indices of the six-slot service handler; isItemValid and every direct slot access below
     * use them.
     */
    private static final int SLOT_WATER = 0;
    private static final int SLOT_CARBON = 1;
    private static final int SLOT_LIFE_SUPPORT_UPGRADE = 2;
    private static final int SLOT_ENVIRONMENT_UPGRADE = 3;
    private static final int SLOT_OUTPUT = 4;
    private static final int SLOT_TANK = 5;

    /** Pressure and climate are kept in tenths of a percent, the unit of the tier pressure gain. */
    private static final int FULL_TENTHS = 1000;
    /**
     * 800 tenths is 80%. isPressurized, and with it the controller's LIT state, requires a seal
     * and at least this much pressure.
     */
    private static final int PRESSURIZED_TENTHS = 800;
    /**
     * The pressure lost each life-support second while unsealed: 20% a second, so a full habitat
     * is at zero five seconds after a breach.
     */
    private static final int LEAK_TENTHS_PER_SECOND = 200;
    /** A leaking shell loses climate this many times faster than a sealed one. */
    private static final int UNSEALED_CLIMATE_DECAY_FACTOR = 5;
    /**
     * Interior cell count of the starter room: the square interior side (twice the half size plus
     * one) squared, times the interior height. Rooms add their own fixed volume on top of this in
     * refreshSeal.
     */
    private static final int MAIN_VOLUME = (HabitatBlueprint.INTERIOR_HALF_SIZE * 2 + 1)
            * (HabitatBlueprint.INTERIOR_HALF_SIZE * 2 + 1) * HabitatBlueprint.INTERIOR_HEIGHT;
    /**
     * Each installed power room raises the grid capacity by 400,000. Two power rooms, for example,
     * give 100,000 + 800,000 = 900,000.
     */
    private static final int BASE_ENERGY_CAPACITY = 100_000;
    private static final int POWER_MODULE_ENERGY_CAPACITY = 400_000;
    /** Workshops, outlets and tools may only draw grid energy above this share of the capacity. */
    private static final int LIFE_SUPPORT_ENERGY_HOLD_PERCENT = 10;
    /** Workshops may only draw the local water buffer above this share of its capacity. */
    private static final int LIFE_SUPPORT_WATER_HOLD_PERCENT = 25;
    /** Share of the water used by oxygen production that the environment tier recovers. */
    private static final int[] WATER_RECLAIM_PERCENT = {0, 10, 20, 30};
    /**
     * Most O2 moved into an oxygen tank in the tank slot per life-support second.
     */
    private static final int TANK_REFILL_PER_SECOND = 100;
    /**
     * Upper bound for each of the water and lava reserves kept by changeHabitatFluidReserve, in
     * mB.
     */
    private static final int MAX_FLUID_RESERVE = 1_000_000;
    /**
     * Number of shell materials repairMaterial knows. It also sizes the menu's per-material damage
     * counters at 136-141.
     */
    private static final int REPAIR_MATERIAL_COUNT = 6;

    // Airlock cycle states, as HabitatControllerMenu names them.
    private static final int READY_OUTSIDE = 0;
    private static final int OUTER_OPEN = 1;
    private static final int PRESSURIZING = 2;
    private static final int ENTER_HABITAT = 3;
    private static final int READY_INSIDE = 4;
    private static final int ENTER_AIRLOCK = 5;
    private static final int DEPRESSURIZING = 6;
    private static final int EXIT_HABITAT = 7;
    private static final int DEPRESSURIZING_FOR_ENTRY = 8;
    private static final int VENTING_ABORTED_CYCLE = 9;
    /**
     * Entered when the chamber shell is broken, or when a loaded state number matches no case.
     */
    private static final int AIRLOCK_FAULT = 10;
    /** Airlocks step every 5 ticks; a door opened for nobody closes again after 20 steps. */
    private static final int AIRLOCK_STEP_TICKS = 5;
    /**
     * 20 steps of 5 ticks is 100 ticks. An open door nobody used closes after this long, measured
     * from the state change.
     */
    private static final int DOOR_TIMEOUT_STEPS = 20;
    /**
     * Pressure moves in 10% steps. Pressurizing from 0 to 100% therefore takes ten steps (50
     * ticks) and 20 O2 from the habitat buffer.
     */
    private static final int AIRLOCK_PRESSURE_STEP = 10;
    /** Each 10% step of an 18-cell chamber takes 2 O2 from the habitat buffer. */
    private static final int AIRLOCK_STEP_OXYGEN = 2;
    /**
     * A chamber counts as breathable from 80%. This applies both to isAirlockPressurized and to
     * ModuleAirlockEnvironment.pressurized.
     */
    private static final int AIRLOCK_PRESSURIZED_PERCENT = 80;

    /** A port a deployer may build on: kind 0 is a main habitat port, 1 a room's branch port. */
    public record AttachmentTarget(int attachmentKind, int parentRoomId, int portOrdinal, BlockPos childCenter,
            Direction childFront) {
    }

    /** What a player standing in an airlock module chamber breathes. */
    public record ModuleAirlockEnvironment(boolean inside, boolean pressurized, boolean sealIntact, int pressurePercent) {
        /**
         * Returned when the player stands in no airlock module chamber.
         */
        public static final ModuleAirlockEnvironment NONE = new ModuleAirlockEnvironment(false, false, false, 0);
    }

    /**
     * One deployed module. id is unique within the habitat. parentId is the parent room's id for
     * branch rooms and 0 for main-port rooms. depth is 1 on a main port and one more than the
     * parent's on a branch. center and front place the room's blueprint in the world.
     */
    private static final class Room {
        private final int id;
        private final HabitatRoomType type;
        private final int kind;
        private final int parentId;
        private final int port;
        private final BlockPos center;
        private final Direction front;
        private final int depth;
        /** Used only by airlock rooms. */
        private final AirlockCycle airlock = new AirlockCycle();

        private Room(int id, HabitatRoomType type, int kind, int parentId, int port, BlockPos center, Direction front,
                int depth) {
            this.id = id;
            this.type = type;
            this.kind = kind;
            this.parentId = parentId;
            this.port = port;
            this.center = center;
            this.front = front;
            this.depth = depth;
        }
    }

    /**
     * State of one airlock. pressure is a percentage from 0 to 100. timer counts steps since the
     * last state change. shellIntact is refreshed before each step. The request flags are one-shot
     * button presses, and the wasAt flags hold the previous step's plate occupancy so a plate only
     * acts on arrival. Only state and pressure are saved.
     */
    private static final class AirlockCycle {
        private int state = READY_OUTSIDE;
        private int pressure;
        private int timer;
        private boolean shellIntact;
        private boolean innerRequest;
        private boolean outerRequest;
        private boolean wasAtInside;
        private boolean wasAtOutside;
    }

    /**
     * Lets one state machine drive either the starter airlock's doors or a module's doors. inner
     * picks the inner door over the outer one.
     */
    private interface AirlockDoors {
        void set(boolean inner, boolean open);
    }

    /**
     * Rooms in install order, so a child always comes after its parent. The menu rows and
     * handleRoomRemovalButton use the index into this list.
     */
    private final List<Room> rooms = new ArrayList<>();
    /**
     * Next id to hand out. Loading raises it above every loaded room id, so ids are not reused.
     */
    private int nextRoomId = 1;
    /**
     * Packed cells the habitat has given up. ownsGeneratedBlock refuses them even when they are in
     * the generated set, and structure removal passes them on so they are left standing.
     */
    private final Set<Long> releasedPositions = new HashSet<>();
    /**
     * Packed cells outside the blueprint-generated set that the habitat owns again through
     * reclaimGeneratedBlock.
     */
    private final Set<Long> reclaimedPositions = new HashSet<>();
    /**
     * Packed positions of connectors a player placed, kept so room removal can forget those inside
     * the room.
     */
    private final Set<Long> playerConnectors = new HashSet<>();
    /** Damaged shell cells, packed position to repair material index. */
    private final Map<Long, Integer> blastDamage = new LinkedHashMap<>();
    /**
     * Item registry id to the count logistics should keep back. Insertion order is kept, and that
     * is the order they are saved in.
     */
    private final Map<ResourceLocation, Integer> logisticsReserves = new LinkedHashMap<>();
    /**
     * Packed ChunkPos keys this controller currently has forced. refreshFootprint diffs the wanted
     * set against it.
     */
    private final Set<Long> forcedChunks = new HashSet<>();
    /**
     * The airlock of the starter prefab. Room airlocks keep their own cycle in Room.airlock.
     */
    private final AirlockCycle starterAirlock = new AirlockCycle();
    private boolean starterPrefabInstalled;
    private boolean airlockPrefabInstalled;
    private boolean servicePanelKitClaimed;
    private boolean chunkloadingUpgrade;
    private boolean greenhouseHarvester;
    private boolean logisticsReserveEnabled;
    private boolean oxygenAutoInput;
    private boolean oxygenAutoOutput;
    /**
     * 0, 1 or 2, as fuelCandidates reads it. cycleOxygenFuelFilter and loading keep it in that
     * range.
     */
    private int oxygenFuelFilter;
    private int energy;
    private int oxygen;
    private int water;
    private int carbon;
    /**
     * The O2 still owed by the last carbon unit consumed. Production spends it down, and a new
     * carbon unit is burned only once it reaches zero.
     */
    private int filter;
    /**
     * pressure and climate are kept between 0 and FULL_TENTHS (1000). An internal pressure of 855
     * reads as 85% in the menu.
     */
    private int pressure;
    private int climate;
    /**
     * Fluid reserves changed only through changeHabitatFluidReserve and read by other blocks
     * through the getters.
     */
    private int waterReserve;
    private int lavaReserve;
    /**
     * A new random key for each new controller. Loading replaces it with the saved key when one
     * exists.
     */
    private String networkKey = UUID.randomUUID().toString();

    // Runtime state, rebuilt after loading.
    private boolean initialized;
    /**
     * The three dirty flags start true, so the first server tick computes the seal, the custom
     * scan and the footprint without waiting for the 40-tick cadence.
     */
    private boolean sealDirty = true;
    private boolean customDirty = true;
    private boolean footprintDirty = true;
    private boolean sealed;
    private int volume;
    /**
     * Last flood fill of a custom habitat. It stays null until the first scan and is never used
     * once the starter prefab is installed.
     */
    private CustomHabitatVolume.ScanResult customScan;
    /** The last sealed scan: a custom habitat keeps its members while a breach is repaired. */
    private CustomHabitatVolume.ScanResult customNetwork;
    /**
     * Lazily built set of every packed cell the starter and the rooms generate. null means stale.
     * Anything that changes the rooms or the airlock prefab clears it.
     */
    private Set<Long> generated;
    /** Replaced only when the core set changes; the logistics core cache compares it by reference. */
    private List<BlockPos> corePositions = List.of();
    /**
     * Index of the room waiting for its confirming REMOVE click, or -1 for none. The menu receives
     * it plus one, so 0 there means none.
     */
    private int pendingRemoval = -1;
    /**
     * Energy moved in and out since the last life-support second. tickLifeSupport copies these
     * into the per-second fields and resets them.
     */
    private int gridIn;
    private int gridOut;
    private int gridInPerSecond;
    private int gridOutPerSecond;
    /**
     * O2 produced in the last life-support second, shown in the menu.
     */
    private int production;
    /**
     * Backing array for menuData. refreshMenuData writes it on the server; the ContainerData view
     * reads and writes it by index.
     */
    private final int[] menuValues = new int[DATA_COUNT];

    /**
     * Shared with menus so their data slots sync these values. Setting a value through this view
     * writes straight into menuValues.
     */
    private final ContainerData menuData = new ContainerData() {
        @Override public int get(int index) { return menuValues[index]; }
        @Override public void set(int index, int value) { menuValues[index] = value; }
        @Override public int getCount() { return DATA_COUNT; }
    };

    /** 0 water input, 1 carbon input, 2 life-support upgrades, 3 environment upgrades, 4 output, 5 O2 tank. */
    private final ItemStackHandler service = new ItemStackHandler(6) {
        // Slot 4, the output slot, accepts nothing through the handler's validity check. Empty
        // containers reach it only through setStackInSlot calls made by the controller.
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return switch (slot) {
                case SLOT_WATER -> WaterCanisterHelper.isWaterInputContainer(stack);
                case SLOT_CARBON -> CarbonFuel.isCarbonSupply(stack);
                case SLOT_LIFE_SUPPORT_UPGRADE -> stack.is(PlanetaryTerraforming.HABITAT_LIFE_SUPPORT_UPGRADE.get());
                case SLOT_ENVIRONMENT_UPGRADE -> stack.is(PlanetaryTerraforming.HABITAT_ENVIRONMENT_UPGRADE.get());
                case SLOT_TANK -> stack.getItem() instanceof OxygenTankItem;
                default -> false;
            };
        }

        @Override
        public int getSlotLimit(int slot) {
            // Three upgrades raise a tier from 1 to the maximum of 4.
            return slot == SLOT_LIFE_SUPPORT_UPGRADE || slot == SLOT_ENVIRONMENT_UPGRADE ? 3 : 64;
        }

        // Marks the entity changed so the slot contents get saved.
        @Override protected void onContentsChanged(int slot) { setChanged(); }
    };

    /**
     * Single-slot holder for a universal network card, as getSlotLimit returns 1.
     */
    private final ItemStackHandler universalCardSlot = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.is(PlanetaryTerraforming.UNIVERSAL_NETWORK_CARD.get());
        }

        @Override public int getSlotLimit(int slot) { return 1; }

        @Override
        protected void onContentsChanged(int slot) {
            // A card put in through the terminal menu is bound to this network.
            ItemStack card = getStackInSlot(0);
            HabitatControllerBlockEntity controller = HabitatControllerBlockEntity.this;
            // The card is registered only on the server and only when it is not already bound to
            // this controller. A card that is already bound is left as it is.
            if (level instanceof ServerLevel server && !card.isEmpty()
                    && !UniversalNetworkCard.matchesController(card, server, controller)) {
                UniversalNetworkCard.register(card, server, controller);
            }
            setChanged();
        }
    };

    /**
     * Energy capability view for external blocks. Inserted energy counts toward gridIn. Extraction
     * goes through drawAboveHold, so outside consumers cannot take the last 10% the life support
     * keeps.
     */
    private final IEnergyStorage energyView = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            return receiveGridEnergy(maxReceive, simulate);
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return extractGridEnergyForExternal(maxExtract, simulate);
        }

        @Override public int getEnergyStored() { return energy; }
        @Override public int getMaxEnergyStored() { return getEnergyCapacity(); }
        @Override public boolean canExtract() { return true; }
        @Override public boolean canReceive() { return true; }
    };

    public HabitatControllerBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.HABITAT_CONTROLLER_BLOCK_ENTITY.get(), pos, state);
    }

    // ---- Ticking ----

    public static void tick(Level level, BlockPos pos, BlockState state, HabitatControllerBlockEntity controller) {
        // The block's ticker runs on both sides; the habitat only works on the server.
        if (!(level instanceof ServerLevel server)) return;
        // Without the heartbeat no controller lookup (survival, machines, generators, panels,
        // deployers) can find this habitat.
        HabitatLifeSupportRuntime.heartbeat(level, pos, controller);
        // The heartbeat runs before the controller's own work, so lookups made during this tick
        // can already find the habitat.
        controller.serverTick(server, state);
    }

    private void serverTick(ServerLevel server, BlockState state) {
        // Every cadence below is a modulo of the game time, so all controllers run their seal
        // checks, life support and menu refreshes on the same ticks.
        long time = server.getGameTime();
        // initialized is not saved. The legacy migration therefore runs on the first server tick
        // of each entity instance, which includes after every world load.
        if (!initialized) {
            initialized = true;
            migrateLegacyFixtures(server);
        }
        // Even with no flag set, the seal is checked every 40 ticks (2 seconds). This catches
        // block changes that never reached invalidateSealCaches.
        if (sealDirty || customDirty || time % 40 == 0) refreshSeal(server, time);
        // Runs after refreshSeal because a new custom scan sets footprintDirty, so the protected
        // area follows the scan in the same tick.
        if (footprintDirty) refreshFootprint(server);
        // Airlocks step every 5 ticks, life support every 20, the greenhouse harvester every 40
        // and the menu values every 10.
        if (time % AIRLOCK_STEP_TICKS == 0) tickAirlocks(server);
        if (time % 20 == 0) tickLifeSupport(server, state);
        if (greenhouseHarvester && time % 40 == 0) GreenhouseAutoHarvester.tick(server, this);
        if (time % 10 == 0) refreshMenuData(server);
    }

    /** Older habitats had buttons instead of pressure plates and copper dead-end walls. */
    private void migrateLegacyFixtures(ServerLevel server) {
        // Starter buttons are migrated only when the airlock prefab exists, since a starter
        // without it has no airlock buttons.
        if (starterPrefabInstalled && airlockPrefabInstalled) {
            HabitatBlueprint.migrateLegacyAirlockButtonsToPlates(server, worldPosition, front());
        }
        for (Room room : rooms) {
            if (room.type == HabitatRoomType.AIRLOCK) {
                AirlockModuleBlueprint.migrateLegacyButtonsToPlates(server, room.center, room.front);
            } else if (room.type == HabitatRoomType.GREENHOUSE) {
                GreenhouseBlueprint.normalizeDeadEndWalls(server, room.center, room.front);
            }
        }
    }

    /**
     * A starter habitat checks its blueprint shells directly and sums fixed volumes. A custom
     * habitat reuses a cached flood fill and takes its seal and volume from it. Both branches
     * clear the dirty flags at the end.
     */
    private void refreshSeal(ServerLevel server, long time) {
        Direction front = front();
        if (starterPrefabInstalled) {
            // The mask carries one bit per occupied main port, so the main-shell check allows the
            // wall opening at each of those ports.
            int mask = 0;
            for (Room room : rooms) {
                if (room.kind == MAIN_PORT) mask |= HabitatExpansionBlueprint.Port.values()[room.port].bit();
            }
            // The main checks excuse the openings of occupied ports; each room proves its own seal.
            boolean intact = HabitatBlueprint.isMainSealIntact(server, worldPosition, front, mask);
            // Only non-airlock rooms add interior volume. An airlock room contributes its seal
            // check but no cells.
            int moduleRooms = 0;
            for (Room room : rooms) {
                if (room.type == HabitatRoomType.AIRLOCK) {
                    // Once intact is false the && short-circuits, so the remaining rooms are not
                    // checked. openBranches lets each room keep openings towards its own children.
                    intact = intact && AirlockModuleBlueprint.isNetworkSealIntactAt(server, room.center, room.front);
                } else {
                    intact = intact && HabitatExpansionBlueprint.isModuleSealIntactAt(server, room.center, room.front,
                            openBranches(room));
                    moduleRooms++;
                }
            }
            sealed = intact;
            // For example, a starter with two non-airlock rooms gives MAIN_VOLUME + 2 ×
            // MODULE_INTERIOR_VOLUME.
            volume = MAIN_VOLUME + moduleRooms * HabitatExpansionBlueprint.MODULE_INTERIOR_VOLUME;
            // The starter airlock's shell flag is refreshed here, on the seal cadence. Module
            // airlock shells are refreshed every airlock step in tickAirlocks.
            starterAirlock.shellIntact = airlockPrefabInstalled
                    && HabitatBlueprint.isAirlockShellIntact(server, worldPosition, front);
        } else {
            // The flood fill is the expensive part, so it runs on changes and every 10 seconds.
            if (customDirty || customScan == null || time % 200 == 0) {
                // The 200-tick rescan comes on top of the explicit invalidations, so slow outside
                // changes are also picked up.
                customScan = CustomHabitatVolume.scan(server, worldPosition, front);
                if (customScan.sealed()) customNetwork = customScan;
                footprintDirty = true;
                // A new scan can change which positions belong to this habitat, so cached
                // controller lookups are dropped.
                HabitatLifeSupportRuntime.invalidateControllerOwnership(server);
            }
            // These read the newest scan even when it is unsealed, while customNetwork keeps the
            // last sealed one.
            sealed = customScan.sealed();
            volume = customScan.volume();
        }
        // Cleared only after both branches have run, so an invalidation arriving mid-refresh is
        // lost until the next 40-tick check.
        sealDirty = false;
        customDirty = false;
    }

    /** Registers the restoration protection and forces the chunks the habitat covers. */
    private void refreshFootprint(ServerLevel server) {
        // Cleared first, so a change flagged while this runs is not hidden by the refresh.
        footprintDirty = false;
        List<HabitatRestorationProtection.Area> areas = new ArrayList<>();
        // The starter area matches the one its deployer protected while building.
        if (starterPrefabInstalled) areas.add(area(worldPosition, 11));
        // Each room is protected in a square of MODULE_HALF_SIZE + 2 around its center, with the
        // same vertical span as the starter.
        for (Room room : rooms) areas.add(area(room.center, HabitatExpansionBlueprint.MODULE_HALF_SIZE + 2));
        // A custom habitat protects the bounding box of its last sealed scan, grown by 2 on every
        // side.
        if (!starterPrefabInstalled && customNetwork != null) {
            areas.add(new HabitatRestorationProtection.Area(customNetwork.minX() - 2, customNetwork.minY() - 2,
                    customNetwork.minZ() - 2, customNetwork.maxX() + 2, customNetwork.maxY() + 2,
                    customNetwork.maxZ() + 2));
        }
        // Registering under the controller position replaces whatever area list was registered for
        // it before.
        HabitatRestorationProtection.register(server, worldPosition, areas);
        Set<Long> wanted = new HashSet<>();
        // Without the upgrade the wanted set stays empty, so the loop below unforces every chunk
        // this controller had.
        if (chunkloadingUpgrade) {
            // The controller's own chunk is always included. >> 4 turns a block coordinate into a
            // chunk coordinate and rounds towards negative infinity, so x = -5 lands in chunk -1.
            wanted.add(ChunkPos.asLong(worldPosition.getX() >> 4, worldPosition.getZ() >> 4));
            for (HabitatRestorationProtection.Area area : areas) {
                // Every chunk any area's bounding box touches is wanted. An area from x 10 to 40,
                // for example, covers chunks 0 to 2.
                for (int cx = area.minX() >> 4; cx <= area.maxX() >> 4; cx++) {
                    for (int cz = area.minZ() >> 4; cz <= area.maxZ() >> 4; cz++) wanted.add(ChunkPos.asLong(cx, cz));
                }
            }
        }
        // Chunks that are no longer wanted are released before the new set is forced.
        for (long key : forcedChunks) {
            if (!wanted.contains(key)) forceChunk(server, key, false);
        }
        // Forcing again after a reload is harmless and restores tickets for the saved set.
        for (long key : wanted) forceChunk(server, key, true);
        // The saved set becomes exactly the wanted set, so a later diff or releaseChunks only
        // touches chunks this controller forced.
        forcedChunks.clear();
        forcedChunks.addAll(wanted);
        setChanged();
    }

    /**
     * The box reaches from 6 below to 7 above the center height. With a center at y 64, for
     * example, it spans y 58 to 71.
     */
    private static HabitatRestorationProtection.Area area(BlockPos center, int radius) {
        // Two foundation layers and margin below, the roof and margin above.
        return new HabitatRestorationProtection.Area(center.getX() - radius, center.getY() - 6, center.getZ() - radius,
                center.getX() + radius, center.getY() + 7, center.getZ() + radius);
    }

    /**
     * Unpacks a ChunkPos key and forwards it under this controller's position, so
     * ChunkloadingManager can tell this controller's tickets from others.
     */
    private void forceChunk(ServerLevel server, long key, boolean add) {
        ChunkPos chunk = new ChunkPos(key);
        ChunkloadingManager.force(server, worldPosition, chunk.x, chunk.z, add);
    }

    /**
     * Releases every chunk in the saved set and forgets them. It is used on dismantling, on drops
     * and when the upgrade is taken out.
     */
    private void releaseChunks(ServerLevel server) {
        for (long key : forcedChunks) forceChunk(server, key, false);
        forcedChunks.clear();
    }

    // ---- Airlocks ----

    private void tickAirlocks(ServerLevel server) {
        // The server player list is scanned once per airlock, so any one player can occupy a
        // chamber or trigger a plate.
        Direction front = front();
        List<ServerPlayer> players = server.players();
        // A starter without the airlock prefab has no chamber, and its cycle never steps.
        if (starterPrefabInstalled && airlockPrefabInstalled) {
            boolean occupied = false;
            boolean atInside = false;
            boolean atOutside = false;
            // The flags are OR-ed over all players, so a single player on a plate counts as a
            // trigger.
            for (ServerPlayer player : players) {
                occupied |= HabitatBlueprint.containsAirlockPlayer(worldPosition, front, player);
                atInside |= HabitatBlueprint.isPlayerAtInsideAirlockTrigger(worldPosition, front, player);
                atOutside |= HabitatBlueprint.isPlayerAtOutsideAirlockTrigger(worldPosition, front, player);
            }
            // The door callback routes to the starter blueprint's door setters.
            cycleAirlock(starterAirlock, occupied, atInside, atOutside, (inner, open) -> {
                if (inner) HabitatBlueprint.setInnerDoorOpen(server, worldPosition, front, open);
                else HabitatBlueprint.setOuterDoorOpen(server, worldPosition, front, open);
            });
        }
        for (Room room : rooms) {
            if (room.type != HabitatRoomType.AIRLOCK) continue;
            boolean occupied = false;
            boolean atInside = false;
            boolean atOutside = false;
            for (ServerPlayer player : players) {
                occupied |= AirlockModuleBlueprint.containsPlayerAt(room.center, room.front, player);
                atInside |= AirlockModuleBlueprint.isPlayerAtInsideTrigger(room.center, room.front, player);
                atOutside |= AirlockModuleBlueprint.isPlayerAtOutsideTrigger(room.center, room.front, player);
            }
            // Module shells are checked every step here, while the starter's shell flag comes from
            // refreshSeal.
            room.airlock.shellIntact = AirlockModuleBlueprint.isShellIntactAt(server, room.center, room.front);
            cycleAirlock(room.airlock, occupied, atInside, atOutside, (inner, open) -> {
                if (inner) AirlockModuleBlueprint.setInnerDoorOpen(server, room.center, room.front, open);
                else AirlockModuleBlueprint.setOuterDoorOpen(server, room.center, room.front, open);
            });
        }
    }

    /**
     * One step of an airlock. Plates act when a player arrives on them, buttons through the
     * request flags. Entering: outer door, close, pressurize, inner door. Leaving: inner door,
     * close, depressurize, outer door. A broken shell closes the inner door and faults the cycle.
     */
    private void cycleAirlock(AirlockCycle cycle, boolean occupied, boolean atInside, boolean atOutside,
            AirlockDoors doors) {
        // A request is a button press or a player arriving on the plate. A player who stays on the
        // inside plate for three steps triggers only in the first of them.
        boolean fromInside = cycle.innerRequest || (atInside && !cycle.wasAtInside);
        boolean fromOutside = cycle.outerRequest || (atOutside && !cycle.wasAtOutside);
        // Requests are consumed every step even when the current state ignores them, so a press
        // does not linger into a later state.
        cycle.innerRequest = false;
        cycle.outerRequest = false;
        cycle.wasAtInside = atInside;
        cycle.wasAtOutside = atOutside;
        int before = cycle.state;
        // The timer counts steps in the current state. It is reset to 0 on each change, so the
        // first step after a change reads 1.
        cycle.timer++;
        // A broken shell closes the inner door once, on entering the fault, so habitat air is kept
        // from the breach. The outer door is left as it was, and the chamber pressure drops to 0.
        if (!cycle.shellIntact) {
            if (cycle.state != AIRLOCK_FAULT) doors.set(true, false);
            cycle.state = AIRLOCK_FAULT;
            cycle.pressure = 0;
        } else {
            switch (cycle.state) {
                // When the shell is intact again, both doors close and the cycle restarts empty
                // and outside-ready.
                case AIRLOCK_FAULT -> {
                    doors.set(true, false);
                    doors.set(false, false);
                    cycle.state = READY_OUTSIDE;
                }
                // From outside, a request opens the outer door straight away. From inside, a
                // request pressurizes the empty chamber before the inner door opens.
                case READY_OUTSIDE -> {
                    cycle.pressure = 0;
                    if (fromOutside) {
                        doors.set(false, true);
                        cycle.state = OUTER_OPEN;
                    } else if (fromInside) {
                        cycle.state = PRESSURIZING;
                    }
                }
                case OUTER_OPEN -> {
                    cycle.pressure = 0;
                    // Someone has stepped in and off the outer plate, so the outer door closes
                    // behind them and pressurizing starts.
                    if (occupied && !atOutside) {
                        doors.set(false, false);
                        cycle.state = PRESSURIZING;
                    } else if (!occupied && !atOutside && cycle.timer > DOOR_TIMEOUT_STEPS) {
                        doors.set(false, false);
                        cycle.state = READY_OUTSIDE;
                    }
                }
                case PRESSURIZING -> {
                    // An outside request while the chamber is empty cancels the pressurizing. The
                    // chamber vents, then the outer door opens for the person waiting outside.
                    if (fromOutside && !occupied) {
                        cycle.state = VENTING_ABORTED_CYCLE;
                    } else if (cycle.pressure >= 100) {
                        doors.set(true, true);
                        cycle.state = occupied ? ENTER_HABITAT : ENTER_AIRLOCK;
                    } else if (oxygen >= AIRLOCK_STEP_OXYGEN) {
                        // Each step costs AIRLOCK_STEP_OXYGEN (2) from the habitat buffer. With
                        // less than that the cycle waits in this state with no timeout.
                        oxygen -= AIRLOCK_STEP_OXYGEN;
                        cycle.pressure = Math.min(100, cycle.pressure + AIRLOCK_PRESSURE_STEP);
                    }
                }
                case ENTER_HABITAT -> {
                    // With the inner door open the chamber shares the habitat's air.
                    cycle.pressure = getPressurePercent();
                    // timer > 4 holds from the fifth step in this state, 25 ticks, which gives the
                    // player time to step through before the inner door closes.
                    if (!occupied && cycle.timer > 4) {
                        doors.set(true, false);
                        cycle.state = READY_INSIDE;
                    }
                }
                case READY_INSIDE -> {
                    // An inside request opens the inner door to let someone into the chamber. An
                    // outside request vents the chamber to let someone in from outside.
                    if (fromInside) {
                        doors.set(true, true);
                        cycle.state = ENTER_AIRLOCK;
                    } else if (fromOutside) {
                        cycle.state = DEPRESSURIZING_FOR_ENTRY;
                    }
                }
                case ENTER_AIRLOCK -> {
                    cycle.pressure = getPressurePercent();
                    // The player is in the chamber and off the inside plate, so the inner door
                    // closes and depressurizing starts.
                    if (occupied && !atInside) {
                        doors.set(true, false);
                        cycle.state = DEPRESSURIZING;
                    } else if (!occupied && !atInside && cycle.timer > DOOR_TIMEOUT_STEPS) {
                        doors.set(true, false);
                        cycle.state = READY_INSIDE;
                    }
                }
                case DEPRESSURIZING, DEPRESSURIZING_FOR_ENTRY, VENTING_ABORTED_CYCLE -> {
                    // The air is vented without being returned to the habitat buffer. At 10% a
                    // step, a chamber at 100% takes ten steps.
                    cycle.pressure = Math.max(0, cycle.pressure - AIRLOCK_PRESSURE_STEP);
                    if (cycle.pressure == 0) {
                        doors.set(false, true);
                        // Only a real exit leads to EXIT_HABITAT. The two entry-side venting
                        // states open the outer door into OUTER_OPEN for the person waiting.
                        cycle.state = cycle.state == DEPRESSURIZING ? EXIT_HABITAT : OUTER_OPEN;
                    }
                }
                case EXIT_HABITAT -> {
                    cycle.pressure = 0;
                    // Like ENTER_HABITAT, the outer door stays open until the fifth step and until
                    // the chamber is empty.
                    if (!occupied && cycle.timer > 4) {
                        doors.set(false, false);
                        cycle.state = READY_OUTSIDE;
                    }
                }
                default -> cycle.state = AIRLOCK_FAULT;
            }
        }
        // Any state change saves the entity and marks the seal stale, so the seal check sees the
        // new door positions.
        if (cycle.state != before) {
            cycle.timer = 0;
            // Door moves change the seal, and the doors are set directly, not through the block.
            sealDirty = true;
            setChanged();
        }
    }

    public boolean isAirlockPrefabInstalled() { return airlockPrefabInstalled; }

    /**
     * The set of generated cells depends on this flag, so the cache is dropped and the seal
     * checked again.
     */
    public void setAirlockPrefabInstalled(boolean installed) {
        airlockPrefabInstalled = installed;
        generated = null;
        sealDirty = true;
        setChanged();
    }

    /**
     * The flag is consumed and cleared by the next starter airlock step.
     */
    public void requestInnerAirlockDoor() { starterAirlock.innerRequest = true; }
    public void requestOuterAirlockDoor() { starterAirlock.outerRequest = true; }

    /** Legacy buttons of airlock modules; returns whether this habitat owns the button. */
    public boolean requestModuleAirlockButton(BlockPos clicked) {
        // Rooms are searched in list order, and the first room whose blueprint owns the clicked
        // button takes the request.
        for (Room room : rooms) {
            if (room.type != HabitatRoomType.AIRLOCK) continue;
            AirlockModuleBlueprint.ButtonTarget target = AirlockModuleBlueprint.getButtonTarget(room.center, room.front, clicked);
            if (target == AirlockModuleBlueprint.ButtonTarget.INNER) room.airlock.innerRequest = true;
            if (target == AirlockModuleBlueprint.ButtonTarget.OUTER) room.airlock.outerRequest = true;
            if (target != AirlockModuleBlueprint.ButtonTarget.NONE) return true;
        }
        return false;
    }

    /**
     * Requires both an intact starter shell and at least 80% chamber pressure.
     */
    public boolean isAirlockPressurized() {
        return starterAirlock.shellIntact && starterAirlock.pressure >= AIRLOCK_PRESSURIZED_PERCENT;
    }

    public boolean isAirlockShellIntact() { return starterAirlock.shellIntact; }
    public int getAirlockPressurePercent() { return starterAirlock.pressure; }

    public ModuleAirlockEnvironment getModuleAirlockEnvironment(ServerPlayer player) {
        // A player standing in several chambers at once gets the first airlock room in list order.
        for (Room room : rooms) {
            if (room.type == HabitatRoomType.AIRLOCK && AirlockModuleBlueprint.containsPlayerAt(room.center, room.front, player)) {
                AirlockCycle cycle = room.airlock;
                return new ModuleAirlockEnvironment(true,
                        cycle.shellIntact && cycle.pressure >= AIRLOCK_PRESSURIZED_PERCENT, cycle.shellIntact, cycle.pressure);
            }
        }
        return ModuleAirlockEnvironment.NONE;
    }

    // ---- Life support ----

    private void tickLifeSupport(ServerLevel server, BlockState state) {
        // Stats come from the two upgrade tiers and are read once per second, so upgrades take
        // effect at the next life-support tick.
        HabitatLifeSupportStats stats = stats();
        // The buffers are clamped first because capacities can drop when a power room or an
        // upgrade is removed.
        energy = Math.min(energy, getEnergyCapacity());
        oxygen = Math.min(oxygen, stats.oxygenCapacity());
        water = Math.min(water, stats.waterCapacity());
        carbon = Math.min(carbon, stats.carbonCapacity());
        // The per-second readouts are a snapshot of the counters since the previous life-support
        // tick.
        gridInPerSecond = gridIn;
        gridOutPerSecond = gridOut;
        gridIn = 0;
        gridOut = 0;

        // Auto input and output need storage with slots. With racks that are unloaded or hold no
        // slots, neither runs.
        if (hasActiveHabitatStorage()) {
            if (oxygenAutoInput) autoInput(server, stats);
            if (oxygenAutoOutput) autoOutput(server);
        }
        // Runs after autoInput, so a container pulled into the water slot is emptied into the
        // buffer in the same second.
        loadSupplies(stats);

        // Oxygen: each carbon charges the filter for oxygenPerCarbon O2.
        if (filter <= 0 && carbon > 0) {
            // One carbon unit is consumed only when the filter is spent. The filter then holds
            // oxygenPerCarbon O2 for production to use up.
            carbon--;
            filter = stats.oxygenPerCarbon();
        }
        // Production is limited both by what the filter still holds and by what the stats allow
        // for the current oxygen, water and energy.
        production = Math.min(filter, stats.availableProduction(oxygen, water, energy));
        if (production > 0) {
            int waterUsed = production * stats.waterPerOxygen();
            // The reclaimed share is rounded down. With 10 O2 at 5 water each and environment tier
            // 3 (20%), for example, waterUsed is 50 and 50 - 10 = 40 is removed.
            water -= waterUsed - waterUsed * WATER_RECLAIM_PERCENT[environmentTier() - 1] / 100;
            // Energy goes through useEnergy, so life-support use shows in the grid output rate.
            useEnergy(production * stats.energyPerOxygen());
            filter -= production;
            oxygen += production;
        }

        // Pressure: filling the whole volume from 0 to 100% takes one O2 per block.
        int volumeCells = Math.max(1, volume);
        if (sealed) {
            // The gain is capped so pressure never passes 1000 tenths.
            int gain = Math.min(stats.pressureGain(), FULL_TENTHS - pressure);
            // The cost is rounded up: cells × gain / 1000. A 300-cell habitat gaining 50 tenths
            // pays 15 O2, and a gain of 7 tenths costs ceil(2.1) = 3.
            int cost = (volumeCells * gain + FULL_TENTHS - 1) / FULL_TENTHS;
            if (cost > oxygen) {
                // When O2 runs short, the gain shrinks to what the buffer buys. With 2 O2 and 300
                // cells, the gain is 2000 / 300 = 6 tenths at a cost of ceil(1.8) = 2. The
                // recomputed cost never exceeds the oxygen held.
                gain = oxygen * FULL_TENTHS / volumeCells;
                cost = (volumeCells * gain + FULL_TENTHS - 1) / FULL_TENTHS;
            }
            pressure += gain;
            oxygen -= cost;
        } else {
            // Unsealed, pressure falls by the fixed leak whatever the volume.
            pressure = Math.max(0, pressure - LEAK_TENTHS_PER_SECOND);
        }
        // Everyone inside breathes one O2 a second; without it the air thins.
        int occupants = 0;
        // Occupants are counted with the same membership test the rest of the habitat uses.
        // Players in airlock chambers are not counted.
        for (ServerPlayer player : server.players()) {
            if (containsPlayerInPressurizedNetwork(player)) occupants++;
        }
        int breathed = Math.min(oxygen, occupants);
        oxygen -= breathed;
        // Each occupant who got no O2 costs 10 tenths (1%). With three occupants and 1 O2, for
        // example, pressure drops by 20.
        pressure = Math.max(0, pressure - (occupants - breathed) * 10);

        // Climate: the environment draws its load while the shell holds air.
        int load = volumeCells * stats.environmentEnergyPercent() / 100;
        // The climate load is all or nothing. It is the cell count times environmentEnergyPercent
        // / 100, e.g. 400 cells at 5% = 20 energy a second, and nothing is drawn when the grid
        // holds less.
        boolean conditioned = sealed && pressure > 0 && energy >= load;
        if (conditioned) useEnergy(load);
        // Decay applies every second, even while conditioned, and is five times stronger while
        // unsealed.
        int decay = sealed ? stats.climateDecay() : stats.climateDecay() * UNSEALED_CLIMATE_DECAY_FACTOR;
        // Recovery and decay are applied together, then clamped to 0..1000 tenths.
        climate = Math.max(0, Math.min(FULL_TENTHS, climate + (conditioned ? stats.climateRecovery() : 0) - decay));

        ItemStack tank = service.getStackInSlot(SLOT_TANK);
        if (tank.getItem() instanceof OxygenTankItem tankItem && oxygen > 0) {
            // The buffer loses only what the tank reports as filled, at most 100 a second.
            oxygen -= tankItem.fillOxygen(tank, Math.min(oxygen, TANK_REFILL_PER_SECOND));
        }

        boolean lit = isPressurized();
        // The block state is set only when LIT would change, to avoid a full block update every
        // second.
        if (state.getValue(HabitatControllerBlock.LIT) != lit) {
            server.setBlock(worldPosition, state.setValue(HabitatControllerBlock.LIT, lit), Block.UPDATE_ALL);
        }
        setChanged();
    }

    /** Empties water containers and carbon from the input slots into the buffers. */
    private void loadSupplies(HabitatLifeSupportStats stats) {
        // A water container with an empty return needs room in the output slot. One without a
        // return is consumed outright.
        ItemStack input = service.getStackInSlot(SLOT_WATER);
        if (WaterCanisterHelper.isWaterInputContainer(input)) {
            ItemStack empty = WaterCanisterHelper.emptyReturnFor(input);
            ItemStack output = service.getStackInSlot(SLOT_OUTPUT);
            int count;
            // Without a returned container, count is the whole number of containers whose water
            // fits, as acceptedAmount reports it.
            if (empty.isEmpty()) {
                count = HabitatLifeSupportStats.acceptedAmount(input.getCount() * WaterCanisterHelper.WATER_AMOUNT, water,
                        stats.waterCapacity()) / WaterCanisterHelper.WATER_AMOUNT;
            } else if (output.isEmpty() || ItemStack.isSameItemSameComponents(output, empty)) {
                // With a returned container, acceptedWholeWaterBuckets also weighs how many
                // empties the output slot can still stack.
                count = HabitatLifeSupportStats.acceptedWholeWaterBuckets(input.getCount(), water, stats.waterCapacity(),
                        output.getCount(), empty.getMaxStackSize());
            } else {
                // The output slot holds a different item, so no water is loaded until it is
                // cleared.
                count = 0;
            }
            if (count > 0) {
                water += count * WaterCanisterHelper.WATER_AMOUNT;
                // The input slot is set to a copy holding count fewer items. The output slot then
                // gets count more empties.
                service.setStackInSlot(SLOT_WATER, input.copyWithCount(input.getCount() - count));
                if (!empty.isEmpty()) service.setStackInSlot(SLOT_OUTPUT, empty.copyWithCount(output.getCount() + count));
            }
        }
        ItemStack fuel = service.getStackInSlot(SLOT_CARBON);
        // Carbon loads in whole items. With a capacity of 100, 90 held and 8 units per item, for
        // example, (100 - 90) / 8 = 1 item is taken.
        int units = CarbonFuel.mediaUnits(fuel);
        if (units > 0) {
            int count = Math.min(fuel.getCount(), (stats.carbonCapacity() - carbon) / units);
            if (count > 0) {
                carbon += count * units;
                service.setStackInSlot(SLOT_CARBON, fuel.copyWithCount(fuel.getCount() - count));
            }
        }
    }

    private void autoInput(ServerLevel server, HabitatLifeSupportStats stats) {
        // Candidates follow the fuel filter in array order. Each candidate takes as many whole
        // items as still fit after the earlier ones.
        for (Item item : fuelCandidates()) {
            int units = CarbonFuel.mediaUnits(new ItemStack(item));
            int wanted = (stats.carbonCapacity() - carbon) / units;
            if (wanted <= 0) continue;
            // The extracted stack's count is what actually arrived, so carbon rises only by what
            // storage gave.
            ItemStack taken = HabitatLogisticsNetwork.extractMatchingForLifeSupport(server, this, new ItemStack(item), wanted, false);
            carbon += taken.getCount() * units;
        }
        // Water is pulled only when the input slot is empty and at least one container's worth
        // fits. One canister is tried first, then one water bucket.
        if (service.getStackInSlot(SLOT_WATER).isEmpty()
                && stats.waterCapacity() - water >= WaterCanisterHelper.WATER_AMOUNT) {
            for (ItemStack container : new ItemStack[]{WaterCanisterHelper.fullStack(), new ItemStack(Items.WATER_BUCKET)}) {
                ItemStack taken = HabitatLogisticsNetwork.extractMatchingForLifeSupport(server, this, container, 1, false);
                if (!taken.isEmpty()) {
                    service.setStackInSlot(SLOT_WATER, taken);
                    break;
                }
            }
        }
    }

    private void autoOutput(ServerLevel server) {
        ItemStack output = service.getStackInSlot(SLOT_OUTPUT);
        if (!output.isEmpty()) {
            // The output slot keeps whatever stack insertAny hands back.
            service.setStackInSlot(SLOT_OUTPUT, HabitatLogisticsNetwork.insertAny(server, this, output.copy(), false));
        }
    }

    /** The fuel filter: 0 any carbon fuel, 1 coal or coal blocks, 2 charcoal. */
    private Item[] fuelCandidates() {
        // Any other value falls to the default list of every carbon fuel.
        return switch (oxygenFuelFilter) {
            case 1 -> new Item[]{Items.COAL, Items.COAL_BLOCK};
            case 2 -> new Item[]{Items.CHARCOAL};
            default -> new Item[]{Items.COAL, Items.CHARCOAL, Items.COAL_BLOCK, PlanetaryTerraforming.CARBON_CONCENTRATE.get()};
        };
    }

    /**
     * Built fresh from the current upgrade counts, so it always matches the service slots.
     */
    private HabitatLifeSupportStats stats() {
        return HabitatLifeSupportStats.forTiers(lifeSupportTier(), environmentTier());
    }

    /**
     * Tier is 1 + installed upgrades. Slots hold at most 3, giving tiers 1 to 4; environmentTier()
     * - 1 indexes WATER_RECLAIM_PERCENT.
     */
    private int lifeSupportTier() {
        return HabitatLifeSupportStats.clampTier(1 + service.getStackInSlot(SLOT_LIFE_SUPPORT_UPGRADE).getCount());
    }

    private int environmentTier() {
        return HabitatLifeSupportStats.clampTier(1 + service.getStackInSlot(SLOT_ENVIRONMENT_UPGRADE).getCount());
    }

    /**
     * Gate for useLifeSupportItem. Oxygen tanks are not supplies here; pullOxygenFromTank handles
     * them.
     */
    public static boolean isLifeSupportSupply(ItemStack stack) {
        return WaterCanisterHelper.isWaterInputContainer(stack) || CarbonFuel.isCarbonSupply(stack)
                || stack.is(PlanetaryTerraforming.HABITAT_LIFE_SUPPORT_UPGRADE.get())
                || stack.is(PlanetaryTerraforming.HABITAT_ENVIRONMENT_UPGRADE.get());
    }

    /** Water, carbon and tier upgrades used on the controller or a service panel. */
    public boolean useLifeSupportItem(Player player, InteractionHand hand) {
        // The held stack itself is shrunk, so the player's hand changes directly.
        ItemStack stack = player.getItemInHand(hand);
        if (!isLifeSupportSupply(stack)) return false;
        HabitatLifeSupportStats stats = stats();
        // In creative mode the item is never consumed, but the buffer still rises.
        boolean keep = player.getAbilities().instabuild;
        String message;
        if (WaterCanisterHelper.isWaterInputContainer(stack)) {
            // Water is taken one container at a time, and only when a whole container fits.
            if (HabitatLifeSupportStats.acceptedAmount(WaterCanisterHelper.WATER_AMOUNT, water, stats.waterCapacity())
                    < WaterCanisterHelper.WATER_AMOUNT) {
                message = "Habitat water buffer is full";
            } else {
                water += WaterCanisterHelper.WATER_AMOUNT;
                if (!keep) {
                    ItemStack empty = WaterCanisterHelper.emptyReturnFor(stack);
                    // If the used container was the last in hand, the empty replaces it. Otherwise
                    // the empty is given or dropped.
                    stack.shrink(1);
                    if (stack.isEmpty()) player.setItemInHand(hand, empty);
                    else if (!empty.isEmpty()) giveOrDrop(player, empty);
                }
                message = "Habitat water +" + WaterCanisterHelper.WATER_AMOUNT + " mB";
            }
        } else if (CarbonFuel.isCarbonSupply(stack)) {
            int units = CarbonFuel.mediaUnits(stack);
            // As many whole items as fit are taken in one use.
            int count = Math.min(stack.getCount(), (stats.carbonCapacity() - carbon) / units);
            if (count <= 0) {
                message = "Habitat carbon store is full";
            } else {
                carbon += count * units;
                if (!keep) stack.shrink(count);
                message = "Habitat carbon +" + count * units;
            }
        } else {
            boolean lifeSupport = stack.is(PlanetaryTerraforming.HABITAT_LIFE_SUPPORT_UPGRADE.get());
            int slot = lifeSupport ? SLOT_LIFE_SUPPORT_UPGRADE : SLOT_ENVIRONMENT_UPGRADE;
            String name = lifeSupport ? "Life support" : "Environmental control";
            ItemStack installed = service.getStackInSlot(slot);
            // acceptedUpgrades returning zero means the slot already has three upgrades, tier 4.
            if (HabitatLifeSupportStats.acceptedUpgrades(1, 1 + installed.getCount()) == 0) {
                message = name + " is already at tier 4";
            } else {
                service.setStackInSlot(slot, stack.copyWithCount(installed.getCount() + 1));
                if (!keep) stack.shrink(1);
                // The new tier is the old count + 2: 0 installed becomes tier 2.
                message = name + " upgraded to tier " + (installed.getCount() + 2);
            }
        }
        player.displayClientMessage(Component.literal(message), true);
        setChanged();
        return true;
    }

    /** Moves oxygen from a held tank into the habitat buffer; returns the amount moved. */
    public int pullOxygenFromTank(ItemStack stack) {
        if (!(stack.getItem() instanceof OxygenTankItem tank)) return 0;
        // The tank is asked for at most the free buffer space, so the buffer never goes over
        // capacity.
        int moved = tank.drainOxygen(stack, Math.max(0, stats().oxygenCapacity() - oxygen));
        oxygen += moved;
        if (moved > 0) setChanged();
        return moved;
    }

    public IItemHandler getServiceInventory() { return service; }

    public void toggleOxygenAutoInput() {
        oxygenAutoInput = !oxygenAutoInput;
        setChanged();
    }

    public void toggleOxygenAutoOutput() {
        oxygenAutoOutput = !oxygenAutoOutput;
        setChanged();
    }

    public void cycleOxygenFuelFilter() {
        // Cycles 0 → 1 → 2 → 0.
        oxygenFuelFilter = (oxygenFuelFilter + 1) % 3;
        setChanged();
    }

    /** Drops what the controller holds as items; called when its block is removed. */
    public void dropLifeSupportSupplies(Level level, BlockPos pos) {
        // Items are spawned only on the server. On the client nothing is dropped or cleared.
        if (level.isClientSide) return;
        // Every service slot, the card and each installed upgrade become items, and the slots are
        // emptied. A repeated call therefore drops nothing twice.
        for (int slot = 0; slot < service.getSlots(); slot++) {
            Block.popResource(level, pos, service.getStackInSlot(slot));
            service.setStackInSlot(slot, ItemStack.EMPTY);
        }
        Block.popResource(level, pos, universalCardSlot.getStackInSlot(0));
        universalCardSlot.setStackInSlot(0, ItemStack.EMPTY);
        if (chunkloadingUpgrade) Block.popResource(level, pos, new ItemStack(PlanetaryTerraforming.CHUNKLOADING_UPGRADE.get()));
        if (greenhouseHarvester) {
            Block.popResource(level, pos, new ItemStack(PlanetaryTerraforming.GREENHOUSE_AUTO_HARVESTER_UPGRADE.get()));
        }
        // Flags are cleared after the drops so the upgrade items are not given again, and the
        // server then releases the chunks and protection.
        chunkloadingUpgrade = false;
        greenhouseHarvester = false;
        if (level instanceof ServerLevel server) {
            releaseChunks(server);
            HabitatRestorationProtection.unregister(server, worldPosition);
        }
    }

    /** Places the starter's service panels again where they were destroyed (not dismantled). */
    public void installMissingServicePanels() {
        // Only starter habitats have these two panel positions, so custom habitats are skipped.
        if (!(level instanceof ServerLevel server) || !starterPrefabInstalled) return;
        Direction front = front();
        installPanel(server, HabitatBlueprint.oxygenPanelPos(worldPosition, front),
                PlanetaryTerraforming.HABITAT_OXYGEN_PROCESSOR.get().defaultBlockState(), front);
        installPanel(server, HabitatBlueprint.environmentPanelPos(worldPosition, front),
                PlanetaryTerraforming.HABITAT_ENVIRONMENT_CONTROLLER.get().defaultBlockState(), front);
    }

    private void installPanel(ServerLevel server, BlockPos pos, BlockState panel, Direction front) {
        // A released cell was dismantled on purpose and stays empty.
        if (ownsGeneratedBlock(pos) && server.getBlockState(pos).isAir()) {
            // Panels are placed facing back toward the controller, since the facing is set to the
            // opposite of the habitat front.
            server.setBlock(pos, panel.setValue(BlockStateProperties.HORIZONTAL_FACING, front.getOpposite()), Block.UPDATE_ALL);
        }
    }

    public void setServicePanelKitClaimed(boolean claimed) {
        servicePanelKitClaimed = claimed;
        setChanged();
    }

    public boolean hasClaimedServicePanelKit() { return servicePanelKitClaimed; }
    public int getOxygenBuffer() { return oxygen; }

    public boolean isSealIntact() { return sealed; }
    /**
     * Both the seal and at least 80% are needed. A sealed habitat still refilling is not
     * pressurized.
     */
    public boolean isPressurized() { return sealed && pressure >= PRESSURIZED_TENTHS; }

    /**
     * Integer division of tenths, so 855 reads as 85.
     */
    public int getPressurePercent() { return pressure / 10; }
    public double getClimateControlFraction() { return climate / (double) FULL_TENTHS; }

    /**
     * The next tick recomputes the seal. A custom habitat keeps its cached scan unless
     * invalidateCustomHabitatStructure is used instead.
     */
    public void invalidateSealCaches() { sealDirty = true; }

    /**
     * Forces a new flood fill next tick, as well as the seal check.
     */
    public void invalidateCustomHabitatStructure() {
        customDirty = true;
        sealDirty = true;
    }

    public boolean containsPlayerInPressurizedNetwork(ServerPlayer player) {
        // A custom habitat counts players inside the interior of its last sealed scan. That
        // survives a breach until a new sealed scan replaces it.
        if (!starterPrefabInstalled) {
            return customNetwork != null && customNetwork.containsInterior(player.blockPosition());
        }
        // The starter interior is tested by exact coordinates, then each non-airlock room. Airlock
        // chambers are left to getModuleAirlockEnvironment.
        if (HabitatBlueprint.containsPlayer(worldPosition, player.getX(), player.getY(), player.getZ())) return true;
        for (Room room : rooms) {
            if (room.type != HabitatRoomType.AIRLOCK
                    && HabitatExpansionBlueprint.containsPlayerAt(room.center, room.front, player)) {
                return true;
            }
        }
        return false;
    }

    // ---- Energy ----

    public IEnergyStorage getEnergyStorage() { return energyView; }
    public int getEnergyStored() { return energy; }

    /**
     * Capacity follows the installed power rooms, so removing one lowers it, and tickLifeSupport
     * clamps the stored energy next.
     */
    public int getEnergyCapacity() {
        return BASE_ENERGY_CAPACITY + getInstalledRoomCount(HabitatRoomType.POWER) * POWER_MODULE_ENERGY_CAPACITY;
    }

    public int receiveGridEnergy(int maxReceive, boolean simulate) {
        // accepted is clamped at zero, so a negative request or a full grid returns 0 without
        // changing anything.
        int accepted = Math.max(0, Math.min(maxReceive, getEnergyCapacity() - energy));
        if (!simulate && accepted > 0) {
            energy += accepted;
            gridIn += accepted;
            setChanged();
        }
        return accepted;
    }

    public int extractGridEnergyForExternal(int maxExtract, boolean simulate) { return drawAboveHold(maxExtract, simulate); }
    /**
     * Workshops see only the energy above the life-support hold.
     */
    public int getWorkshopEnergyAvailable() { return Math.max(0, energy - energyHold()); }

    public int extractWorkshopEnergy(int maxExtract, boolean simulate) { return drawAboveHold(maxExtract, simulate); }

    /**
     * The capacity is divided before multiplying: 500,000 gives 5,000 × 10 = 50,000 kept back.
     */
    private int energyHold() { return getEnergyCapacity() / 100 * LIFE_SUPPORT_ENERGY_HOLD_PERCENT; }

    private int drawAboveHold(int maxExtract, boolean simulate) {
        // Returns 0 when the grid is at or below the hold. A simulated call reports the amount
        // without taking it.
        int taken = Math.max(0, Math.min(maxExtract, energy - energyHold()));
        if (!simulate) useEnergy(taken);
        return taken;
    }

    /**
     * All internal and external use passes through here, so gridOut counts life support, climate
     * and external draws together.
     */
    private void useEnergy(int amount) {
        if (amount <= 0) return;
        energy -= amount;
        gridOut += amount;
        setChanged();
    }

    // ---- Water and fluids ----

    public int getLocalWaterStored() { return water; }

    public int getWorkshopWaterAvailable() {
        // Workshops may take water only above 25% of capacity. With 8,000 capacity and 3,000 held,
        // for example, 3,000 - 2,000 = 1,000 is available.
        return Math.max(0, water - stats().waterCapacity() / 100 * LIFE_SUPPORT_WATER_HOLD_PERCENT);
    }

    public int extractWorkshopWater(int maxAmount, boolean simulate) {
        int taken = Math.max(0, Math.min(maxAmount, getWorkshopWaterAvailable()));
        if (!simulate && taken > 0) {
            water -= taken;
            setChanged();
        }
        return taken;
    }

    public int insertWorkshopWater(int amount, boolean simulate) { return acceptWater(amount, simulate); }
    public int insertPipedWater(int amount, boolean simulate) { return acceptWater(amount, simulate); }

    /**
     * Workshop returns and piped water share the life-support buffer and its capacity.
     */
    private int acceptWater(int amount, boolean simulate) {
        int accepted = HabitatLifeSupportStats.acceptedAmount(amount, water, stats().waterCapacity());
        if (!simulate && accepted > 0) {
            water += accepted;
            setChanged();
        }
        return accepted;
    }

    public int getHabitatWaterReserve() { return waterReserve; }
    public int getHabitatLavaReserve() { return lavaReserve; }

    /**
     * deltaMb may be negative. The result is clamped to 0..1,000,000, so an overdraw just empties
     * the reserve.
     */
    public void changeHabitatFluidReserve(boolean lava, int deltaMb) {
        if (lava) lavaReserve = Math.max(0, Math.min(MAX_FLUID_RESERVE, lavaReserve + deltaMb));
        else waterReserve = Math.max(0, Math.min(MAX_FLUID_RESERVE, waterReserve + deltaMb));
        setChanged();
    }

    // ---- Generated blocks ----

    @Override
    public boolean ownsGeneratedBlock(BlockPos pos) {
        long key = pos.asLong();
        // A release overrides both the reclaimed set and the blueprint set.
        if (releasedPositions.contains(key)) return false;
        return reclaimedPositions.contains(key) || generatedPositions().contains(key);
    }

    @Override
    public void releaseGeneratedBlock(BlockPos pos) {
        // Releasing drops any reclaim, and the entity is marked changed only when the cell was not
        // already released.
        long key = pos.asLong();
        reclaimedPositions.remove(key);
        if (releasedPositions.add(key)) setChanged();
    }

    public void reclaimGeneratedBlock(BlockPos pos) {
        long key = pos.asLong();
        releasedPositions.remove(key);
        // Blueprint cells own themselves once the release is removed. Only cells outside the
        // blueprint need a reclaim entry.
        if (!generatedPositions().contains(key)) reclaimedPositions.add(key);
        setChanged();
    }

    /** Dismantles the whole habitat: storage contents drop at the controller, then every room and the starter go. */
    @Override
    public void removeGeneratedStructure(Level level) {
        // Storage contents and rack upgrades drop at the controller before the rooms are removed,
        // while the racks still exist.
        if (level instanceof ServerLevel server) {
            if (!corePositions.isEmpty()) {
                HabitatLogisticsNetwork.dropAll(server, this, worldPosition);
                HabitatLogisticsNetwork.dropAllRackUpgrades(server, this, worldPosition);
            }
            releaseChunks(server);
            HabitatRestorationProtection.unregister(server, worldPosition);
        }
        // Rooms go in reverse install order, so every child is removed before its parent.
        for (int i = rooms.size() - 1; i >= 0; i--) removeRoomBlocks(level, rooms.get(i));
        if (starterPrefabInstalled) {
            // A habitat from before the starter airlock owns only the main footprint.
            if (airlockPrefabInstalled) {
                // With the airlock prefab the whole starter blueprint goes; without it only the
                // main footprint is removed. Released cells are skipped in both cases.
                HabitatBlueprint.removeGeneratedBlocks(level, worldPosition, front(), Integer.MAX_VALUE, releasedPositions);
            } else {
                HabitatBlueprint.removeGeneratedMainBlocks(level, worldPosition, front(), releasedPositions);
            }
        }
    }

    /**
     * Released cells from the deployer are added to this controller's set, so cells the deployer
     * gave up stay unowned.
     */
    public void importReleasedPrefabPositions(Set<Long> positions) {
        releasedPositions.addAll(positions);
        setChanged();
    }

    /**
     * Switching between starter and custom mode changes every derived structure, so the full
     * topology refresh runs.
     */
    public void setStarterPrefabInstalled(boolean installed) {
        starterPrefabInstalled = installed;
        topologyChanged();
    }

    public boolean isStarterPrefabInstalled() { return starterPrefabInstalled; }
    public boolean isPlayerInstalledConnector(BlockPos pos) { return playerConnectors.contains(pos.asLong()); }

    /**
     * The entity is marked changed only when the set actually changed.
     */
    public void markPlayerInstalledConnector(BlockPos pos) { if (playerConnectors.add(pos.asLong())) setChanged(); }
    public void unmarkPlayerInstalledConnector(BlockPos pos) { if (playerConnectors.remove(pos.asLong())) setChanged(); }

    private Set<Long> generatedPositions() {
        // Built once and kept until cleared, which happens when the room set, the starter flag or
        // the airlock flag changes, or on load.
        if (generated == null) {
            Set<Long> positions = new HashSet<>();
            if (starterPrefabInstalled) {
                for (HabitatBlueprint.Placement placement : HabitatBlueprint.createPlacements(worldPosition, front())) {
                    BlockPos pos = placement.pos();
                    // Without the airlock prefab, starter placements outside the main square are
                    // skipped, so the airlock cells stay unowned.
                    if (!airlockPrefabInstalled && (Math.abs(pos.getX() - worldPosition.getX()) > HabitatBlueprint.HALF_SIZE
                            || Math.abs(pos.getZ() - worldPosition.getZ()) > HabitatBlueprint.HALF_SIZE)) {
                        continue;
                    }
                    positions.add(pos.asLong());
                    // Door placements own their upper half too.
                    if (placement.doorPair()) positions.add(pos.above().asLong());
                }
            }
            for (Room room : rooms) {
                for (BlockPos pos : roomPositions(room)) positions.add(pos.asLong());
            }
            generated = positions;
        }
        return generated;
    }

    private static List<BlockPos> roomPositions(Room room) {
        List<BlockPos> positions = new ArrayList<>();
        BlockPos c = room.center;
        Direction f = room.front;
        // Each type lists its own blueprint placements. Any other type falls back to the plain
        // expansion module layout with its optional extras.
        switch (room.type) {
            case GREENHOUSE -> GreenhouseBlueprint.createPlacementsAt(c, f).forEach(p -> positions.add(p.pos()));
            case POWER -> PowerModuleBlueprint.createPlacementsAt(c, f).forEach(p -> positions.add(p.pos()));
            case WORKSHOP -> WorkshopBlueprint.createPlacementsAt(c, f).forEach(p -> positions.add(p.pos()));
            case LOGISTICS -> LogisticsBlueprint.createPlacementsAt(c, f).forEach(p -> positions.add(p.pos()));
            case AIRLOCK -> {
                for (HabitatBlueprint.Placement p : AirlockModuleBlueprint.createPlacementsAt(c, f)) {
                    positions.add(p.pos());
                    if (p.doorPair()) positions.add(p.pos().above());
                }
                // The connection wall with the inner door and the plate behind it.
                positions.add(AirlockModuleBlueprint.insidePlatePos(c, f));
                // The connection wall is three cells wide (lx -1..1) for the whole interior
                // height, at the room's BACK_Z.
                for (int y = 0; y < AirlockModuleBlueprint.INTERIOR_HEIGHT; y++) {
                    for (int lx = -1; lx <= 1; lx++) {
                        positions.add(HabitatBlueprint.localToWorld(c, f, lx, y, AirlockModuleBlueprint.BACK_Z));
                    }
                }
            }
            default -> HabitatExpansionBlueprint.createPlacementsAt(c, f, true).forEach(p -> positions.add(p.pos()));
        }
        return positions;
    }

    private void removeRoomBlocks(Level level, Room room) {
        int all = Integer.MAX_VALUE;
        // Every type is removed in full while passing releasedPositions, so cells the habitat gave
        // up stay in place.
        switch (room.type) {
            case GREENHOUSE -> GreenhouseBlueprint.removeGeneratedBlocksAt(level, room.center, room.front, all, releasedPositions);
            case WORKSHOP -> WorkshopBlueprint.removeGeneratedBlocksAt(level, room.center, room.front, all, releasedPositions);
            case LOGISTICS -> LogisticsBlueprint.removeGeneratedBlocksAt(level, room.center, room.front, all, releasedPositions);
            case AIRLOCK -> AirlockModuleBlueprint.removeGeneratedBlocksAt(level, room.center, room.front, all, releasedPositions);
            // Power intakes sit on foundation cells, so the expansion list clears them too.
            default -> HabitatExpansionBlueprint.removeGeneratedBlocksAt(level, room.center, room.front, all,
                    releasedPositions, true);
        }
    }

    // ---- Blast damage and repair ----

    /** 0..5 for the repairable shell materials, -1 for anything else. */
    public static int repairMaterialIndex(BlockState state) {
        // Materials are checked in index order, and the first block that matches decides.
        for (int i = 0; i < REPAIR_MATERIAL_COUNT; i++) {
            if (state.is(repairMaterial(i))) return i;
        }
        return -1;
    }

    private static Block repairMaterial(int index) {
        return switch (index) {
            case 0 -> PlanetaryTerraforming.HABITAT_PANEL.get();
            case 1 -> PlanetaryTerraforming.HABITAT_REINFORCED_PANEL.get();
            case 2 -> PlanetaryTerraforming.HABITAT_GLASS.get();
            case 3 -> PlanetaryTerraforming.HABITAT_FLOOR_PLATE.get();
            case 4 -> PlanetaryTerraforming.HABITAT_FRAME.get();
            // Index 5, and any index outside 0..4, maps to green glass.
            default -> PlanetaryTerraforming.HABITAT_GREEN_GLASS.get();
        };
    }

    public void recordBlastDamage(BlockPos pos, BlockState state) {
        // Blocks outside the six repairable materials are not recorded.
        int material = repairMaterialIndex(state);
        if (material < 0) return;
        // A second blast at the same cell replaces the recorded material, and the seal is marked
        // for a recheck.
        blastDamage.put(pos.asLong(), material);
        sealDirty = true;
        setChanged();
    }

    /**
     * A cell the player filled by hand no longer needs a patch.
     */
    public void forgetRepairForPlayerPlacement(BlockPos pos) { if (blastDamage.remove(pos.asLong()) != null) setChanged(); }

    /**
     * One Habitat Repair Patch per damaged cell, from the player's inventory first and then from
     * logistics storage. Occupied and unloaded cells are skipped and stay recorded.
     */
    public boolean repairBlastDamage(ServerPlayer player) {
        if (!(level instanceof ServerLevel server)) return false;
        // With no records the player gets a message and false, and no patch is consumed.
        if (blastDamage.isEmpty()) {
            player.displayClientMessage(Component.literal("No recorded habitat damage to repair."), true);
            return false;
        }
        int repaired = 0;
        boolean outOfPatches = false;
        // The damage map keeps insertion order, so the oldest damage is repaired first.
        Iterator<Map.Entry<Long, Integer>> iterator = blastDamage.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Integer> entry = iterator.next();
            BlockPos pos = BlockPos.of(entry.getKey());
            // Unloaded cells and cells holding a solid block are skipped and keep their record.
            if (!server.isLoaded(pos)) continue;
            BlockState current = server.getBlockState(pos);
            if (!current.isAir() && !current.canBeReplaced()) continue;
            // A patch is taken before the block is placed. The first missing patch stops the loop,
            // leaving the rest recorded.
            if (!takeRepairPatch(server, player)) {
                outOfPatches = true;
                break;
            }
            server.setBlock(pos, repairMaterial(entry.getValue()).defaultBlockState(), Block.UPDATE_ALL);
            // The restored cell is no longer released, so the habitat owns it again.
            releasedPositions.remove(entry.getKey());
            iterator.remove();
            repaired++;
        }
        // Repaired cells always win the message. Otherwise running out of patches is reported
        // ahead of blocked cells.
        String message = repaired > 0
                ? "Habitat repaired: " + repaired + " cell" + (repaired == 1 ? "" : "s") + " restored"
                : outOfPatches ? "No Habitat Repair Patch in your inventory or Logistics storage"
                : "Damaged cells are occupied or unloaded";
        if (repaired > 0 && !blastDamage.isEmpty()) message += ", " + blastDamage.size() + " remaining";
        player.displayClientMessage(Component.literal(message), true);
        // After any repair the custom structure is rescanned as well as the seal, and the menu is
        // refreshed at once.
        if (repaired > 0) {
            invalidateCustomHabitatStructure();
            setChanged();
            refreshMenuData(server);
        }
        return repaired > 0;
    }

    private boolean takeRepairPatch(ServerLevel server, ServerPlayer player) {
        // In creative mode every patch is free.
        if (player.getAbilities().instabuild) return true;
        // The first patch in inventory slot order is used, before logistics storage is asked.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(PlanetaryTerraforming.HABITAT_REPAIR_PATCH.get())) {
                stack.shrink(1);
                player.getInventory().setChanged();
                return true;
            }
        }
        // Storage is asked only when the habitat has logistics cores.
        return !corePositions.isEmpty() && !HabitatLogisticsNetwork.extractMatching(server, this,
                new ItemStack(PlanetaryTerraforming.HABITAT_REPAIR_PATCH.get()), 1, false).isEmpty();
    }

    // ---- Rooms ----

    public AttachmentTarget findAttachmentTarget(Level level, BlockPos deployerPos) {
        // The search stops at 24 rooms.
        if (rooms.size() >= MAX_ROOMS) return null;
        // Main ports are tried first, in Port order, and only on starter habitats. Branch ports of
        // rooms follow in list order, and the first free fit wins.
        if (starterPrefabInstalled) {
            Direction front = front();
            for (HabitatExpansionBlueprint.Port port : HabitatExpansionBlueprint.Port.values()) {
                Direction outward = port.outward(front);
                // A port is skipped if a room already uses it, the deployer is not beside its
                // opening, or the opening holds foreign blocks.
                if (hasExpansion(port)
                        || !besidePort(worldPosition.relative(outward, HabitatBlueprint.HALF_SIZE), outward, deployerPos)
                        || !portClear(level, HabitatExpansionBlueprint.getMainWallOpeningPositions(worldPosition, front, port))) {
                    continue;
                }
                BlockPos center = HabitatExpansionBlueprint.getModuleCenter(worldPosition, front, port);
                // The new room faces outward from the port, so its front points away from the
                // starter.
                if (footprintFree(center)) return new AttachmentTarget(MAIN_PORT, 0, port.ordinal(), center, outward);
            }
        }
        for (Room room : rooms) {
            // An airlock ends its branch.
            if (room.type == HabitatRoomType.AIRLOCK) continue;
            // Each non-airlock room offers its branch ports in BranchPort order.
            for (HabitatExpansionBlueprint.BranchPort port : HabitatExpansionBlueprint.BranchPort.values()) {
                Direction outward = port.outward(room.front);
                // For a branch port, occupancy means a child room already registered on it.
                if (childAt(room, port) != null
                        || !besidePort(room.center.relative(outward, HabitatExpansionBlueprint.MODULE_HALF_SIZE), outward, deployerPos)
                        || !portClear(level, HabitatExpansionBlueprint.getBranchPortPositions(room.center, room.front, port))) {
                    continue;
                }
                BlockPos center = HabitatExpansionBlueprint.getChildModuleCenter(room.center, room.front, port);
                // The child is recorded with its parent's room id, so installRoom can check the
                // same port again.
                if (footprintFree(center)) return new AttachmentTarget(BRANCH_PORT, room.id, port.ordinal(), center, outward);
            }
        }
        // null means no free port next to this deployer.
        return null;
    }

    /** A deployer stands on either face of a 3x3 port, on one of its three rows. */
    private static boolean besidePort(BlockPos opening, Direction outward, BlockPos deployer) {
        // Distances are taken along the port's outward axis and along its clockwise tangent.
        Direction tangent = outward.getClockWise();
        int dx = deployer.getX() - opening.getX();
        int dz = deployer.getZ() - opening.getZ();
        int dy = deployer.getY() - opening.getY();
        // Example: outward EAST, so the tangent is SOUTH. With the opening at (10, 64, 0) and the
        // deployer at (11, 65, -1), along = 1, lateral = -1 and dy = 1, which is accepted. A
        // deployer inside the opening has along = 0 and is refused.
        int along = dx * outward.getStepX() + dz * outward.getStepZ();
        int lateral = dx * tangent.getStepX() + dz * tangent.getStepZ();
        // The deployer must sit one cell off the wall, within the 3-wide opening, and 0..2 above
        // its bottom.
        return Math.abs(along) == 1 && Math.abs(lateral) <= 1 && dy >= 0 && dy <= 2;
    }

    /** A modified port (anything but air or the habitat's own shell) cannot take a room. */
    private boolean portClear(Level level, List<BlockPos> opening) {
        for (BlockPos pos : opening) {
            // Air or the habitat's own generated cells pass. Any other block refuses the port.
            if (!level.getBlockState(pos).isAir() && !ownsGeneratedBlock(pos)) return false;
        }
        return true;
    }

    private boolean footprintFree(BlockPos center) {
        // The candidate center is converted to the controller's local frame, so the overlap rules
        // work in habitat axes.
        int lx = localX(worldPosition, front(), center);
        int lz = localZ(worldPosition, front(), center);
        int half = HabitatExpansionBlueprint.MODULE_HALF_SIZE;
        // On starter habitats the room square must also stay clear of the main room and the
        // starter airlock.
        if (starterPrefabInstalled && HabitatFootprintRules.moduleOverlapsStarter(lx, lz, half, HabitatBlueprint.HALF_SIZE,
                HabitatBlueprint.AIRLOCK_HALF_WIDTH, HabitatBlueprint.AIRLOCK_INNER_Z, HabitatBlueprint.AIRLOCK_OUTER_Z)) {
            return false;
        }
        // Each existing room is compared in the same local frame with the same half size.
        for (Room room : rooms) {
            if (HabitatFootprintRules.moduleSquaresOverlap(lx, lz, localX(worldPosition, front(), room.center),
                    localZ(worldPosition, front(), room.center), half)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds a saved target without validating it. installRoom does the checks.
     */
    public AttachmentTarget restoreAttachmentTarget(int attachmentKind, int parentRoomId, int portOrdinal,
            BlockPos childCenter, Direction childFront) {
        return new AttachmentTarget(attachmentKind, parentRoomId, portOrdinal, childCenter, childFront);
    }

    /** Registers a finished room and opens the wall between it and its parent. */
    public boolean installRoom(Level level, AttachmentTarget target, HabitatRoomType type, Set<Long> released) {
        // A null target, a full list or a negative port ordinal is refused before any change.
        if (target == null || rooms.size() >= MAX_ROOMS || target.portOrdinal() < 0) return false;
        Room parent = null;
        // Main ports require a starter, a valid Port ordinal and a free port.
        if (target.attachmentKind() == MAIN_PORT) {
            if (!starterPrefabInstalled || target.portOrdinal() >= HabitatExpansionBlueprint.Port.values().length
                    || hasExpansion(HabitatExpansionBlueprint.Port.values()[target.portOrdinal()])) {
                return false;
            }
        } else {
            parent = room(target.parentRoomId());
            // Branch ports require an existing, non-airlock parent, a valid BranchPort ordinal and
            // no child already on that port.
            if (target.attachmentKind() != BRANCH_PORT || parent == null || parent.type == HabitatRoomType.AIRLOCK
                    || target.portOrdinal() >= HabitatExpansionBlueprint.BranchPort.values().length
                    || childAt(parent, HabitatExpansionBlueprint.BranchPort.values()[target.portOrdinal()]) != null) {
                return false;
            }
        }
        // The id comes from the counter, and depth is 1 on the main room or one more than the
        // parent's.
        rooms.add(new Room(nextRoomId++, type, target.attachmentKind(), target.parentRoomId(), target.portOrdinal(),
                target.childCenter(), target.childFront(), parent == null ? 1 : parent.depth + 1));
        // Cells the deployer released stay unowned by this controller.
        releasedPositions.addAll(released);
        // The generated set is dropped before the wall is opened, so ownership lookups made during
        // the opening already include the new room.
        generated = null;
        if (parent == null) {
            HabitatExpansionBlueprint.openConnection(level, worldPosition, front(),
                    HabitatExpansionBlueprint.Port.values()[target.portOrdinal()], this);
        } else {
            HabitatExpansionBlueprint.openBranchConnection(level, parent.center, parent.front,
                    HabitatExpansionBlueprint.BranchPort.values()[target.portOrdinal()], this);
        }
        // The topology refresh marks the seal and footprint stale, so the new room is sealed and
        // protected from the next tick.
        topologyChanged();
        return true;
    }

    /**
     * The first click on a room's REMOVE asks for confirmation, the second dismantles it. Rooms
     * with children stay; a logistics room first moves its racks' contents into the others.
     */
    public boolean handleRoomRemovalButton(int roomIndex, ServerPlayer player) {
        // Off the server, or with an index outside the list, nothing happens.
        if (!(level instanceof ServerLevel server) || roomIndex < 0 || roomIndex >= rooms.size()) return false;
        Room room = rooms.get(roomIndex);
        String name = room.type.displayName();
        // A room with branch children cannot go. The confirmation state is left untouched.
        if (hasChildren(room)) {
            player.displayClientMessage(Component.literal("Remove the rooms attached to this " + name + " first."), true);
            return false;
        }
        // A click on a different room moves the pending confirmation to that room.
        if (pendingRemoval != roomIndex) {
            pendingRemoval = roomIndex;
            player.displayClientMessage(Component.literal("Click REMOVE again to dismantle the " + name + "."), true);
            refreshMenuData(server);
            return true;
        }
        // The confirmation is consumed even if evacuation fails below, so a retry needs two clicks
        // again.
        pendingRemoval = -1;
        if (room.type == HabitatRoomType.LOGISTICS) {
            List<BlockPos> cores = LogisticsBlueprint.getStorageCorePositions(room.center, room.front);
            // Logistics rooms must empty their racks into the remaining storage first. If that is
            // not possible, nothing is removed.
            if (!HabitatLogisticsNetwork.evacuateRoom(server, this, cores, false)) {
                player.displayClientMessage(Component.literal(
                        "The cargo racks cannot be emptied into the remaining Logistics storage."), true);
                refreshMenuData(server);
                return false;
            }
            // Rack upgrades go to the player, or drop at their feet.
            for (ItemStack upgrade : HabitatLogisticsNetwork.getInstalledStorageUpgrades(server, cores)) giveOrDrop(player, upgrade);
        }
        // Blocks are removed while the room is still listed, then the list entry goes and the
        // cache is dropped.
        removeRoomBlocks(server, room);
        rooms.remove(room);
        generated = null;
        // The parent's wall is closed again: the main wall for a main-port room, or the parent
        // room's branch wall.
        if (room.kind == MAIN_PORT) {
            HabitatExpansionBlueprint.resealMainConnection(server, worldPosition, front(),
                    HabitatExpansionBlueprint.Port.values()[room.port], this);
        } else {
            // If the parent id no longer matches a room, no wall is resealed.
            Room parent = room(room.parentId);
            if (parent != null) {
                HabitatExpansionBlueprint.resealBranchConnection(server, parent.center, parent.front,
                        HabitatExpansionBlueprint.BranchPort.values()[room.port], this);
            }
        }
        // A later room on the same site owns its cells again.
        for (BlockPos pos : roomPositions(room)) {
            // Every per-cell record inside the removed room is cleared: release, reclaim,
            // connector and blast damage.
            long key = pos.asLong();
            releasedPositions.remove(key);
            reclaimedPositions.remove(key);
            playerConnectors.remove(key);
            blastDamage.remove(key);
        }
        // The topology refresh also clears pendingRemoval for every room.
        topologyChanged();
        player.displayClientMessage(Component.literal(name + " dismantled."), true);
        refreshMenuData(server);
        return true;
    }

    /** Rebuilds what depends on the room set and tells the lookups that cached it. */
    private void topologyChanged() {
        // Everything that depends on the room set is rebuilt or marked stale in one place, and
        // other caches are told.
        generated = null;
        // A new list each time, so users comparing the core list by reference notice the change.
        corePositions = computeCorePositions();
        sealDirty = true;
        footprintDirty = true;
        pendingRemoval = -1;
        // Before the entity has a level, only the local state is reset.
        if (level != null) {
            HabitatLifeSupportRuntime.invalidateControllerOwnership(level);
            HabitatFluidTankBlockEntity.invalidateConnectedTankCache(level);
        }
        setChanged();
    }

    private List<BlockPos> computeCorePositions() {
        List<BlockPos> positions = new ArrayList<>();
        for (Room room : rooms) {
            if (room.type == HabitatRoomType.LOGISTICS) positions.addAll(LogisticsBlueprint.getStorageCorePositions(room.center, room.front));
        }
        // An immutable copy, in room order.
        return List.copyOf(positions);
    }

    /**
     * Only main-port rooms count, matched by ordinal.
     */
    public boolean hasExpansion(HabitatExpansionBlueprint.Port port) {
        for (Room room : rooms) {
            if (room.kind == MAIN_PORT && room.port == port.ordinal()) return true;
        }
        return false;
    }

    public int getInstalledRoomCount(HabitatRoomType type) {
        int count = 0;
        for (Room room : rooms) {
            if (room.type == type) count++;
        }
        return count;
    }

    public boolean hasDeployedAirlockModuleNear(BlockPos origin, int radius) {
        for (Room room : rooms) {
            if (room.type != HabitatRoomType.AIRLOCK) continue;
            // Longs keep the squared distance from overflowing for far-apart positions.
            long dx = room.center.getX() - origin.getX();
            long dy = room.center.getY() - origin.getY();
            long dz = room.center.getZ() - origin.getZ();
            if (dx * dx + dy * dy + dz * dz <= (long) radius * radius) return true;
        }
        return false;
    }

    public int getInstalledGreenhouseCount() { return getInstalledRoomCount(HabitatRoomType.GREENHOUSE); }

    /** The 30 farmland plots of every greenhouse, in the greenhouse blueprint's layout. */
    public List<BlockPos> getGreenhouseFarmlandPositions() {
        List<BlockPos> soil = new ArrayList<>();
        for (Room room : rooms) {
            if (room.type != HabitatRoomType.GREENHOUSE) continue;
            // Six columns skipping lx 0, times five rows, gives the 30 plots.
            for (int lx : new int[]{-3, -2, -1, 1, 2, 3}) {
                for (int lz = -2; lz <= 2; lz++) soil.add(HabitatBlueprint.localToWorld(room.center, room.front, lx, 0, lz));
            }
        }
        return soil;
    }

    public boolean containsGreenhousePosition(BlockPos pos) {
        for (Room room : rooms) {
            if (room.type == HabitatRoomType.GREENHOUSE && GreenhouseBlueprint.containsBlockPositionAt(room.center, room.front, pos)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsWorkshopPosition(BlockPos pos) {
        int half = HabitatExpansionBlueprint.MODULE_HALF_SIZE;
        for (Room room : rooms) {
            // Workshop rooms use the interior box: the full module square, from the floor up to
            // one below the interior height.
            if (room.type == HabitatRoomType.WORKSHOP
                    && inBox(room.center, room.front, pos, half, -half, half, 0, HabitatExpansionBlueprint.MODULE_INTERIOR_HEIGHT - 1)) {
                return true;
            }
        }
        return false;
    }

    /** Any cell of the habitat's shells and interiors: the starter, its airlock and every room. */
    public boolean containsNetworkBlockPosition(BlockPos pos) {
        // The controller block always counts.
        if (pos.equals(worldPosition)) return true;
        // A custom habitat counts interior cells touched by its last sealed scan plus that scan's
        // boundary cells.
        if (!starterPrefabInstalled) {
            return customNetwork != null
                    && (customNetwork.touchesInterior(pos) || customNetwork.boundary().contains(pos.asLong()));
        }
        Direction front = front();
        // The main box spans foundation to roof.
        if (inBox(worldPosition, front, pos, HabitatBlueprint.HALF_SIZE, -HabitatBlueprint.HALF_SIZE,
                HabitatBlueprint.HALF_SIZE, HabitatBlueprint.FOUNDATION_BOTTOM_Y, HabitatBlueprint.ROOF_Y)) {
            return true;
        }
        // The starter airlock's box runs from its interior start out to the habitat's maximum
        // horizontal extent.
        if (airlockPrefabInstalled && inBox(worldPosition, front, pos, HabitatBlueprint.AIRLOCK_HALF_WIDTH,
                HabitatBlueprint.AIRLOCK_INTERIOR_MIN_Z, HabitatBlueprint.MAX_HORIZONTAL_EXTENT,
                HabitatBlueprint.FOUNDATION_BOTTOM_Y, HabitatBlueprint.AIRLOCK_ROOF_Y)) {
            return true;
        }
        int half = HabitatExpansionBlueprint.MODULE_HALF_SIZE;
        // Airlock rooms use their narrower box from BACK_Z to 0. Other rooms use the full module
        // square from foundation to roof.
        for (Room room : rooms) {
            boolean found = room.type == HabitatRoomType.AIRLOCK
                    ? inBox(room.center, room.front, pos, AirlockModuleBlueprint.HALF_WIDTH, AirlockModuleBlueprint.BACK_Z, 0,
                    AirlockModuleBlueprint.FOUNDATION_BOTTOM_Y, AirlockModuleBlueprint.ROOF_Y)
                    : inBox(room.center, room.front, pos, half, -half, half,
                    HabitatExpansionBlueprint.MODULE_FOUNDATION_BOTTOM_Y, HabitatExpansionBlueprint.MODULE_ROOF_Y);
            if (found) return true;
        }
        return false;
    }

    private static boolean inBox(BlockPos center, Direction front, BlockPos pos, int halfX, int minZ, int maxZ, int minY,
            int maxY) {
        int lx = localX(center, front, pos);
        int lz = localZ(center, front, pos);
        int dy = pos.getY() - center.getY();
        // Height is compared as a plain offset from the center.
        return Math.abs(lx) <= halfX && lz >= minZ && lz <= maxZ && dy >= minY && dy <= maxY;
    }

    private static int localX(BlockPos center, Direction front, BlockPos pos) {
        // lx projects onto the front's clockwise direction and lz onto the front. Example: front
        // NORTH, and a cell 3 east and 2 north of the center gives lx = 3, lz = 2.
        Direction right = front.getClockWise();
        return (pos.getX() - center.getX()) * right.getStepX() + (pos.getZ() - center.getZ()) * right.getStepZ();
    }

    private static int localZ(BlockPos center, Direction front, BlockPos pos) {
        return (pos.getX() - center.getX()) * front.getStepX() + (pos.getZ() - center.getZ()) * front.getStepZ();
    }

    /**
     * Linear search. null means no room has that id.
     */
    private Room room(int id) {
        for (Room room : rooms) {
            if (room.id == id) return room;
        }
        return null;
    }

    /**
     * A branch child is matched by both its parent id and port ordinal.
     */
    private Room childAt(Room parent, HabitatExpansionBlueprint.BranchPort port) {
        for (Room room : rooms) {
            if (room.kind == BRANCH_PORT && room.parentId == parent.id && room.port == port.ordinal()) return room;
        }
        return null;
    }

    private boolean hasChildren(Room parent) {
        for (Room room : rooms) {
            if (room.kind == BRANCH_PORT && room.parentId == parent.id) return true;
        }
        return false;
    }

    /**
     * The ports that already carry children. The module seal check allows openings there.
     */
    private Set<HabitatExpansionBlueprint.BranchPort> openBranches(Room room) {
        Set<HabitatExpansionBlueprint.BranchPort> open = EnumSet.noneOf(HabitatExpansionBlueprint.BranchPort.class);
        for (HabitatExpansionBlueprint.BranchPort port : HabitatExpansionBlueprint.BranchPort.values()) {
            if (childAt(room, port) != null) open.add(port);
        }
        return open;
    }

    // ---- Upgrades ----

    public boolean installChunkloadingUpgrade() {
        // Installing twice returns false. The chunks are forced by the next footprint refresh.
        if (chunkloadingUpgrade) return false;
        chunkloadingUpgrade = true;
        footprintDirty = true;
        setChanged();
        return true;
    }

    public boolean removeChunkloadingUpgrade(Player player) {
        if (!chunkloadingUpgrade) return false;
        chunkloadingUpgrade = false;
        // Chunks are released at once, and the upgrade item is returned or dropped.
        if (level instanceof ServerLevel server) releaseChunks(server);
        giveOrDrop(player, new ItemStack(PlanetaryTerraforming.CHUNKLOADING_UPGRADE.get()));
        setChanged();
        return true;
    }

    public boolean hasChunkloadingUpgrade() { return chunkloadingUpgrade; }

    /** Needs a greenhouse to harvest and a logistics module to store into. */
    public boolean installGreenhouseAutoHarvester() {
        // Refused when already installed, or when there is no greenhouse or no logistics room.
        if (greenhouseHarvester || getInstalledGreenhouseCount() == 0 || getInstalledLogisticsModuleCount() == 0) return false;
        greenhouseHarvester = true;
        setChanged();
        return true;
    }

    public boolean hasGreenhouseAutoHarvester() { return greenhouseHarvester; }

    // ---- Logistics ----

    public int getInstalledLogisticsModuleCount() { return getInstalledRoomCount(HabitatRoomType.LOGISTICS); }
    public List<BlockPos> getLogisticsCorePositions() { return corePositions; }

    /** Server only: at least one loaded rack with storage slots. */
    public boolean hasActiveHabitatStorage() {
        // An empty core list short-circuits before the network is asked for slots.
        return level instanceof ServerLevel server && !corePositions.isEmpty()
                && HabitatLogisticsNetwork.getTotalSlots(server, this) > 0;
    }

    public String remoteLogisticsNetworkKey() { return networkKey; }
    public ItemStackHandler getUniversalNetworkCardSlot() { return universalCardSlot; }

    /**
     * True only on the server, with a card bound to this controller.
     */
    public boolean hasUniversalNetworkCard() {
        return level instanceof ServerLevel server
                && UniversalNetworkCard.matchesController(universalCardSlot.getStackInSlot(0), server, this);
    }

    public boolean isLogisticsReserveEnabled() { return logisticsReserveEnabled; }

    /**
     * Only the flag flips. The reserve counts are kept.
     */
    public void toggleLogisticsReserve() {
        logisticsReserveEnabled = !logisticsReserveEnabled;
        setChanged();
    }

    public int getLogisticsReserveCount() { return logisticsReserves.size(); }

    /** Reserves count per item, whatever the components. */
    public int getLogisticsReserveForItem(ItemStack stack) {
        // The key is the registry id, so stacks differing only in components share one reserve.
        return stack.isEmpty() ? 0 : logisticsReserves.getOrDefault(BuiltInRegistries.ITEM.getKey(stack.getItem()), 0);
    }

    public void changeLogisticsReserveForItem(ItemStack stack, int delta) {
        if (stack.isEmpty()) return;
        // Reserves never go below zero, and reaching zero removes the entry.
        int count = Math.max(0, getLogisticsReserveForItem(stack) + delta);
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (count == 0) logisticsReserves.remove(id);
        else logisticsReserves.put(id, count);
        setChanged();
    }

    public void resetLogisticsReserveForItem(ItemStack stack) {
        if (!stack.isEmpty() && logisticsReserves.remove(BuiltInRegistries.ITEM.getKey(stack.getItem())) != null) setChanged();
    }

    /**
     * While oxygen auto-input is on, storage keeps enough of the selected carbon fuel and of
     * water containers to refill the life-support buffers once; only life support may take it.
     */
    public int getLifeSupportPriorityHold(ItemStack stack) {
        // Nothing is held while auto input is off.
        if (!oxygenAutoInput || stack.isEmpty()) return 0;
        HabitatLifeSupportStats stats = stats();
        // Only fuels in the current filter are held.
        for (Item item : fuelCandidates()) {
            if (stack.is(item)) {
                int units = CarbonFuel.mediaUnits(stack);
                // Rounded up to whole items: a capacity of 100 at 8 units an item holds 13.
                return (stats.carbonCapacity() + units - 1) / units;
            }
        }
        // Water containers hold the number needed to refill the whole buffer once, e.g. 8,000 /
        // 1,000 = 8.
        return WaterCanisterHelper.isWaterInputContainer(stack) ? stats.waterCapacity() / WaterCanisterHelper.WATER_AMOUNT : 0;
    }

    // ---- Menu ----

    public ContainerData getMenuData() {
        // Values are refreshed when a menu opens, so it does not wait up to 10 ticks for the next
        // refresh.
        if (level instanceof ServerLevel server) refreshMenuData(server);
        return menuData;
    }

    /** Fills the 155 values that HabitatControllerMenu and the service panel menus read. */
    private void refreshMenuData(ServerLevel server) {
        // Every slot is rewritten on each call, so stale values never stay.
        int[] v = menuValues;
        HabitatLifeSupportStats stats = stats();
        v[0] = energy;
        v[1] = getEnergyCapacity();
        v[2] = oxygen;
        v[3] = stats.oxygenCapacity();
        // Pressure and climate are sent as whole percents.
        v[4] = getPressurePercent();
        v[5] = sealed ? 1 : 0;
        v[6] = getAirlockPressurePercent();
        v[7] = starterAirlock.state;
        v[8] = starterAirlock.shellIntact ? 1 : 0;
        v[9] = rooms.size();
        v[10] = volume;
        v[11] = getInstalledRoomCount(HabitatRoomType.POWER);
        v[12] = gridInPerSecond;
        v[13] = gridOutPerSecond;
        // Capped at the menu's 24 room rows.
        v[14] = Math.min(MAX_ROOMS, rooms.size());
        v[15] = pendingRemoval + 1;
        v[16] = getInstalledLogisticsModuleCount();
        boolean storage = !corePositions.isEmpty();
        // Slot counts are asked for only when cores exist.
        v[17] = storage ? HabitatLogisticsNetwork.getUsedSlots(server, this) : 0;
        v[18] = storage ? HabitatLogisticsNetwork.getTotalSlots(server, this) : 0;
        for (int i = 0; i < MAX_ROOMS; i++) {
            // Each room row takes four values from 19 + 4 × index: type ordinal, depth, port code
            // and a has-children flag. Empty rows are zeros.
            int base = 19 + i * 4;
            Room room = i < rooms.size() ? rooms.get(i) : null;
            v[base] = room == null ? 0 : room.type.ordinal();
            v[base + 1] = room == null ? 0 : room.depth;
            // Main ports LEFT/RIGHT/BACK are 0/1/2, branch ports LEFT/RIGHT/FORWARD are 0/1/3.
            v[base + 2] = room == null ? 0 : room.kind == BRANCH_PORT && room.port == 2 ? 3 : room.port;
            // The menu uses this to refuse removal of parent rooms.
            v[base + 3] = room != null && hasChildren(room) ? 1 : 0;
        }
        v[115] = water;
        v[116] = stats.waterCapacity();
        v[117] = carbon;
        v[118] = lifeSupportTier();
        v[119] = environmentTier();
        v[120] = climate / 10;
        v[121] = stats.carbonCapacity();
        v[122] = filter;
        v[123] = stats.oxygenPerCarbon();
        v[124] = production;
        v[125] = stats.oxygenPerSecond();
        // 126-129 and 131 are the environmental controller's readouts.
        v[126] = stats.pressureGain();
        v[127] = stats.environmentEnergyPercent();
        v[128] = stats.climateRecovery();
        v[129] = stats.climateDecay();
        v[130] = service.getStackInSlot(SLOT_OUTPUT).getCount();
        // The current environment tier's reclaim share.
        v[131] = WATER_RECLAIM_PERCENT[environmentTier() - 1];
        v[132] = oxygenAutoInput ? 1 : 0;
        v[133] = oxygenAutoOutput ? 1 : 0;
        v[134] = oxygenFuelFilter;
        v[135] = blastDamage.size();
        // Per-material damage counters are cleared, then tallied from the map.
        for (int i = 0; i < REPAIR_MATERIAL_COUNT; i++) v[136 + i] = 0;
        for (int material : blastDamage.values()) v[136 + material]++;
        // Cores are fetched only when positions exist.
        List<HabitatLogisticsCoreBlockEntity> cores = storage ? HabitatLogisticsNetwork.getCores(server, this) : List.of();
        v[142] = cores.size();
        v[143] = corePositions.size();
        // Machine and interface summaries come from the block entity classes' own scans of this
        // habitat.
        WorkshopMachineBlockEntity.DashboardSummary machines = WorkshopMachineBlockEntity.dashboardSummary(server, this);
        v[144] = machines.total();
        v[145] = machines.active();
        v[146] = machines.flags();
        WorkshopMachineInterfaceBlockEntity.DashboardSummary interfaces =
                WorkshopMachineInterfaceBlockEntity.dashboardSummary(server, this);
        v[147] = interfaces.total();
        v[148] = interfaces.active();
        v[149] = interfaces.flags();
        // Active jobs are counted, and jobs with a diagnostic above 1 count as blocked.
        int active = 0;
        int blocked = 0;
        int diagnostic = 0;
        for (HabitatLogisticsCoreBlockEntity core : cores) {
            if (!core.hasActiveAutoCraftJob()) continue;
            active++;
            // Codes above 1 name what a job is waiting for.
            if (core.autoDiagnostic() > 1) {
                // The diagnostic shown is the first blocked core's code, in core order.
                if (blocked++ == 0) diagnostic = core.autoDiagnostic();
            }
        }
        v[150] = active;
        v[151] = blocked;
        v[152] = diagnostic;
        v[153] = chunkloadingUpgrade ? 1 : 0;
        // The number of chunks actually forced, which is 0 without the upgrade.
        v[154] = forcedChunks.size();
    }

    // ---- Helpers ----

    private Direction front() { return getBlockState().getValue(HabitatControllerBlock.FACING); }

    /**
     * Leftovers the inventory cannot take drop at the player.
     */
    private static void giveOrDrop(Player player, ItemStack stack) {
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    // ---- Saving ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Runtime caches, the dirty flags and the custom scans are not saved. Loading and the
        // first tick rebuild them.
        tag.putBoolean("StarterPrefab", starterPrefabInstalled);
        tag.putBoolean("AirlockPrefab", airlockPrefabInstalled);
        tag.putBoolean("ServicePanelKitClaimed", servicePanelKitClaimed);
        tag.putBoolean("ChunkloadingUpgrade", chunkloadingUpgrade);
        tag.putBoolean("GreenhouseHarvester", greenhouseHarvester);
        tag.putBoolean("LogisticsReserveEnabled", logisticsReserveEnabled);
        tag.putBoolean("OxygenAutoInput", oxygenAutoInput);
        tag.putBoolean("OxygenAutoOutput", oxygenAutoOutput);
        tag.putInt("OxygenFuelFilter", oxygenFuelFilter);
        tag.putInt("Energy", energy);
        tag.putInt("Oxygen", oxygen);
        tag.putInt("Water", water);
        tag.putInt("Carbon", carbon);
        tag.putInt("Filter", filter);
        tag.putInt("Pressure", pressure);
        tag.putInt("Climate", climate);
        tag.putInt("WaterReserve", waterReserve);
        tag.putInt("LavaReserve", lavaReserve);
        tag.putString("NetworkKey", networkKey);
        tag.putInt("NextRoomId", nextRoomId);
        // Only state and pressure are saved. The timer, requests and plate edges start fresh after
        // a load.
        tag.putIntArray("StarterAirlock", new int[]{starterAirlock.state, starterAirlock.pressure});
        tag.put("Service", service.serializeNBT(registries));
        tag.put("UniversalCard", universalCardSlot.serializeNBT(registries));
        // Position sets are stored as packed long arrays.
        tag.putLongArray("ReleasedPrefabPositions", toArray(releasedPositions));
        tag.putLongArray("ReclaimedPositions", toArray(reclaimedPositions));
        tag.putLongArray("PlayerConnectors", toArray(playerConnectors));
        tag.putLongArray("ForcedChunks", toArray(forcedChunks));
        // Damage positions and materials are parallel arrays in the map's iteration order, and
        // loading pairs them by index.
        tag.putLongArray("DamagePositions", toArray(blastDamage.keySet()));
        tag.putIntArray("DamageMaterials", blastDamage.values().stream().mapToInt(Integer::intValue).toArray());
        ListTag roomList = new ListTag();
        for (Room room : rooms) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("Id", room.id);
            entry.putInt("Type", room.type.ordinal());
            entry.putInt("Kind", room.kind);
            entry.putInt("Parent", room.parentId);
            entry.putInt("Port", room.port);
            entry.putLong("Center", room.center.asLong());
            // The horizontal 2D data value, which from2DDataValue reverses on load.
            entry.putInt("Front", room.front.get2DDataValue());
            entry.putInt("Depth", room.depth);
            // Each room airlock keeps the same two values as the starter's.
            entry.putIntArray("Airlock", new int[]{room.airlock.state, room.airlock.pressure});
            roomList.add(entry);
        }
        tag.put("Rooms", roomList);
        // Reserves are written in map order.
        ListTag reserves = new ListTag();
        for (Map.Entry<ResourceLocation, Integer> reserve : logisticsReserves.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Item", reserve.getKey().toString());
            entry.putInt("Count", reserve.getValue());
            reserves.add(entry);
        }
        tag.put("LogisticsReserves", reserves);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        starterPrefabInstalled = tag.getBoolean("StarterPrefab");
        airlockPrefabInstalled = tag.getBoolean("AirlockPrefab");
        servicePanelKitClaimed = tag.getBoolean("ServicePanelKitClaimed");
        chunkloadingUpgrade = tag.getBoolean("ChunkloadingUpgrade");
        greenhouseHarvester = tag.getBoolean("GreenhouseHarvester");
        logisticsReserveEnabled = tag.getBoolean("LogisticsReserveEnabled");
        oxygenAutoInput = tag.getBoolean("OxygenAutoInput");
        oxygenAutoOutput = tag.getBoolean("OxygenAutoOutput");
        // floorMod keeps the filter in 0..2, even for a negative stored value.
        oxygenFuelFilter = Math.floorMod(tag.getInt("OxygenFuelFilter"), 3);
        // Buffers are floored at zero. Upper limits are applied by tickLifeSupport against the
        // current capacities.
        energy = Math.max(0, tag.getInt("Energy"));
        oxygen = Math.max(0, tag.getInt("Oxygen"));
        water = Math.max(0, tag.getInt("Water"));
        carbon = Math.max(0, tag.getInt("Carbon"));
        filter = Math.max(0, tag.getInt("Filter"));
        // Pressure and climate are clamped to 0..1000 tenths right away.
        pressure = Math.max(0, Math.min(FULL_TENTHS, tag.getInt("Pressure")));
        climate = Math.max(0, Math.min(FULL_TENTHS, tag.getInt("Climate")));
        waterReserve = Math.max(0, tag.getInt("WaterReserve"));
        lavaReserve = Math.max(0, tag.getInt("LavaReserve"));
        // Without a saved key, the random one from construction stays.
        if (tag.contains("NetworkKey")) networkKey = tag.getString("NetworkKey");
        // Raised again below past every loaded room id.
        nextRoomId = Math.max(1, tag.getInt("NextRoomId"));
        int[] starter = tag.getIntArray("StarterAirlock");
        // Arrays of any other length leave the constructed airlock state.
        if (starter.length == 2) {
            starterAirlock.state = starter[0];
            starterAirlock.pressure = starter[1];
        }
        // Item handlers replace their own contents.
        service.deserializeNBT(registries, tag.getCompound("Service"));
        universalCardSlot.deserializeNBT(registries, tag.getCompound("UniversalCard"));
        // readLongs clears each set first, so loading replaces instead of merging.
        readLongs(tag, "ReleasedPrefabPositions", releasedPositions);
        readLongs(tag, "ReclaimedPositions", reclaimedPositions);
        readLongs(tag, "PlayerConnectors", playerConnectors);
        readLongs(tag, "ForcedChunks", forcedChunks);
        blastDamage.clear();
        long[] damaged = tag.getLongArray("DamagePositions");
        int[] materials = tag.getIntArray("DamageMaterials");
        // Arrays of different length are paired up to the shorter one, and unknown material
        // indices are dropped.
        for (int i = 0; i < Math.min(damaged.length, materials.length); i++) {
            if (materials[i] >= 0 && materials[i] < REPAIR_MATERIAL_COUNT) blastDamage.put(damaged[i], materials[i]);
        }
        rooms.clear();
        ListTag roomList = tag.getList("Rooms", Tag.TAG_COMPOUND);
        HabitatRoomType[] types = HabitatRoomType.values();
        for (int i = 0; i < roomList.size(); i++) {
            CompoundTag entry = roomList.getCompound(i);
            // The type ordinal is wrapped into range with floorMod, and depth is at least 1.
            Room room = new Room(entry.getInt("Id"), types[Math.floorMod(entry.getInt("Type"), types.length)],
                    entry.getInt("Kind"), entry.getInt("Parent"), entry.getInt("Port"), BlockPos.of(entry.getLong("Center")),
                    Direction.from2DDataValue(entry.getInt("Front")), Math.max(1, entry.getInt("Depth")));
            int[] airlock = entry.getIntArray("Airlock");
            if (airlock.length == 2) {
                room.airlock.state = airlock[0];
                room.airlock.pressure = airlock[1];
            }
            rooms.add(room);
            // Keeps new ids above every loaded one.
            nextRoomId = Math.max(nextRoomId, room.id + 1);
        }
        logisticsReserves.clear();
        ListTag reserves = tag.getList("LogisticsReserves", Tag.TAG_COMPOUND);
        for (int i = 0; i < reserves.size(); i++) {
            CompoundTag entry = reserves.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("Item"));
            // Unparseable item ids and non-positive counts are skipped.
            if (id != null && entry.getInt("Count") > 0) logisticsReserves.put(id, entry.getInt("Count"));
        }
        // The generated cache is rebuilt lazily, core positions are recomputed at once, and every
        // dirty flag is set so the next tick redoes the seal, the scan and the footprint.
        generated = null;
        corePositions = computeCorePositions();
        sealDirty = true;
        customDirty = true;
        footprintDirty = true;
    }

    private static long[] toArray(Set<Long> values) { return values.stream().mapToLong(Long::longValue).toArray(); }

    private static void readLongs(CompoundTag tag, String key, Set<Long> target) {
        // The target set is emptied before the stored longs are added.
        target.clear();
        for (long value : tag.getLongArray(key)) target.add(value);
    }
}
