/*
 * Keeps one world-wide record of planetary restoration in the overworld's saved data: an overall
 * point total, per-subsystem counters, a fully-restored flag, and the materials and water
 * delivered for each epoch. The static entry points fetch the single instance through get. Direct
 * awards raise the total up to 2,700,000, held back both by the caller's unlocked epoch and by
 * whether the next epoch's materials and water are delivered. Past that cap only
 * updateConvergenceProgress moves the total, turning terrain, hydrology and atmosphere completion
 * into the last 300,000 points. Static award paths mark the data dirty and refresh static volatile
 * snapshot fields that can be read without a level.
 */
package com.solnonex.planetaryterraforming.restoration;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class PlanetRestorationData extends SavedData {
    private static final String DATA_NAME =
            "planetaryterraforming_planet_restoration";

    /**
     * create builds a fresh record for worlds without saved data and load rebuilds it from a
     * stored tag; the third argument passes no data-fix type.
     */
    private static final SavedData.Factory<PlanetRestorationData> FACTORY =
            new SavedData.Factory<>(
                    PlanetRestorationData::create,
                    PlanetRestorationData::load,
                    null
            );

    /**
     * Restoration points needed for a fully restored planet.
     */
    public static final long POINTS_FOR_FULL_RESTORATION = 3_000_000L;

    /**
     * Direct (action and machine) points stop here. The final 300,000 points are
     * reserved for global convergence; points already above this cap are kept.
     */
    public static final long MACHINE_POINT_CAP = 2_700_000L;

    /**
     * Points earned by terrain, hydrology, and atmosphere reaching the Epoch 7
     * requirements during final convergence.
     */
    public static final long FINAL_CONVERGENCE_POINT_POOL = POINTS_FOR_FULL_RESTORATION - MACHINE_POINT_CAP;

    /**
     * A total at or above threshold N means epoch N. Thresholds rise by 450,000 up to epoch 6,
     * then by 150,000 to epoch 7, which equals the machine cap.
     */
    private static final long EPOCH_1_POINTS = 300_000L;
    private static final long EPOCH_2_POINTS = 750_000L;
    private static final long EPOCH_3_POINTS = 1_200_000L;
    private static final long EPOCH_4_POINTS = 1_650_000L;
    private static final long EPOCH_5_POINTS = 2_100_000L;
    private static final long EPOCH_6_POINTS = 2_550_000L;
    private static final long EPOCH_7_POINTS = MACHINE_POINT_CAP;

    /**
     * Compared against atmospherePoints; inside this class only the epoch 7 value is consulted,
     * for convergence and breathability.
     */
    public static final long ATMOSPHERE_EPOCH_2_REQUIRED = 2_500L;
    public static final long ATMOSPHERE_EPOCH_3_REQUIRED = 5_000L;
    public static final long ATMOSPHERE_EPOCH_4_REQUIRED = 10_000L;
    public static final long ATMOSPHERE_EPOCH_5_REQUIRED = 15_000L;
    public static final long ATMOSPHERE_EPOCH_6_REQUIRED = 20_000L;
    public static final long ATMOSPHERE_EPOCH_7_REQUIRED = 25_000L;

    /**
     * Static, so one snapshot is shared by the whole process rather than per world;
     * runtimeWorldSeed records which world the values came from.
     */
    private static volatile double runtimeRestorationPercent = 0.0D;
    private static volatile long runtimeWorldSeed = 0L;
    private static volatile boolean runtimeFullyRestored = false;

    /**
     * Load keeps this within 0 to 3,000,000; direct awards never raise it past MACHINE_POINT_CAP.
     */
    private long restorationPoints = 0L;

    private long geologyPoints = 0L;

    /**
     * Subsystem feedstock counters.
     */
    private long hydrologyPoints = 0L;
    private long biospherePoints = 0L;
    private long atmospherePoints = 0L;
    private long thermalPoints = 0L;

    private boolean fullyRestored = false;
    /**
     * Sized 8 so epochs 1 to 7 index directly; index 0 is never written or read. Each epoch has
     * four material slots, numbered 0 to 3.
     */
    private final int[][] epochMaterials = new int[8][4];
    private final int[] epochWater = new int[8];

    /**
     * Out-of-range epoch or slot yields 0 instead of throwing.
     */
    public int materialSupplied(int epoch, int slot) {
        if (epoch < 1 || epoch > 7 || slot < 0 || slot >= 4) return 0;
        return epochMaterials[epoch][slot];
    }

    public int waterSupplied(int epoch) {
        if (epoch < 1 || epoch > 7) return 0;
        return epochWater[epoch];
    }

    /**
     * An out-of-range epoch counts as complete. Otherwise all four slots and the water counter
     * must each reach their targets.
     */
    public boolean materialStageComplete(int epoch) {
        if (epoch < 1 || epoch > 7) return true;
        for (int slot = 0; slot < 4; slot++) {
            if (epochMaterials[epoch][slot] < TerraformerEpochMaterials.target(epoch, slot)) return false;
        }
        return epochWater[epoch] >= TerraformerEpochMaterials.waterTarget(epoch);
    }

    public boolean supplyMaterial(int epoch, int slot) {
        return supplyMaterial(epoch, slot, 1);
    }

    /**
     * Only the epoch after the current one accepts deliveries, and at epoch 7 the min keeps 7
     * open; at 800,000 points (epoch 2) only epoch 3 is accepted. A delivery that would overshoot
     * is refused whole, with no partial fill: target 10, supplied 8, amount 3 leaves room 2, so it
     * returns false.
     */
    public boolean supplyMaterial(int epoch, int slot, int amount) {
        if (epoch != Math.min(7, getRestorationEpoch() + 1)
                || epoch < 1 || epoch > 7 || slot < 0 || slot >= 4 || amount <= 0) {
            return false;
        }

        int target = TerraformerEpochMaterials.target(epoch, slot);

        if (target - epochMaterials[epoch][slot] < amount) return false;

        epochMaterials[epoch][slot] += amount;
        setDirty();
        return true;
    }

    /**
     * Same next-epoch rule as materials, but excess water is clipped rather than refused: target
     * 1,000, held 900, amount 500 stores 1,000. Returns nothing, so callers cannot tell whether
     * water was taken.
     */
    public void supplyWater(int epoch, int amount) {
        if (amount <= 0
                || epoch != Math.min(7, getRestorationEpoch() + 1)
                || epoch < 1
                || epoch > 7) {
            return;
        }

        int target = TerraformerEpochMaterials.waterTarget(epoch);

        if (target <= 0) return;
        if (epochWater[epoch] >= target) return;

        epochWater[epoch] = Math.min(target, epochWater[epoch] + amount);

        setDirty();
    }

    /**
     * While the next epoch's deliveries are incomplete, points are held one below that epoch's
     * threshold so it cannot be reached; at epoch 2 with epoch 3 materials short the cap is
     * 1,199,999. At epoch 7, next is 8 and the machine cap applies.
     */
    private long materialGatedPointCap() {
        int next = getRestorationEpoch() + 1;
        if (next > 7 || materialStageComplete(next)) {
            return MACHINE_POINT_CAP;
        }

        return switch (next) {
            case 1 -> EPOCH_1_POINTS - 1L;
            case 2 -> EPOCH_2_POINTS - 1L;
            case 3 -> EPOCH_3_POINTS - 1L;
            case 4 -> EPOCH_4_POINTS - 1L;
            case 5 -> EPOCH_5_POINTS - 1L;
            case 6 -> EPOCH_6_POINTS - 1L;
            default -> EPOCH_7_POINTS - 1L;
        };
    }

    /**
     * Input is clamped to 0..7; unlocked epoch N allows up to one below epoch N+1's threshold, so
     * 3 gives 1,649,999, a negative value gives 299,999, and 7 or more gives the machine cap.
     */
    public static long pointCapForUnlockedEpoch(int unlockedEpoch) {
        return switch (Math.max(0, Math.min(7, unlockedEpoch))) {
            case 0 -> EPOCH_1_POINTS - 1L;
            case 1 -> EPOCH_2_POINTS - 1L;
            case 2 -> EPOCH_3_POINTS - 1L;
            case 3 -> EPOCH_4_POINTS - 1L;
            case 4 -> EPOCH_5_POINTS - 1L;
            case 5 -> EPOCH_6_POINTS - 1L;
            case 6 -> EPOCH_7_POINTS - 1L;
            default -> MACHINE_POINT_CAP;
        };
    }

    /**
     * Constants give overall, geology, hydrology, biosphere, atmosphere and thermal points in that
     * order; LAVA_TO_BASALT yields 4 overall, 2 geology and 2 thermal.
     */
    public enum RestorationAction {
        SAND_TO_COARSE_DIRT(1, 0, 0, 1, 0, 0),
        HYDRATED_SAND_TO_DIRT(2, 0, 1, 1, 0, 0),
        COARSE_DIRT_TO_DIRT(1, 0, 0, 1, 0, 0),
        DIRT_TO_GRASS(3, 0, 0, 3, 0, 0),
        TERRACOTTA_TO_COARSE_DIRT(2, 1, 0, 1, 0, 0),
        HYDRATED_TERRACOTTA_TO_DIRT(3, 1, 1, 1, 0, 0),
        SANDSTONE_TO_STONE(2, 2, 0, 0, 0, 0),
        LAVA_TO_BASALT(4, 2, 0, 0, 0, 2),
        BASALT_TO_WATER(4, 0, 3, 0, 0, 1);

        private final int overallPoints;
        private final int geologyPoints;
        private final int hydrologyPoints;
        private final int biospherePoints;
        private final int atmospherePoints;
        private final int thermalPoints;

        RestorationAction(
                int overallPoints,
                int geologyPoints,
                int hydrologyPoints,
                int biospherePoints,
                int atmospherePoints,
                int thermalPoints
        ) {
            this.overallPoints = overallPoints;
            this.geologyPoints = geologyPoints;
            this.hydrologyPoints = hydrologyPoints;
            this.biospherePoints = biospherePoints;
            this.atmospherePoints = atmospherePoints;
            this.thermalPoints = thermalPoints;
        }

        public int getOverallPoints() {
            return overallPoints;
        }

        public int getGeologyPoints() {
            return geologyPoints;
        }

        public int getHydrologyPoints() {
            return hydrologyPoints;
        }

        public int getBiospherePoints() {
            return biospherePoints;
        }

        public int getAtmospherePoints() {
            return atmospherePoints;
        }

        public int getThermalPoints() {
            return thermalPoints;
        }
    }

    private static PlanetRestorationData create() {
        return new PlanetRestorationData();
    }
    /**
     * Negative counters become 0 and the total is capped at 3,000,000; a set FullyRestored flag
     * forces the total to exactly 3,000,000, whatever was stored.
     */
    private static PlanetRestorationData load(
            CompoundTag tag,
            HolderLookup.Provider registries
    ) {
        PlanetRestorationData data = create();

        data.restorationPoints = Math.max(0L, tag.getLong("RestorationPoints"));

        data.geologyPoints = Math.max(0L, tag.getLong("GeologyPoints"));
        data.hydrologyPoints = Math.max(0L, tag.getLong("HydrologyPoints"));
        data.biospherePoints = Math.max(0L, tag.getLong("BiospherePoints"));
        data.atmospherePoints = Math.max(0L, tag.getLong("AtmospherePoints"));
        data.thermalPoints = Math.max(0L, tag.getLong("ThermalPoints"));

        data.fullyRestored = tag.getBoolean("FullyRestored");

        data.restorationPoints = Math.min(
                POINTS_FOR_FULL_RESTORATION,
                data.restorationPoints
        );

        if (data.fullyRestored) {
            data.restorationPoints = POINTS_FOR_FULL_RESTORATION;
        }

        // The version key picks the format; save always writes it, so only records saved before
        // material tracking take the else branch. Stored counts are clamped to 0..target.
        if (tag.contains("EpochMaterialsVersion")) {
            for (int epoch = 1; epoch <= 7; epoch++) {
                for (int slot = 0; slot < 4; slot++) {
                    data.epochMaterials[epoch][slot] = Math.max(
                            0,
                            Math.min(
                                    TerraformerEpochMaterials.target(epoch, slot),
                                    tag.getInt("EpochMaterial_" + epoch + "_" + slot)
                            )
                    );
                }
                data.epochWater[epoch] = Math.max(
                        0,
                        Math.min(
                                TerraformerEpochMaterials.waterTarget(epoch),
                                tag.getInt("EpochWater_" + epoch)
                        )
                );
            }
        } else {
            // Older saves without material data: treat every reached epoch as fully supplied
            int currentEpoch = data.getRestorationEpoch();
            // The epoch comes from the points loaded just above, so only reached epochs are
            // filled: 1,300,000 points gives epoch 3, filling epochs 1 to 3 and leaving epoch 4 to
            // be supplied.
            for (int epoch = 1; epoch <= currentEpoch; epoch++) {
                for (int slot = 0; slot < 4; slot++) {
                    data.epochMaterials[epoch][slot] = TerraformerEpochMaterials.target(epoch, slot);
                }
                data.epochWater[epoch] = TerraformerEpochMaterials.waterTarget(epoch);
            }
        }
        return data;
    }

    /**
     * Whatever level is passed, storage comes from the overworld, so every dimension shares one
     * record. Each call also refreshes the runtime snapshot, even for plain reads.
     */
    public static PlanetRestorationData get(ServerLevel level) {
        ServerLevel overworld = level.getServer().overworld();

        PlanetRestorationData data = overworld.getDataStorage().computeIfAbsent(
                FACTORY,
                DATA_NAME
        );

        refreshRuntimeSnapshot(overworld, data);

        return data;
    }

    /**
     * Awards an action's capped overall points; its subsystem points are only
     * added when the overall points actually rose.
     */
    public static void award(ServerLevel level, RestorationAction action) {
        award(level, action, 7);
    }

    /**
     * Does nothing once fully restored or at the machine cap.
     */
    public static void award(ServerLevel level, RestorationAction action, int maximumUnlockedEpoch) {
        if (action == null) return;

        PlanetRestorationData data = get(level);

        if (!data.canGenerateDirectRestorationPoints()) {
            return;
        }

        long before = data.restorationPoints;
        // The tighter of the material gate and the unlocked-epoch cap applies. At 299,998 points
        // with a cap of 299,999, DIRT_TO_GRASS gives min(max(299,998, 299,999), 300,001) =
        // 299,999, a rise of one.
        long epochCap = Math.min(data.materialGatedPointCap(), pointCapForUnlockedEpoch(maximumUnlockedEpoch));
        // Preserve points already earned above the cap, but never add beyond it.
        data.restorationPoints = Math.min(
                Math.max(data.restorationPoints, epochCap),
                data.restorationPoints + action.getOverallPoints()
        );
        // Subsystem points follow only a real rise; at 299,999 against that same cap the total
        // stays put and nothing is added.
        if (data.restorationPoints <= before) {
            return;
        }

        // Subsystem values are added in full even when the overall gain was clipped, as in the
        // one-point rise above.
        data.geologyPoints += action.getGeologyPoints();
        data.hydrologyPoints += action.getHydrologyPoints();
        data.biospherePoints += action.getBiospherePoints();
        data.atmospherePoints += action.getAtmospherePoints();
        data.thermalPoints += action.getThermalPoints();
        data.setDirty();

        refreshRuntimeSnapshot(level.getServer().overworld(), data);
    }

    /**
     * Awards capped points from planetary operations. The 300k-point final tail
     * is never granted here.
     */
    public static void awardPlanetaryOperation(ServerLevel level, int points) {
        awardPlanetaryOperation(level, points, 7);
    }

    /**
     * Uses the same capping as award but adds no subsystem points; dirty marking and snapshot
     * refresh happen only when the total changed.
     */
    public static void awardPlanetaryOperation(ServerLevel level, int points, int maximumUnlockedEpoch) {
        if (points <= 0) return;

        PlanetRestorationData data = get(level);
        if (!data.canGenerateDirectRestorationPoints()) return;

        long before = data.restorationPoints;
        long epochCap = Math.min(data.materialGatedPointCap(), pointCapForUnlockedEpoch(maximumUnlockedEpoch));
        data.restorationPoints = Math.min(
                Math.max(data.restorationPoints, epochCap),
                data.restorationPoints + points
        );

        if (data.restorationPoints != before) {
            data.setDirty();
            refreshRuntimeSnapshot(level.getServer().overworld(), data);
        }
    }

    /**
     * Adds atmosphere feedstock, saturating at Long.MAX_VALUE. Ignored once the
     * planet is fully restored.
     */
    public static void awardAtmosphereFeedstock(ServerLevel level, int points) {
        // Not gated by the machine cap, so feedstock keeps accumulating during final convergence,
        // which is where updateConvergenceProgress reads it.
        if (points <= 0) return;

        PlanetRestorationData data = get(level);
        if (data.fullyRestored) return;

        long safePoints = points;

        if (data.atmospherePoints > Long.MAX_VALUE - safePoints) {
            data.atmospherePoints = Long.MAX_VALUE;
        } else {
            data.atmospherePoints += safePoints;
        }

        data.setDirty();
        refreshRuntimeSnapshot(level.getServer().overworld(), data);
    }

    /**
     * Converts the final layer completion ratios (terrain, hydrology, atmosphere)
     * into the remaining 300,000 restoration points; atmosphere is the stored
     * feedstock relative to the Epoch 7 requirement. When all layers are
     * complete, the planet is marked fully restored.
     */
    public static void updateConvergenceProgress(
            ServerLevel level,
            int completedFinalChunks,
            int hydrologyCompleteChunks,
            int totalKnownChunks,
            boolean allFinalLayersComplete
    ) {
        PlanetRestorationData data = get(level);

        // Runs only once direct points have reached the machine cap.
        if (data.restorationPoints < MACHINE_POINT_CAP) {
            return;
        }

        boolean atmosphereComplete = data.meetsAtmosphereRequirementForEpoch(7);

        // Full restoration needs the caller's flag, at least 25,000 atmosphere feedstock, and at
        // least one known chunk.
        if (allFinalLayersComplete && atmosphereComplete && totalKnownChunks > 0) {
            data.restorationPoints = POINTS_FOR_FULL_RESTORATION;
            data.fullyRestored = true;
            data.setDirty();

            refreshRuntimeSnapshot(level.getServer().overworld(), data);
            return;
        }

        if (totalKnownChunks <= 0) {
            return;
        }

        // Chunk counts are clamped to 0..totalKnownChunks so one layer cannot supply more than its
        // third.
        long completedFinal = Math.max(0, Math.min(totalKnownChunks, completedFinalChunks));
        long completedHydrology = Math.max(0, Math.min(totalKnownChunks, hydrologyCompleteChunks));

        long atmosphereRequired = getAtmosphereRequirementForEpoch(7);
        long clampedAtmosphere = Math.min(atmosphereRequired, Math.max(0L, data.atmospherePoints));
        // Atmosphere is turned into chunk-equivalents so the three layers weigh equally: 12,500
        // feedstock with 200 known chunks gives 12,500 * 200 / 25,000 = 100.
        long completedAtmosphere = atmosphereRequired <= 0L
                ? totalKnownChunks
                : (clampedAtmosphere * totalKnownChunks) / atmosphereRequired;

        long completedUnits = completedFinal + completedHydrology + completedAtmosphere;
        long totalUnits = totalKnownChunks * 3L;

        // With 200 chunks, final 100, hydrology 200 and atmosphere 100 make 400 of 600 units, so
        // 300,000 * 400 / 600 = 200,000 and the target becomes 2,900,000.
        long convergencePoints = (FINAL_CONVERGENCE_POINT_POOL * completedUnits) / totalUnits;

        long target = MACHINE_POINT_CAP + convergencePoints;
        // Held at 2,999,999, so only the completion branch above can reach the full total.
        target = Math.min(POINTS_FOR_FULL_RESTORATION - 1L, target);

        // Only raises the total; a lower ratio from a later call never takes points away.
        if (target > data.restorationPoints) {
            data.restorationPoints = target;
            data.setDirty();

            refreshRuntimeSnapshot(level.getServer().overworld(), data);
        }
    }

    public long getRestorationPoints() {
        return restorationPoints;
    }

    public long getPointsForFullRestoration() {
        return POINTS_FOR_FULL_RESTORATION;
    }

    public long getMachinePointCap() {
        return MACHINE_POINT_CAP;
    }

    /**
     * With isFinalConvergence, splits every not-yet-restored state at the machine cap: below it
     * direct awards apply, at or above it convergence does.
     */
    public boolean canGenerateDirectRestorationPoints() {
        return !fullyRestored && restorationPoints < MACHINE_POINT_CAP;
    }

    public boolean isFinalConvergence() {
        return !fullyRestored && restorationPoints >= MACHINE_POINT_CAP;
    }

    public boolean isFullyRestored() {
        return fullyRestored;
    }

    /**
     * Without the flag the result stops at 99.999, so 2,999,999 or even 3,000,000 points still
     * reports below 100.
     */
    public double getRestorationPercent() {
        if (fullyRestored) {
            return 100.0D;
        }

        return Math.min(
                99.999D,
                restorationPoints * 100.0D / POINTS_FOR_FULL_RESTORATION
        );
    }

    /**
     * Checked from highest to lowest so the first match wins; 1,649,999 points is epoch 3.
     */
    public int getRestorationEpoch() {
        long points = restorationPoints;

        if (points >= EPOCH_7_POINTS) return 7;
        if (points >= EPOCH_6_POINTS) return 6;
        if (points >= EPOCH_5_POINTS) return 5;
        if (points >= EPOCH_4_POINTS) return 4;
        if (points >= EPOCH_3_POINTS) return 3;
        if (points >= EPOCH_2_POINTS) return 2;
        if (points >= EPOCH_1_POINTS) return 1;

        return 0;
    }

    public String getRestorationStageName() {
        if (fullyRestored) {
            return "Fully Restored";
        }

        return switch (getRestorationEpoch()) {
            case 0 -> "Dormant";
            case 1 -> "Initial Recovery";
            case 2 -> "Regional Recovery";
            case 3 -> "Geological Recovery";
            case 4 -> "Hydrological Recovery";
            case 5 -> "Biosphere Expansion";
            case 6 -> "Late Restoration";
            default -> "Final Convergence";
        };
    }

    /**
     * Atmosphere feedstock required for each epoch; epochs below 2 need none.
     */
    public static long getAtmosphereRequirementForEpoch(int epoch) {
        return switch (epoch) {
            case 2 -> ATMOSPHERE_EPOCH_2_REQUIRED;
            case 3 -> ATMOSPHERE_EPOCH_3_REQUIRED;
            case 4 -> ATMOSPHERE_EPOCH_4_REQUIRED;
            case 5 -> ATMOSPHERE_EPOCH_5_REQUIRED;
            case 6 -> ATMOSPHERE_EPOCH_6_REQUIRED;
            case 7 -> ATMOSPHERE_EPOCH_7_REQUIRED;
            default -> 0L;
        };
    }

    public static boolean meetsAtmosphereRequirementForEpoch(int epoch, long atmospherePoints) {
        return Math.max(0L, atmospherePoints) >= getAtmosphereRequirementForEpoch(epoch);
    }

    public boolean meetsAtmosphereRequirementForEpoch(int epoch) {
        return meetsAtmosphereRequirementForEpoch(epoch, this.atmospherePoints);
    }

    /**
     * The epoch comes from the caller, not from the stored points; at epoch 7 the name also
     * depends on atmosphere feedstock reaching 25,000.
     */
    public String getAtmosphereStageName(int activePlanetEpoch) {
        return switch (Math.max(0, Math.min(7, activePlanetEpoch))) {
            case 0 -> "Dead Atmosphere";
            case 1 -> "Primordial Atmosphere";
            case 2 -> "Trace Atmosphere";
            case 3 -> "Thin Atmosphere";
            case 4 -> "Developing Atmosphere";
            case 5 -> "Oxygen-Bearing Atmosphere";
            case 6 -> "Near-Breathable Atmosphere";
            default -> meetsAtmosphereRequirementForEpoch(7)
                    ? "Stable / Breathable Atmosphere"
                    : "Near-Stable Atmosphere";
        };
    }

    /**
     * Needs both the caller's epoch at 7 or above and at least 25,000 feedstock.
     */
    public boolean isAtmosphereBreathable(int activePlanetEpoch) {
        return activePlanetEpoch >= 7 && meetsAtmosphereRequirementForEpoch(7);
    }

    public long getGeologyPoints() {
        return geologyPoints;
    }

    public long getHydrologyPoints() {
        return hydrologyPoints;
    }

    public long getBiospherePoints() {
        return biospherePoints;
    }

    public long getAtmospherePoints() {
        return atmospherePoints;
    }

    public long getThermalPoints() {
        return thermalPoints;
    }

    /**
     * Debug helper: sets the planet to the machine cap without granting
     * subsystem points and clears the fully restored state.
     */
    public static void debugPrepareHydrologyTest(ServerLevel level) {
        ServerLevel overworld = level.getServer().overworld();
        PlanetRestorationData data = get(overworld);

        // At exactly the cap direct awards stop and isFinalConvergence turns true, so afterwards
        // only updateConvergenceProgress moves the total. Material and water deliveries are left
        // as they were.
        data.restorationPoints = MACHINE_POINT_CAP;
        data.fullyRestored = false;

        data.setDirty();

        refreshRuntimeSnapshot(overworld, data);
    }

    /**
     * Calls get only for its side effect of refreshing the snapshot; the returned instance is
     * discarded.
     */
    public static void refreshRuntimeSnapshot(ServerLevel level) {
        get(level);
    }

    /**
     * Restores the same values as the field initializers.
     */
    public static void clearRuntimeSnapshot() {
        runtimeRestorationPercent = 0.0D;
        runtimeWorldSeed = 0L;
        runtimeFullyRestored = false;
    }

    /**
     * Three separate volatile writes, so a reader on another thread can see the new seed alongside
     * the old percent or flag between them.
     */
    private static void refreshRuntimeSnapshot(
            ServerLevel overworld,
            PlanetRestorationData data
    ) {
        runtimeWorldSeed = overworld.getSeed();
        runtimeRestorationPercent = data.getRestorationPercent();
        runtimeFullyRestored = data.isFullyRestored();
    }

    public static double getRuntimeRestorationPercent() {
        return runtimeRestorationPercent;
    }

    public static long getRuntimeWorldSeed() {
        return runtimeWorldSeed;
    }

    public static boolean isRuntimeFullyRestored() {
        return runtimeFullyRestored;
    }

    /**
     * Key names must match those read in load. All seven epochs are always written, together with
     * the version key that load uses to choose the material format.
     */
    @Override
    public CompoundTag save(
            CompoundTag tag,
            HolderLookup.Provider registries
    ) {
        tag.putLong("RestorationPoints", restorationPoints);

        tag.putLong("GeologyPoints", geologyPoints);
        tag.putLong("HydrologyPoints", hydrologyPoints);
        tag.putLong("BiospherePoints", biospherePoints);
        tag.putLong("AtmospherePoints", atmospherePoints);
        tag.putLong("ThermalPoints", thermalPoints);

        tag.putBoolean("FullyRestored", fullyRestored);
        tag.putInt("EpochMaterialsVersion", 1);
        for (int epoch = 1; epoch <= 7; epoch++) {
            for (int slot = 0; slot < 4; slot++) {
                tag.putInt("EpochMaterial_" + epoch + "_" + slot, epochMaterials[epoch][slot]);
            }
            tag.putInt("EpochWater_" + epoch, epochWater[epoch]);
        }
        return tag;
    }
}
