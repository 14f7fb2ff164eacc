package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.TerraformerBlock;
import com.solnonex.planetaryterraforming.chunk.ChunkloadingManager;
import com.solnonex.planetaryterraforming.lifesupport.TerraformerLifeSupportRuntime;
import com.solnonex.planetaryterraforming.machine.CarbonFuel;
import com.solnonex.planetaryterraforming.machine.WaterCanisterHelper;
import com.solnonex.planetaryterraforming.restoration.HabitatRestorationProtection;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationData;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationData.RestorationAction;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationOreRuntime;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationPhysicalRules;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationWaveRuntime;
import com.solnonex.planetaryterraforming.restoration.TerraformerEpochMaterials;
import com.solnonex.planetaryterraforming.upgrade.TerraformerModuleType;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeItem;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeManager;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeStats;
import com.solnonex.planetaryterraforming.upgrade.TerraformerUpgradeType;
import com.solnonex.planetaryterraforming.worldgen.HealthyTargetBiome;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.jetbrains.annotations.Nullable;

/**
 * Burns carbon fuel (or takes FE) to run work attempts once a second. Each attempt restores the
 * surface in the machine's radius, ring by ring outward from the machine. With the hydration and
 * growth modules it also funds the planet's restoration waves, earns planetary points and
 * atmosphere, and delivers epoch materials and water. While it has power it lets players inside its
 * radius breathe (TerraformerLifeSupportRuntime).
 */
public class TerraformerBlockEntity extends BlockEntity {
    public static final int SLOT_FUEL = 0;
    public static final int SLOT_GROWTH_CATALYST = 1;
    public static final int SLOT_WATER_CONTAINER = 2;
    public static final int SLOT_OUTPUT = 3;
    public static final int SLOT_UPGRADE = 4;
    public static final int SLOT_FEEDSTOCK_START = 5;
    public static final int FEEDSTOCK_LANES = 4;
    public static final int SLOT_COUNT = SLOT_FEEDSTOCK_START + FEEDSTOCK_LANES;

    /**
     * Indices into menuData, read by TerraformerMenu with the same numbers.
     */
    public static final int DATA_ENERGY = 0;
    public static final int DATA_MAX_ENERGY = 1;
    public static final int DATA_WATER = 2;
    public static final int DATA_MAX_WATER = 3;
    public static final int DATA_GROWTH = 4;
    public static final int DATA_MAX_GROWTH = 5;
    /** Six values, in TerraformerUpgradeType order. */
    public static final int DATA_UPGRADE_LEVELS = 6;
    public static final int DATA_HYDRATION = 12;
    public static final int DATA_GROWTH_MODULE = 13;
    public static final int DATA_RADIUS = 14;
    public static final int DATA_WORK_RATE = 15;
    public static final int DATA_ENERGY_COST_PERCENT = 16;
    public static final int DATA_INFLUENCE_PERCENT = 17;
    public static final int DATA_PLANET_EPOCH = 18;
    public static final int DATA_RESTORATION_X10 = 19;
    public static final int DATA_FULLY_RESTORED = 20;
    public static final int DATA_BURN_TIME = 21;
    public static final int DATA_MAX_BURN_TIME = 22;
    /** Four feedstock reserves, one per epoch material lane. */
    public static final int DATA_FEEDSTOCK = 23;
    public static final int DATA_MAX_FEEDSTOCK = 27;
    public static final int DATA_REQUIRED_FEEDSTOCK_MASK = 28;
    public static final int DATA_EPOCH_TARGET = 29;
    public static final int DATA_EPOCH_MATERIALS = 30;
    public static final int DATA_EPOCH_MATERIAL_TARGETS = 34;
    public static final int DATA_EPOCH_WATER = 38;
    public static final int DATA_EPOCH_WATER_TARGET = 39;
    public static final int DATA_THERMAL = 40;
    public static final int DATA_ATMOSPHERIC = 41;
    public static final int DATA_GENESIS = 42;
    public static final int DATA_CHUNKLOADING = 43;
    public static final int GUI_DATA_COUNT = 44;

    private static final int FE_PER_BURN_TICK = 40;
    private static final int PULSE_INTERVAL_TICKS = 20;
    /** FE per work attempt before the upgrade multipliers. */
    private static final int BASE_WORK_FE = 100;
    /** Columns one attempt may look at; it stops early at the first block it changes. */
    private static final int COLUMNS_PER_ATTEMPT = 16;
    private static final int HYDRATION_WATER_MB = 50;
    private static final int BASALT_TO_WATER_MB = 1_000;
    private static final int GROWTH_CHARGE_PER_GRASS = 10;
    private static final int GLOWSTONE_DUST_CHARGE = 100;
    private static final long FOLLOW_UP_DELAY_TICKS = 200L;
    private static final int MAX_FOLLOW_UPS = 1_024;
    private static final int MAX_COOLED_LAVA = 4_096;
    /** Planetary values per funded work attempt, scaled by the restoration influence. */
    private static final int PLANETARY_POINTS_PER_ATTEMPT = 30;
    private static final int FEEDSTOCK_UNITS_PER_ATTEMPT = 8;
    private static final int ATMOSPHERE_PER_PULSE = 2;
    private static final int EPOCH_WATER_MB_PER_PULSE = 1_000;

    private final TerraformerUpgradeManager upgrades = new TerraformerUpgradeManager();
    private int burnTime = 0;
    private int maxBurnTime = 0;
    private int growthCharge = 0;
    private final int[] feedstock = new int[FEEDSTOCK_LANES];
    /** The epoch the feedstock reserves were collected for; reserves reset when it changes. */
    private int feedstockEpoch = 0;
    private boolean chunkloadingUpgrade = false;

    // Scan state: a square ring of radius scanRingRadius around the machine, walked by x from
    // -r to r; each column (x, absZ) is emitted as +absZ and then -absZ.
    private int scanRadiusSnapshot = 0;
    private int scanRingRadius = 0;
    private int scanRingX = 0;
    private int scanRingAbsZ = 0;
    private boolean scanRingEmitNegativeZ = false;
    /** A surface block that needed water or growth charge the machine lacked; retried first. */
    private boolean hasPendingScanPosition = false;
    private long pendingScanPosition = 0L;
    /** Packed position to the game time when its next restoration step is due, oldest first. */
    private final Map<Long, Long> followUps = new LinkedHashMap<>();
    /** Basalt this machine made from lava; only these become water again. */
    private final Set<Long> cooledLava = new LinkedHashSet<>();

    // Not saved: whether the chunk ticket has been taken since load, whether the last pulse
    // worked, and the chunk of the last scanned column.
    private boolean ticketActive = false;
    private boolean working = false;
    private long lastScanChunkX = Long.MIN_VALUE;
    private long lastScanChunkZ = Long.MIN_VALUE;

    // Planet snapshot for the menu, refreshed every pulse and whenever the menu data is handed out.
    private int planetEpoch = 0;
    private int restorationX10 = 0;
    private boolean planetFullyRestored = false;
    private int epochTarget = 1;
    private final int[] epochMaterial = new int[FEEDSTOCK_LANES];
    private int epochWater = 0;

    private final ItemStackHandler itemHandler = new ItemStackHandler(SLOT_COUNT) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return switch (slot) {
                case SLOT_FUEL -> isFuel(stack);
                case SLOT_GROWTH_CATALYST -> growthChargeOf(stack) > 0;
                case SLOT_WATER_CONTAINER -> WaterCanisterHelper.isWaterInputContainer(stack);
                case SLOT_OUTPUT -> false;
                case SLOT_UPGRADE -> isInstallableUpgradeItem(stack);
                // Feedstock slots take anything by hand, like the menu's slots; automation is
                // filtered in SidedItemHandler.
                default -> true;
            };
        }

        @Override protected void onContentsChanged(int slot) { setChanged(); }
    };

    private final IItemHandler inputHandler = new SidedItemHandler(false);
    private final IItemHandler outputHandler = new SidedItemHandler(true);

    private final TerraformerEnergyStorage energyStorage = new TerraformerEnergyStorage();

    private final FluidTank waterTank = new FluidTank(
            TerraformerUpgradeStats.BASE_WATER_CAPACITY, fluidStack -> fluidStack.getFluid() == Fluids.WATER) {
        @Override protected void onContentsChanged() { setChanged(); }
    };

    private final ContainerData menuData = new ContainerData() {
        @Override
        public int get(int index) {
            if (index >= DATA_UPGRADE_LEVELS && index < DATA_HYDRATION) {
                return upgrades.getLevel(TerraformerUpgradeType.values()[index - DATA_UPGRADE_LEVELS]);
            }
            if (index >= DATA_FEEDSTOCK && index < DATA_MAX_FEEDSTOCK) {
                return feedstock[index - DATA_FEEDSTOCK];
            }
            if (index >= DATA_EPOCH_MATERIALS && index < DATA_EPOCH_MATERIAL_TARGETS) {
                return epochMaterial[index - DATA_EPOCH_MATERIALS];
            }
            if (index >= DATA_EPOCH_MATERIAL_TARGETS && index < DATA_EPOCH_WATER) {
                return TerraformerEpochMaterials.target(epochTarget, index - DATA_EPOCH_MATERIAL_TARGETS);
            }
            return switch (index) {
                case DATA_ENERGY -> energyStorage.getEnergyStored();
                case DATA_MAX_ENERGY -> energyStorage.getMaxEnergyStored();
                case DATA_WATER -> waterTank.getFluidAmount();
                case DATA_MAX_WATER -> waterTank.getCapacity();
                case DATA_GROWTH -> growthCharge;
                case DATA_MAX_GROWTH -> TerraformerUpgradeStats.getGrowthChargeCapacity(upgrades);
                case DATA_HYDRATION -> hasHydrationModule() ? 1 : 0;
                case DATA_GROWTH_MODULE -> hasGrowthModule() ? 1 : 0;
                case DATA_RADIUS -> getTerraformingRadius();
                case DATA_WORK_RATE -> TerraformerUpgradeStats.getWorkAttemptsPerSecond(upgrades);
                case DATA_ENERGY_COST_PERCENT -> TerraformerUpgradeStats.getCombinedEnergyCostPercent(upgrades);
                case DATA_INFLUENCE_PERCENT -> TerraformerUpgradeStats.getRestorationInfluencePercent(upgrades);
                case DATA_PLANET_EPOCH -> planetEpoch;
                case DATA_RESTORATION_X10 -> restorationX10;
                case DATA_FULLY_RESTORED -> planetFullyRestored ? 1 : 0;
                case DATA_BURN_TIME -> burnTime;
                case DATA_MAX_BURN_TIME -> maxBurnTime;
                case DATA_MAX_FEEDSTOCK -> TerraformerUpgradeStats.getFeedstockCapacity(upgrades);
                case DATA_REQUIRED_FEEDSTOCK_MASK -> requiredFeedstockMask();
                case DATA_EPOCH_TARGET -> epochTarget;
                case DATA_EPOCH_WATER -> epochWater;
                case DATA_EPOCH_WATER_TARGET -> TerraformerEpochMaterials.waterTarget(epochTarget);
                case DATA_THERMAL -> upgrades.getModuleLevel(TerraformerModuleType.THERMAL_RESTORATION);
                case DATA_ATMOSPHERIC -> upgrades.getModuleLevel(TerraformerModuleType.ATMOSPHERIC_STABILIZATION);
                case DATA_GENESIS -> upgrades.getModuleLevel(TerraformerModuleType.PLANETARY_GENESIS);
                case DATA_CHUNKLOADING -> chunkloadingUpgrade ? 1 : 0;
                default -> 0;
            };
        }

        // Every value is computed from the block entity, so writes from the menu are ignored.
        @Override public void set(int index, int value) {}

        @Override public int getCount() { return GUI_DATA_COUNT; }
    };

    public TerraformerBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.TERRAFORMER_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * The ticker runs on both sides; only the server does anything.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, TerraformerBlockEntity terraformer) {
        if (level instanceof ServerLevel serverLevel) {
            terraformer.serverTick(serverLevel, pos, state);
        }
    }

    private void serverTick(ServerLevel level, BlockPos pos, BlockState state) {
        boolean changed = processWaterContainer();
        changed |= processGrowthCatalyst();
        changed |= processUpgradeSlot();
        changed |= burnFuel();

        // The ticket is taken again after every load (or after the item carrying the upgrade is
        // placed); forcing an already forced chunk changes nothing.
        if (chunkloadingUpgrade && !ticketActive) {
            ChunkloadingManager.force(level, pos, pos.getX() >> 4, pos.getZ() >> 4, true);
            ticketActive = true;
        }

        if (level.getGameTime() % PULSE_INTERVAL_TICKS == 0L) {
            pulse(level, pos);
            changed = true;
        }

        boolean lit = burnTime > 0 || working;
        if (state.getBlock() instanceof TerraformerBlock && state.getValue(TerraformerBlock.LIT) != lit) {
            level.setBlock(pos, state.setValue(TerraformerBlock.LIT, lit), Block.UPDATE_ALL);
        }
        if (changed) {
            setChanged();
        }
    }

    /**
     * Once a second: report to life support, take in feedstock, run the paid work attempts and, in
     * planetary mode on the overworld, fund the restoration waves and supply the planet.
     */
    private void pulse(ServerLevel level, BlockPos pos) {
        boolean onPlanet = level.dimension() == Level.OVERWORLD;
        if (onPlanet) {
            refreshPlanetSnapshot(level);
            intakeFeedstock();
        }
        if (energyStorage.getEnergyStored() > 0 || burnTime > 0) {
            TerraformerLifeSupportRuntime.heartbeat(level, pos, this);
        }

        int budget = TerraformerUpgradeStats.getWorkAttemptsPerSecond(upgrades);
        int cost = TerraformerUpgradeStats.getModifiedEnergyCost(upgrades, BASE_WORK_FE);
        int attempts = 0;
        while (attempts < budget && energyStorage.consume(cost)) {
            attempts++;
            workAttempt(level, pos, onPlanet);
        }
        working = attempts > 0;

        if (!onPlanet || !working || !isPlanetaryUnlocked()) {
            PlanetRestorationWaveRuntime.deactivate(level, pos);
            return;
        }

        int radius = getTerraformingRadius();
        if (PlanetRestorationWaveRuntime.canAcceptCredits(level, pos)) {
            PlanetRestorationWaveRuntime.submitPulse(level, pos, radius, attempts);
        } else {
            PlanetRestorationWaveRuntime.heartbeat(level, pos, radius);
        }

        int influence = TerraformerUpgradeStats.getRestorationInfluencePercent(upgrades);
        int unlockedEpoch = getUnlockedEpoch();
        PlanetRestorationData.awardPlanetaryOperation(
                level, attempts * PLANETARY_POINTS_PER_ATTEMPT * influence / 100, unlockedEpoch);
        int atmosphereFactor = upgrades.hasModule(TerraformerModuleType.ATMOSPHERIC_STABILIZATION) ? 2 : 1;
        PlanetRestorationData.awardAtmosphereFeedstock(
                level, Math.max(1, ATMOSPHERE_PER_PULSE * atmosphereFactor * influence / 100));
        deliverToPlanet(level, attempts);

        // The chunk the scan is working in gets the ore passes its epoch allows, ahead of the
        // planet's own ore waves. The machine's physical epoch is one ahead of the planet, capped
        // by the installed epoch modules.
        if (lastScanChunkX != Long.MIN_VALUE) {
            LevelChunk chunk = level.getChunkSource().getChunkNow((int) lastScanChunkX, (int) lastScanChunkZ);
            if (chunk != null) {
                int physicalEpoch = Math.min(unlockedEpoch, PlanetRestorationPhysicalRules.getActivePlanetEpoch(level) + 1);
                PlanetRestorationOreRuntime.applyTerraformerAheadPass(level, chunk, physicalEpoch);
            }
        }
        refreshPlanetSnapshot(level);
    }

    private void refreshPlanetSnapshot(ServerLevel level) {
        PlanetRestorationData data = PlanetRestorationData.get(level);
        planetEpoch = data.getRestorationEpoch();
        // Truncated, so 99.999% shows as 99.9 and only a restored planet shows 100.0.
        restorationX10 = (int) (data.getRestorationPercent() * 10.0D);
        planetFullyRestored = data.isFullyRestored();
        // Materials are only accepted for the epoch after the current one (see supplyMaterial).
        epochTarget = Math.min(7, planetEpoch + 1);
        for (int lane = 0; lane < FEEDSTOCK_LANES; lane++) {
            epochMaterial[lane] = data.materialSupplied(epochTarget, lane);
        }
        epochWater = data.waterSupplied(epochTarget);
    }

    /**
     * Moves feedstock slot items that the target epoch still needs into the lane reserves. A lane
     * never holds more than the reserve capacity or than its remaining need.
     */
    private void intakeFeedstock() {
        if (feedstockEpoch != epochTarget) {
            Arrays.fill(feedstock, 0);
            feedstockEpoch = epochTarget;
        }
        int capacity = TerraformerUpgradeStats.getFeedstockCapacity(upgrades);
        for (int slot = SLOT_FEEDSTOCK_START; slot < SLOT_COUNT; slot++) {
            ItemStack stack = itemHandler.getStackInSlot(slot);
            int lane = feedstockLane(stack);
            if (lane < 0) {
                continue;
            }
            // A coal block counts as nine coal.
            int units = stack.is(Items.COAL_BLOCK) ? 9 : 1;
            int room = Math.min(capacity - feedstock[lane],
                    TerraformerEpochMaterials.target(epochTarget, lane) - epochMaterial[lane] - feedstock[lane]);
            int taken = Math.min(stack.getCount(), room / units);
            if (taken > 0) {
                itemHandler.extractItem(slot, taken, false);
                feedstock[lane] += taken * units;
            }
        }
    }

    /**
     * The first lane of the target epoch that still needs material and accepts the stack, or -1.
     */
    private int feedstockLane(ItemStack stack) {
        for (int lane = 0; lane < FEEDSTOCK_LANES; lane++) {
            if (epochMaterial[lane] + feedstock[lane] < TerraformerEpochMaterials.target(epochTarget, lane)
                    && TerraformerEpochMaterials.matches(epochTarget, lane, stack)) {
                return lane;
            }
        }
        return -1;
    }

    private int requiredFeedstockMask() {
        int mask = 0;
        for (int lane = 0; lane < FEEDSTOCK_LANES; lane++) {
            if (epochMaterial[lane] < TerraformerEpochMaterials.target(epochTarget, lane)) {
                mask |= 1 << lane;
            }
        }
        return mask;
    }

    /**
     * Delivers reserved materials, at most FEEDSTOCK_UNITS_PER_ATTEMPT per attempt and lane, and
     * tank water toward the target epoch.
     */
    private void deliverToPlanet(ServerLevel level, int attempts) {
        PlanetRestorationData data = PlanetRestorationData.get(level);
        for (int lane = 0; lane < FEEDSTOCK_LANES; lane++) {
            int need = TerraformerEpochMaterials.target(epochTarget, lane) - data.materialSupplied(epochTarget, lane);
            int amount = Math.min(Math.min(feedstock[lane], need), attempts * FEEDSTOCK_UNITS_PER_ATTEMPT);
            if (amount > 0 && data.supplyMaterial(epochTarget, lane, amount)) {
                feedstock[lane] -= amount;
            }
        }
        int waterNeed = TerraformerEpochMaterials.waterTarget(epochTarget) - data.waterSupplied(epochTarget);
        int water = Math.min(Math.min(waterNeed, EPOCH_WATER_MB_PER_PULSE), waterTank.getFluidAmount());
        if (water > 0) {
            data.supplyWater(epochTarget, water);
            waterTank.drain(water, IFluidHandler.FluidAction.EXECUTE);
        }
    }

    /**
     * One attempt: a due follow-up step, else the pending position, else up to
     * COLUMNS_PER_ATTEMPT scan columns until one changes.
     */
    private void workAttempt(ServerLevel level, BlockPos origin, boolean onPlanet) {
        if (runDueFollowUp(level, onPlanet)) {
            return;
        }
        // A pending block that still lacks supplies stays pending while the scan goes on, so work
        // that needs no supplies is not held up.
        BlockPos pending = BlockPos.of(pendingScanPosition);
        if (hasPendingScanPosition && level.hasChunkAt(pending)) {
            int result = restoreSurface(level, pending, onPlanet);
            hasPendingScanPosition = result < 0;
            if (result > 0) {
                return;
            }
        }
        for (int i = 0; i < COLUMNS_PER_ATTEMPT; i++) {
            BlockPos column = nextScanColumn(origin);
            if (column == null || !level.hasChunkAt(column)) {
                continue;
            }
            lastScanChunkX = column.getX() >> 4;
            lastScanChunkZ = column.getZ() >> 4;
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ()) - 1;
            BlockPos surface = new BlockPos(column.getX(), surfaceY, column.getZ());
            if (surface.equals(origin)) {
                continue;
            }
            int result = restoreSurface(level, surface, onPlanet);
            if (result < 0 && !hasPendingScanPosition) {
                hasPendingScanPosition = true;
                pendingScanPosition = surface.asLong();
            }
            if (result > 0) {
                return;
            }
        }
    }

    private boolean runDueFollowUp(ServerLevel level, boolean onPlanet) {
        Iterator<Map.Entry<Long, Long>> iterator = followUps.entrySet().iterator();
        // Due times only grow in insertion order, so the first entry is always the earliest.
        if (!iterator.hasNext()) {
            return false;
        }
        Map.Entry<Long, Long> next = iterator.next();
        if (next.getValue() > level.getGameTime()) {
            return false;
        }
        iterator.remove();
        BlockPos pos = BlockPos.of(next.getKey());
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        int result = restoreSurface(level, pos, onPlanet);
        if (result < 0) {
            scheduleFollowUp(level, pos);
        }
        return result != 0;
    }

    /**
     * Returns the next column of the ring walk, or null for a corner outside the circular radius.
     * A pass ends when the ring passes the radius taken at its start (or the current one, if
     * smaller), and the next pass starts again at the machine.
     */
    private @Nullable BlockPos nextScanColumn(BlockPos origin) {
        int radius = getTerraformingRadius();
        if (scanRingRadius > Math.min(scanRadiusSnapshot, radius)) {
            scanRadiusSnapshot = radius;
            scanRingRadius = 0;
            scanRingX = 0;
            scanRingAbsZ = 0;
            scanRingEmitNegativeZ = false;
        }
        int x = scanRingX;
        int z = scanRingEmitNegativeZ ? -scanRingAbsZ : scanRingAbsZ;
        if (!scanRingEmitNegativeZ && scanRingAbsZ != 0) {
            scanRingEmitNegativeZ = true;
        } else {
            scanRingEmitNegativeZ = false;
            // On the ring's two x edges every |z| up to r is walked; elsewhere only |z| = r.
            if (Math.abs(scanRingX) == scanRingRadius && scanRingAbsZ < scanRingRadius) {
                scanRingAbsZ++;
            } else if (++scanRingX > scanRingRadius) {
                scanRingRadius++;
                scanRingX = -scanRingRadius;
                scanRingAbsZ = 0;
            } else {
                scanRingAbsZ = Math.abs(scanRingX) == scanRingRadius ? 0 : scanRingRadius;
            }
        }
        return (long) x * x + (long) z * z <= (long) radius * radius ? origin.offset(x, 0, z) : null;
    }

    /**
     * Works one surface block: 1 if it changed, 0 if there is nothing to do, -1 if a change waits
     * on water or growth charge.
     */
    private int restoreSurface(ServerLevel level, BlockPos pos, boolean onPlanet) {
        BlockState state = level.getBlockState(pos);
        boolean hydration = hasHydrationModule();
        if (state.is(Blocks.LAVA)) {
            int result = convert(level, pos, Blocks.BASALT.defaultBlockState(), RestorationAction.LAVA_TO_BASALT, 0, 0, onPlanet);
            if (result > 0 && cooledLava.size() < MAX_COOLED_LAVA) {
                cooledLava.add(pos.asLong());
            }
            return result;
        }
        if (state.is(Blocks.BASALT)) {
            if (!hydration || !cooledLava.contains(pos.asLong())) {
                return 0;
            }
            int result = convert(level, pos, PlanetRestorationPhysicalRules.hydrologySourceWaterState(),
                    RestorationAction.BASALT_TO_WATER, BASALT_TO_WATER_MB, 0, onPlanet);
            if (result > 0) {
                cooledLava.remove(pos.asLong());
            }
            return result;
        }
        boolean sand = state.is(Blocks.SAND) || state.is(Blocks.RED_SAND);
        boolean terracotta = PlanetRestorationPhysicalRules.isTerracottaLike(state);
        boolean sandstone = state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SANDSTONE);
        if (!sand && !terracotta && !sandstone && !state.is(Blocks.COARSE_DIRT) && !state.is(Blocks.DIRT)) {
            return 0;
        }
        // Only looked up for candidate blocks: soil steps follow the biome the planet will heal to.
        HealthyTargetBiome target = PlanetRestorationPhysicalRules.getHealthyTargetBiomeClass(
                level, pos.getX(), pos.getY(), pos.getZ());
        if (sandstone) {
            return target.preservesSandstoneGeology() ? 0
                    : convert(level, pos, Blocks.STONE.defaultBlockState(), RestorationAction.SANDSTONE_TO_STONE, 0, 0, onPlanet);
        }
        if (!target.usesTerrestrialSoilProfile()) {
            return 0;
        }
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState coarseDirt = Blocks.COARSE_DIRT.defaultBlockState();
        if (sand) {
            return hydration
                    ? convert(level, pos, dirt, RestorationAction.HYDRATED_SAND_TO_DIRT, HYDRATION_WATER_MB, 0, onPlanet)
                    : convert(level, pos, coarseDirt, RestorationAction.SAND_TO_COARSE_DIRT, 0, 0, onPlanet);
        }
        if (terracotta) {
            return hydration
                    ? convert(level, pos, dirt, RestorationAction.HYDRATED_TERRACOTTA_TO_DIRT, HYDRATION_WATER_MB, 0, onPlanet)
                    : convert(level, pos, coarseDirt, RestorationAction.TERRACOTTA_TO_COARSE_DIRT, 0, 0, onPlanet);
        }
        if (state.is(Blocks.COARSE_DIRT)) {
            return convert(level, pos, dirt, RestorationAction.COARSE_DIRT_TO_DIRT, 0, 0, onPlanet);
        }
        // Dirt turns to grass only under open sky, with the growth module and a grass biome.
        BlockPos above = pos.above();
        if (!hasGrowthModule() || !target.allowsGrassSurface()
                || !level.getBlockState(above).isAir() || !level.canSeeSky(above)) {
            return 0;
        }
        return convert(level, pos, Blocks.GRASS_BLOCK.defaultBlockState(), RestorationAction.DIRT_TO_GRASS,
                0, GROWTH_CHARGE_PER_GRASS, onPlanet);
    }

    /**
     * Writes the block through the habitat protection rules, paying water and growth charge only on
     * success, awards the action's points on the planet and queues the next step for the block.
     */
    private int convert(ServerLevel level, BlockPos pos, BlockState replacement, RestorationAction action,
                        int waterMb, int growth, boolean onPlanet) {
        if (waterTank.getFluidAmount() < waterMb || growthCharge < growth) {
            return -1;
        }
        if (!HabitatRestorationProtection.setRestorationBlock(level, pos, replacement, Block.UPDATE_ALL)) {
            return 0;
        }
        if (waterMb > 0) {
            waterTank.drain(waterMb, IFluidHandler.FluidAction.EXECUTE);
        }
        growthCharge -= growth;
        if (onPlanet) {
            PlanetRestorationData.award(level, action, getUnlockedEpoch());
        }
        if (!replacement.is(Blocks.GRASS_BLOCK) && !replacement.is(Blocks.STONE) && !replacement.is(Blocks.WATER)) {
            scheduleFollowUp(level, pos);
        }
        return 1;
    }

    private void scheduleFollowUp(ServerLevel level, BlockPos pos) {
        if (followUps.size() < MAX_FOLLOW_UPS) {
            followUps.remove(pos.asLong());
            followUps.put(pos.asLong(), level.getGameTime() + FOLLOW_UP_DELAY_TICKS);
        }
    }

    private boolean burnFuel() {
        boolean roomForEnergy = energyStorage.getEnergyStored() < energyStorage.getMaxEnergyStored();
        boolean changed = false;
        // Fuel is only taken while the buffer has room, and a full buffer pauses the burn.
        if (burnTime <= 0 && roomForEnergy) {
            ItemStack fuel = itemHandler.getStackInSlot(SLOT_FUEL);
            int ticks = isFuel(fuel) ? CarbonFuel.burnTicks(fuel) : 0;
            if (ticks > 0) {
                itemHandler.extractItem(SLOT_FUEL, 1, false);
                burnTime = ticks;
                maxBurnTime = ticks;
                changed = true;
            }
        }
        if (burnTime > 0 && roomForEnergy) {
            burnTime--;
            energyStorage.add(FE_PER_BURN_TICK);
            changed = true;
        }
        return changed;
    }

    /**
     * One water container per tick, only when its full 1,000 mB fits and an empty bucket (if any)
     * fits in the output slot.
     */
    private boolean processWaterContainer() {
        ItemStack container = itemHandler.getStackInSlot(SLOT_WATER_CONTAINER);
        if (!WaterCanisterHelper.isWaterInputContainer(container)) {
            return false;
        }
        ItemStack returned = WaterCanisterHelper.emptyReturnFor(container);
        FluidStack water = new FluidStack(Fluids.WATER, WaterCanisterHelper.WATER_AMOUNT);
        if (waterTank.fill(water, IFluidHandler.FluidAction.SIMULATE) < WaterCanisterHelper.WATER_AMOUNT
                || (!returned.isEmpty() && !WaterCanisterHelper.canInsertOne(itemHandler, SLOT_OUTPUT, returned))) {
            return false;
        }
        waterTank.fill(water, IFluidHandler.FluidAction.EXECUTE);
        itemHandler.extractItem(SLOT_WATER_CONTAINER, 1, false);
        if (!returned.isEmpty()) {
            WaterCanisterHelper.insertOne(itemHandler, SLOT_OUTPUT, returned);
        }
        return true;
    }

    private boolean processGrowthCatalyst() {
        ItemStack catalyst = itemHandler.getStackInSlot(SLOT_GROWTH_CATALYST);
        int charge = growthChargeOf(catalyst);
        if (charge <= 0 || growthCharge + charge > TerraformerUpgradeStats.getGrowthChargeCapacity(upgrades)) {
            return false;
        }
        itemHandler.extractItem(SLOT_GROWTH_CATALYST, 1, false);
        growthCharge += charge;
        return true;
    }

    /**
     * Installs the item in the upgrade slot once the output slot is empty. A replaced lower tier,
     * or an item that cannot be installed, goes to the output slot.
     */
    private boolean processUpgradeSlot() {
        ItemStack stack = itemHandler.getStackInSlot(SLOT_UPGRADE);
        if (stack.isEmpty() || !itemHandler.getStackInSlot(SLOT_OUTPUT).isEmpty()) {
            return false;
        }
        ItemStack returned = install(stack);
        if (returned == null) {
            itemHandler.setStackInSlot(SLOT_OUTPUT, stack.copy());
            itemHandler.setStackInSlot(SLOT_UPGRADE, ItemStack.EMPTY);
            return true;
        }
        ItemStack remaining = stack.copy();
        remaining.shrink(1);
        itemHandler.setStackInSlot(SLOT_UPGRADE, remaining);
        itemHandler.setStackInSlot(SLOT_OUTPUT, returned);
        return true;
    }

    /**
     * Installs one of the stack's item without consuming it. Returns null if it cannot be installed,
     * else the replaced upgrade tier's item (empty on a first install).
     */
    private @Nullable ItemStack install(ItemStack stack) {
        ItemStack returned = ItemStack.EMPTY;
        if (stack.getItem() instanceof TerraformerUpgradeItem) {
            TerraformerUpgradeManager.InstallResult result = upgrades.tryInstall(stack);
            if (!result.installed()) {
                return null;
            }
            returned = result.returnedUpgrade();
        } else if (stack.is(PlanetaryTerraforming.CHUNKLOADING_UPGRADE.get())) {
            // The ticket itself is taken on the next server tick.
            if (chunkloadingUpgrade) {
                return null;
            }
            chunkloadingUpgrade = true;
        } else {
            TerraformerModuleType module = moduleOf(stack);
            if (module == null || !upgrades.tryInstallModule(module)) {
                return null;
            }
        }
        refreshCapacities();
        setChanged();
        return returned;
    }

    public static boolean isFuel(ItemStack stack) { return CarbonFuel.isCarbonSupply(stack); }

    /**
     * Tier upgrades, the five modules and the chunkloading upgrade. Whether this machine can take
     * it (a higher tier, a missing module) is decided by tryInstallUpgrade.
     */
    public static boolean isInstallableUpgradeItem(ItemStack stack) {
        return stack.getItem() instanceof TerraformerUpgradeItem
                || stack.is(PlanetaryTerraforming.CHUNKLOADING_UPGRADE.get())
                || moduleOf(stack) != null;
    }

    private static int growthChargeOf(ItemStack stack) {
        return stack.is(Items.GLOWSTONE_DUST) ? GLOWSTONE_DUST_CHARGE
                : stack.is(Items.GLOWSTONE) ? 4 * GLOWSTONE_DUST_CHARGE : 0;
    }

    private static @Nullable TerraformerModuleType moduleOf(ItemStack stack) {
        for (TerraformerModuleType module : TerraformerModuleType.values()) {
            if (stack.is(moduleItem(module))) {
                return module;
            }
        }
        return null;
    }

    private static Item moduleItem(TerraformerModuleType module) {
        return switch (module) {
            case HYDRATION -> PlanetaryTerraforming.HYDRATION_MODULE.get();
            case GROWTH -> PlanetaryTerraforming.GROWTH_MODULE.get();
            case THERMAL_RESTORATION -> PlanetaryTerraforming.THERMAL_RESTORATION_MODULE.get();
            case ATMOSPHERIC_STABILIZATION -> PlanetaryTerraforming.ATMOSPHERIC_STABILIZATION_MODULE.get();
            case PLANETARY_GENESIS -> PlanetaryTerraforming.PLANETARY_GENESIS_MODULE.get();
        };
    }

    /**
     * Installs one item of the stack, taken from it unless the player is in creative mode. A
     * replaced lower tier goes back to the player.
     */
    public boolean tryInstallUpgrade(ItemStack stack, Player player) {
        String name = stack.getHoverName().getString();
        ItemStack returned = install(stack);
        if (returned == null) {
            player.displayClientMessage(Component.literal(
                    name + " cannot be installed: it is already installed or a higher tier is."), true);
            return false;
        }
        // The replaced tier is handed back first, so it cannot land in the slot this use empties
        // (TerraformerMenu clears that slot when the used stack is empty).
        give(player, returned);
        stack.consume(1, player);
        player.displayClientMessage(Component.literal("Terraformer: " + name + " installed."), true);
        return true;
    }

    /**
     * Refused while the stored energy, water, growth charge or a feedstock reserve would not fit
     * the base capacity left after removal.
     */
    public boolean tryRemoveUpgrade(TerraformerUpgradeType type, Player player) {
        if (!upgrades.hasUpgrade(type)) {
            return false;
        }
        String blocker = switch (type) {
            case ENERGY_CAPACITY -> energyStorage.getEnergyStored() > TerraformerUpgradeStats.BASE_ENERGY_CAPACITY
                    ? "Stored energy must be 100,000 FE or less." : null;
            case RESERVOIR -> waterTank.getFluidAmount() > TerraformerUpgradeStats.BASE_WATER_CAPACITY
                    || growthCharge > TerraformerUpgradeStats.BASE_GROWTH_CHARGE_CAPACITY
                    || Arrays.stream(feedstock).anyMatch(units -> units > TerraformerUpgradeStats.BASE_FEEDSTOCK_CAPACITY)
                    ? "Water must be <= 16,000 mB, Growth Charge <= 10,000, and each feedstock reserve <= 10,000." : null;
            default -> null;
        };
        if (blocker != null) {
            player.displayClientMessage(Component.literal("Cannot remove " + type.getDisplayName() + ": " + blocker), true);
            return false;
        }
        give(player, upgrades.remove(type));
        refreshCapacities();
        setChanged();
        player.displayClientMessage(Component.literal(type.getDisplayName() + " upgrade removed."), true);
        return true;
    }

    public boolean tryRemoveModule(TerraformerModuleType module, Player player) {
        if (!upgrades.removeModule(module)) {
            return false;
        }
        give(player, new ItemStack(moduleItem(module)));
        setChanged();
        player.displayClientMessage(Component.literal(module.getDisplayName() + " removed."), true);
        return true;
    }

    public void insertFuel(ItemStack stack, Player player) {
        ItemStack remainder = itemHandler.insertItem(SLOT_FUEL, stack.copy(), false);
        int inserted = stack.getCount() - remainder.getCount();
        if (inserted > 0 && !player.getAbilities().instabuild) {
            stack.shrink(inserted);
        }
        player.displayClientMessage(Component.literal(
                inserted > 0 ? "Terraformer fuel +" + inserted : "Terraformer fuel slot is full."), true);
    }

    public boolean hasChunkloadingUpgrade() { return chunkloadingUpgrade; }

    public boolean tryRemoveChunkloadingUpgrade(Player player) {
        if (!chunkloadingUpgrade) {
            return false;
        }
        if (level instanceof ServerLevel serverLevel) {
            releaseChunkloadingTicket(serverLevel);
        }
        chunkloadingUpgrade = false;
        give(player, new ItemStack(PlanetaryTerraforming.CHUNKLOADING_UPGRADE.get()));
        setChanged();
        return true;
    }

    /**
     * Drops the chunk ticket but keeps the upgrade, so a dropped machine item carries it and takes
     * the ticket again where it is placed.
     */
    public void releaseChunkloadingTicket(ServerLevel level) {
        ChunkloadingManager.force(level, worldPosition, worldPosition.getX() >> 4, worldPosition.getZ() >> 4, false);
        ticketActive = false;
    }

    public boolean hasHydrationModule() { return upgrades.hasModule(TerraformerModuleType.HYDRATION); }

    public boolean hasGrowthModule() { return upgrades.hasModule(TerraformerModuleType.GROWTH); }

    /** Planetary restoration needs both the hydration and the growth module. */
    private boolean isPlanetaryUnlocked() { return hasHydrationModule() && hasGrowthModule(); }

    /**
     * Epochs 5, 6 and 7 each need their module (thermal, atmospheric, genesis), in that order.
     */
    private int getUnlockedEpoch() {
        if (!upgrades.hasModule(TerraformerModuleType.THERMAL_RESTORATION)) return 4;
        if (!upgrades.hasModule(TerraformerModuleType.ATMOSPHERIC_STABILIZATION)) return 5;
        return upgrades.hasModule(TerraformerModuleType.PLANETARY_GENESIS) ? 7 : 6;
    }

    public int getTerraformingRadius() { return TerraformerUpgradeStats.getTerraformingRadius(upgrades); }

    /**
     * All or nothing: the FE cost (after the upgrade multipliers) and the water are taken together
     * or not at all.
     */
    public boolean tryConsumeLifeSupportResources(int feCost, int waterMb) {
        int cost = TerraformerUpgradeStats.getModifiedEnergyCost(upgrades, feCost);
        if (energyStorage.getEnergyStored() < cost || waterTank.getFluidAmount() < waterMb) {
            return false;
        }
        energyStorage.consume(cost);
        if (waterMb > 0) {
            waterTank.drain(waterMb, IFluidHandler.FluidAction.EXECUTE);
        }
        setChanged();
        return true;
    }

    private static void give(Player player, ItemStack stack) {
        if (!stack.isEmpty() && !player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private void refreshCapacities() {
        energyStorage.refreshLimits();
        waterTank.setCapacity(TerraformerUpgradeStats.getWaterCapacity(upgrades));
    }

    public IItemHandler getMenuItemHandler() { return itemHandler; }

    /**
     * No side sees the whole inventory; the bottom face only gives out the output slot, and the
     * other faces only take inputs.
     */
    public IItemHandler getItemHandler(@Nullable Direction side) {
        return side == null ? itemHandler : side == Direction.DOWN ? outputHandler : inputHandler;
    }

    public IFluidHandler getFluidHandler() { return waterTank; }

    public IEnergyStorage getEnergyStorage() { return energyStorage; }

    public ContainerData getMenuData() {
        if (level instanceof ServerLevel serverLevel && serverLevel.dimension() == Level.OVERWORLD) {
            refreshPlanetSnapshot(serverLevel);
        }
        return menuData;
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel serverLevel) {
            PlanetRestorationWaveRuntime.deactivate(serverLevel, worldPosition);
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", itemHandler.serializeNBT(registries));
        tag.putInt("Energy", energyStorage.getEnergyStored());
        tag.put("WaterTank", waterTank.writeToNBT(registries, new CompoundTag()));
        tag.putInt("GrowthCharge", growthCharge);
        tag.putInt("BurnTime", burnTime);
        tag.putInt("MaxBurnTime", maxBurnTime);
        tag.putIntArray("FeedstockReserves", feedstock);
        tag.putInt("FeedstockEpoch", feedstockEpoch);
        tag.putBoolean("ChunkloadingUpgrade", chunkloadingUpgrade);
        upgrades.save(tag);
        // Location-bound state below is stripped from dropped items by MachineItemPersistence.
        tag.putInt("ScanRadiusSnapshot", scanRadiusSnapshot);
        tag.putInt("ScanRingRadius", scanRingRadius);
        tag.putInt("ScanRingX", scanRingX);
        tag.putInt("ScanRingAbsZ", scanRingAbsZ);
        tag.putBoolean("ScanRingEmitNegativeZ", scanRingEmitNegativeZ);
        tag.putBoolean("HasPendingScanPosition", hasPendingScanPosition);
        tag.putLong("PendingScanPosition", pendingScanPosition);
        tag.putLongArray("TerrainFollowUpPositions", followUps.keySet().stream().mapToLong(Long::longValue).toArray());
        tag.putLongArray("TerrainFollowUpDueTimes", followUps.values().stream().mapToLong(Long::longValue).toArray());
        tag.putLongArray("CooledLavaPositions", cooledLava.stream().mapToLong(Long::longValue).toArray());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Upgrades first, so the stored amounts are clamped to the upgraded capacities.
        upgrades.load(tag);
        refreshCapacities();
        if (tag.contains("Items")) {
            CompoundTag itemsTag = tag.getCompound("Items").copy();
            itemsTag.putInt("Size", SLOT_COUNT);
            itemHandler.deserializeNBT(registries, itemsTag);
        }
        if (tag.contains("WaterTank")) {
            waterTank.readFromNBT(registries, tag.getCompound("WaterTank"));
        }
        energyStorage.setStored(tag.getInt("Energy"));
        growthCharge = Math.max(0, Math.min(TerraformerUpgradeStats.getGrowthChargeCapacity(upgrades), tag.getInt("GrowthCharge")));
        burnTime = Math.max(0, tag.getInt("BurnTime"));
        maxBurnTime = Math.max(0, tag.getInt("MaxBurnTime"));
        int[] reserves = tag.getIntArray("FeedstockReserves");
        Arrays.fill(feedstock, 0);
        for (int lane = 0; lane < Math.min(FEEDSTOCK_LANES, reserves.length); lane++) {
            feedstock[lane] = Math.max(0, reserves[lane]);
        }
        feedstockEpoch = tag.getInt("FeedstockEpoch");
        chunkloadingUpgrade = tag.getBoolean("ChunkloadingUpgrade");
        scanRadiusSnapshot = Math.max(0, tag.getInt("ScanRadiusSnapshot"));
        scanRingRadius = Math.max(0, tag.getInt("ScanRingRadius"));
        scanRingX = tag.getInt("ScanRingX");
        scanRingAbsZ = Math.max(0, tag.getInt("ScanRingAbsZ"));
        scanRingEmitNegativeZ = tag.getBoolean("ScanRingEmitNegativeZ");
        hasPendingScanPosition = tag.getBoolean("HasPendingScanPosition");
        pendingScanPosition = tag.getLong("PendingScanPosition");
        followUps.clear();
        long[] positions = tag.getLongArray("TerrainFollowUpPositions");
        long[] dueTimes = tag.getLongArray("TerrainFollowUpDueTimes");
        for (int i = 0; i < Math.min(positions.length, dueTimes.length); i++) {
            followUps.put(positions[i], dueTimes[i]);
        }
        cooledLava.clear();
        for (long packed : tag.getLongArray("CooledLavaPositions")) {
            cooledLava.add(packed);
        }
    }

    /**
     * Automation view: inputs only accept what their slot takes (feedstock only what the target
     * epoch still needs), and only the output slot can be extracted.
     */
    private final class SidedItemHandler implements IItemHandler {
        private final boolean output;

        private SidedItemHandler(boolean output) { this.output = output; }

        @Override public int getSlots() { return SLOT_COUNT; }

        @Override public ItemStack getStackInSlot(int slot) { return itemHandler.getStackInSlot(slot); }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return isItemValid(slot, stack) ? itemHandler.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return output && slot == SLOT_OUTPUT ? itemHandler.extractItem(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override public int getSlotLimit(int slot) { return itemHandler.getSlotLimit(slot); }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            if (output || slot == SLOT_OUTPUT) {
                return false;
            }
            return slot >= SLOT_FEEDSTOCK_START ? feedstockLane(stack) >= 0 : itemHandler.isItemValid(slot, stack);
        }
    }

    /**
     * Takes FE from outside up to the upgraded receive rate; nothing can be extracted from outside.
     */
    private final class TerraformerEnergyStorage extends EnergyStorage {
        private TerraformerEnergyStorage() {
            super(TerraformerUpgradeStats.BASE_ENERGY_CAPACITY, TerraformerUpgradeStats.BASE_MAX_ENERGY_RECEIVE, 0);
        }

        private void refreshLimits() {
            capacity = TerraformerUpgradeStats.getEnergyCapacity(upgrades);
            maxReceive = TerraformerUpgradeStats.getMaxEnergyReceive(upgrades);
            energy = Math.min(energy, capacity);
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int received = super.receiveEnergy(maxReceive, simulate);
            if (received > 0 && !simulate) {
                setChanged();
            }
            return received;
        }

        private void add(int amount) { energy = Math.min(capacity, energy + amount); }

        private boolean consume(int amount) {
            if (energy < amount) {
                return false;
            }
            energy -= amount;
            return true;
        }

        private void setStored(int amount) { energy = Math.max(0, Math.min(capacity, amount)); }
    }
}
