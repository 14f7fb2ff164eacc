/*
 * Simulates each player's core body temperature once per tickPlayer call and turns it into status
 * effects, periodic damage and a status snapshot. An ambient temperature is built from the healthy
 * target biome's path, time of day, local thermal epoch, sky access, underground depth, altitude,
 * rain, water, wetness, lava and fire, and an intact habitat can then pull it toward 22°C. From
 * that ambient value and the player's thermal gear a target core temperature and a drift rate are
 * derived, and the stored body temperature moves that fraction of the way toward the target.
 * Per-player state lives in one static map keyed by UUID, shared by all calls, pruned by a
 * throttled cleanup and dropped by clearPlayer.
 */
package com.solnonex.planetaryterraforming.survival;

import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.item.ThermalEquipment;
import com.solnonex.planetaryterraforming.lifesupport.TerraformerLifeSupportRuntime;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationPhysicalRules;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.material.FluidState;

/**
 * Server-side temperature survival simulation.
 *
 * <p>Body temperature is the true stored value measured in Celsius. A normal human is 37.0°C.
 * If body temperature drops below 35°C, the player becomes cold. If it drops to 32°C or
 * below, the player becomes hypothermic. If it rises to 39°C or above, the player becomes
 * overheating. If it rises to 41°C or above, the player enters heatstroke.</p>
 *
 * <p>The ambient temperature changes with the day/night cycle. During daylight a world can become
 * a hot desert. During nighttime it can become freezing even in deserts. Terraformer epoch strength
 * affects the amplitude of those day/night swings.</p>
 *
 * <p>The Survival Trial start grace and crash-ship life-support grace suppress temperature
 * damage/effects, but they do not freeze the temperature calculation itself. Body temperature keeps
 * moving gradually during the grace, so a player does not instantly appear at the true biome
 * temperature the moment the countdown expires.</p>
 */
public final class TemperatureSurvivalRuntime {
    public static final double NORMAL_BODY_TEMP_C = 37.0D;
    /**
     * Thresholds are compared against the body temperature rounded to one decimal: 35 is an
     * exclusive lower bound for Stable, while 32, 39 and 41 are inclusive.
     */
    private static final double SAFE_LOW_C = 35.0D;
    private static final double HYPOTHERMIA_C = 32.0D;
    private static final double SAFE_HIGH_C = 39.0D;
    private static final double HEATSTROKE_C = 41.0D;

    /**
     * Counted in consecutive extreme tickPlayer calls, not in real time: calls one to four deal no
     * damage, the first hit lands on the eighth call, and further hits land every fourth call
     * after that.
     */
    private static final int EXTREME_DAMAGE_GRACE_SECONDS = 4;
    private static final int EXTREME_DAMAGE_INTERVAL_SECONDS = 4;
    private static final float EXTREME_DAMAGE = 1.0F;

    /**
     * Entries are created lazily on a player's first tick and removed by clearPlayer or by
     * cleanupOldStates once a player has gone unseen for more than 2400 game ticks.
     */
    private static final Map<UUID, TemperatureState> PLAYER_STATES = new HashMap<>();
    /**
     * Long.MIN_VALUE means no cleanup has run yet, so the first tick always prunes; the explicit
     * check also avoids an overflowing subtraction.
     */
    private static long lastCleanupGameTime = Long.MIN_VALUE;

    private TemperatureSurvivalRuntime() {
    }

    /**
     * The order of steps matters: wetness is updated before ambient is computed, the habitat
     * adjusts ambient before the target is derived, and damage bookkeeping runs even during grace.
     * The returned status reflects the values after this call's update.
     */
    public static TemperatureStatus tickPlayer(ServerPlayer player, int globalEpoch) {
        ServerLevel level = player.serverLevel();
        long gameTime = level.getGameTime();
        cleanupOldStates(gameTime);

        UUID uuid = player.getUUID();
        TemperatureState state = PLAYER_STATES.computeIfAbsent(uuid, ignored -> new TemperatureState());

        // A player absent for more than 1200 ticks restarts at 37°C and dry, with no carried-over
        // extreme counter. The sentinel check keeps a fresh state from computing gameTime minus
        // Long.MIN_VALUE, which would overflow.
        if (state.lastSeenGameTime != Long.MIN_VALUE && gameTime - state.lastSeenGameTime > 1_200L) {
            state.reset();
        }
        state.lastSeenGameTime = gameTime;

        BlockPos pos = player.blockPosition();
        int effectiveEpoch = TerraformerLifeSupportRuntime.getLocalThermalEpoch(player, globalEpoch);
        // True only when the local epoch exceeds the global epoch clamped to 0..7; for example,
        // global 9 against local 7 reports not buffered.
        boolean terraformerBuffered = effectiveEpoch > clampEpoch(globalEpoch);

        // Climate is keyed to the healthy target biome at the player's position rather than the
        // biome currently placed there.
        Holder<Biome> healthyTarget = PlanetRestorationPhysicalRules.getHealthyTargetBiomeHolder(level, pos.getX(), pos.getY(), pos.getZ());
        String healthyBiomePath = getBiomePath(healthyTarget);

        boolean sky = level.canSeeSky(pos.above());
        UndergroundShelterRuntime.ShelterStatus shelter = UndergroundShelterRuntime.getShelterStatus(player);
        boolean inWater = player.isInWater();
        // Rain counts only where the block above the player's head sees the sky, so roofed players
        // never get the rain chill or the rain wetting.
        boolean rainingAtFeet = sky && level.isRainingAt(pos);
        boolean inLava = player.isInLava();
        boolean onFire = player.isOnFire();
        // Returns 0 while in lava, so the flat +45 in-lava bonus is not stacked with proximity
        // heat.
        double nearbyLavaHeat = calculateNearbyLavaHeatC(level, pos, inLava);

        // Running this first means water or rain entered on this call already chills the ambient
        // value and speeds the drift.
        updateWetness(state, inWater, rainingAtFeet);

        double ambientTempC = calculateAmbientTemperatureC(
            level,
            pos,
            healthyBiomePath,
            effectiveEpoch,
            sky,
            inWater,
            rainingAtFeet,
            inLava,
            onFire,
            nearbyLavaHeat,
            state.wetnessPercent,
            shelter.strength()
        );

        // Emergency Habitat creates a controlled shelter environment.  This is
        // deliberately still part of the single body-temperature system: the habitat
        // changes local ambient temperature, suppresses weather exposure, and gradually
        // removes clothing wetness, while the player's equipped thermal gear continues to
        // bias their body-temperature target.  Lava and fire remain capable of overriding
        // the shelter climate.
        HabitatLifeSupportRuntime.Environment habitat = HabitatLifeSupportRuntime.getEnvironment(player);
        // Climate control scales linearly with pressure up to 95%. For example, fraction 1.0 at
        // 47.5% pressure gives 0.5, which moves an ambient of 0°C to 11°C. Clearing sky and rain
        // affects only the drift rate and the reported shelter, because ambient was already
        // computed with the real values.
        if (habitat.insideHabitat() && habitat.sealIntact()) {
            double climateControl = habitat.climateControlFraction() * Math.min(1.0D, habitat.pressurePercent() / 95.0D);
            if (!inLava && !onFire) {
                ambientTempC += (22.0D - ambientTempC) * climateControl;
            }
            sky = false;
            rainingAtFeet = false;
            // This drain of up to 8 points per call comes on top of the 4-point dry-off in
            // updateWetness.
            state.wetnessPercent = Math.max(0.0D, state.wetnessPercent - 8.0D * climateControl);
        }

        ThermalEquipment.ThermalProfile thermalProfile = ThermalEquipment.getPlayerThermalProfile(player);
        double targetBodyTempC = calculateTargetCoreTemperatureC(ambientTempC, thermalProfile);
        double driftRate = calculateBodyDriftRate(
            ambientTempC,
            sky,
            inWater,
            rainingAtFeet,
            state.wetnessPercent,
            thermalProfile,
            shelter.strength()
        );
        // Exponential approach: a body at 37 with a target of 30 and a rate of 0.05 moves to
        // 36.65.
        state.bodyTemperatureC = state.bodyTemperatureC + (targetBodyTempC - state.bodyTemperatureC) * driftRate;
        // The clamp bounds the stored value even if the target lies beyond it, for example
        // 37+8+bias in extreme heat.
        state.bodyTemperatureC = clamp(state.bodyTemperatureC, 27.0D, 45.0D);

        ThermalCondition condition = classifyBodyTemperature(state.bodyTemperatureC);
        // Grace protects the player from effects and damage, but body heat still has
        // to converge toward the real environment.
        boolean graceActive = SurvivalGracePeriod.isActive(player)
            || StarterCrashShipRuntime.isLifeSupportActive(player);

        // During grace only the visible penalties are skipped; the body temperature above has
        // already converged this call.
        if (!graceActive) {
            applyConditionEffects(player, condition);
        }

        // Called even in grace so the extreme counter is zeroed and damage timing restarts when
        // grace ends.
        applyExtremeDamage(player, state, condition, graceActive);

        // A player counts as sheltered whenever the sky is blocked or a sealed habitat cleared it,
        // regardless of how shallow the cover is.
        return new TemperatureStatus(
            state.bodyTemperatureC,
            ambientTempC,
            state.wetnessPercent,
            condition.displayName,
            condition.dangerLevel,
            effectiveEpoch,
            terraformerBuffered,
            !sky,
            healthyBiomePath
        );
    }

    /**
     * The next tick for this UUID creates a fresh state at 37°C with no wetness.
     */
    public static void clearPlayer(UUID uuid) {
        PLAYER_STATES.remove(uuid);
    }

    /**
     * Heat sources are added after every chill, so lava and fire dominate cold conditions rather
     * than being offset by them.
     */
    private static double calculateAmbientTemperatureC(
        ServerLevel level,
        BlockPos pos,
        String healthyBiomePath,
        int effectiveEpoch,
        boolean sky,
        boolean inWater,
        boolean rainingAtFeet,
        boolean inLava,
        boolean onFire,
        double nearbyLavaHeat,
        double wetnessPercent,
        double undergroundShelterStrength
    ) {
        double biomeBase = getBiomeBaseTemperatureC(healthyBiomePath);
        double solarSwing = getSolarAmplitudeC(effectiveEpoch) * getBiomeSwingMultiplier(healthyBiomePath);
        // floorMod maps negative or multi-day times into 0..23999.
        long dayTime = Math.floorMod(level.getDayTime(), 24_000L);

        // Day is warm, night is cold. The cosine gives smooth day/night transitions.
        double dayFactor = Math.cos(((dayTime - 6_000.0D) / 24_000.0D) * Math.PI * 2.0D);
        // dayFactor is 1 at time 6000, -1 at 18000 and 0 at 0 and 12000. For a desert at epoch 0
        // the swing is 38×1.1=41.8, giving 75.8°C at peak and -7.8°C at the trough with open sky.
        double dayNightOffset = solarSwing * dayFactor;

        double temperature;
        if (sky) {
            temperature = biomeBase + dayNightOffset;
        } else {
            // Shallow tunnels get some sun leakage; deeper shelters pull toward a steady
            // 18°C and damp the day/night swing further.
            double deepShelter = clamp(undergroundShelterStrength, 0.0D, 1.0D);
            // The lerp factor runs from 0.35 with no shelter to 0.80 at full shelter. A desert
            // base of 34 under full shelter becomes 34+(18-34)×0.8=21.2, and its swing is scaled
            // by 0.15×0.2=0.03.
            double undergroundBase = lerp(biomeBase, 18.0D, 0.35D + 0.45D * deepShelter);
            double undergroundSwing = dayNightOffset * (0.15D * (1.0D - 0.80D * deepShelter));
            temperature = undergroundBase + undergroundSwing;
        }

        int seaLevel = level.getSeaLevel();
        int altitudeAboveSea = pos.getY() - seaLevel;
        // Above sea level plus 16 the air cools 0.06°C per block, so 66 blocks above sea level
        // costs 3°C. Below sea level minus 24 it warms 0.025°C per block, capped at 4°C from 184
        // blocks below sea level.
        if (altitudeAboveSea > 16) {
            temperature -= (altitudeAboveSea - 16) * 0.06D;
        } else if (altitudeAboveSea < -24) {
            temperature += Math.min(4.0D, (-24 - altitudeAboveSea) * 0.025D);
        }

        if (rainingAtFeet) {
            temperature -= 2.5D;
        }

        if (inWater) {
            temperature -= 6.0D;
        }

        // Wet clothing adds up to 3°C of chill at 100% wetness, but only when the air is already
        // below 20°C.
        if (temperature < 20.0D && wetnessPercent > 0.0D) {
            temperature -= 3.0D * (wetnessPercent / 100.0D);
        }

        temperature += nearbyLavaHeat;

        if (onFire) {
            temperature += 18.0D;
        }

        if (inLava) {
            temperature += 45.0D;
        }

        return temperature;
    }

    /**
     * Scans a box of ±5 horizontally and ±3 vertically, restricted to a sphere of radius 5 and
     * excluding the player's own block. Unloaded chunks are skipped, and the heat depends only on
     * the nearest lava found.
     */
    private static double calculateNearbyLavaHeatC(ServerLevel level, BlockPos pos, boolean inLava) {
        if (inLava) {
            return 0.0D;
        }

        int radius = 5;
        int verticalRadius = 3;
        double nearestDistanceSquared = Double.POSITIVE_INFINITY;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        for (int dy = -verticalRadius; dy <= verticalRadius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    double distanceSquared = dx * dx + dy * dy + dz * dz;
                    // Positions no closer than the best lava so far are skipped before any world
                    // lookup, so only strictly nearer lava can replace the current nearest.
                    if (distanceSquared <= 0.0D || distanceSquared > radius * radius || distanceSquared >= nearestDistanceSquared) {
                        continue;
                    }

                    mutable.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    if (!level.hasChunkAt(mutable)) {
                        continue;
                    }

                    FluidState fluid = level.getFluidState(mutable);
                    if (!fluid.is(FluidTags.LAVA)) {
                        continue;
                    }

                    nearestDistanceSquared = distanceSquared;
                    // A squared distance of 1 is the closest any scanned block can be, so the scan
                    // stops early with the maximum heat.
                    if (nearestDistanceSquared <= 1.0D) {
                        return 40.0D;
                    }
                }
            }
        }

        // When no lava is found the distance stays infinite.
        if (!Double.isFinite(nearestDistanceSquared)) {
            return 0.0D;
        }

        // Bands by true distance: a squared distance of 2 (about 1.41) gives 40, 4 gives 30, 9
        // gives 20, 16 gives 12, and 25 (distance 5) gives 6.
        double distance = Math.sqrt(nearestDistanceSquared);
        if (distance <= 1.5D) {
            return 40.0D;
        }
        if (distance <= 2.5D) {
            return 30.0D;
        }
        if (distance <= 3.5D) {
            return 20.0D;
        }
        if (distance <= 4.5D) {
            return 12.0D;
        }
        return 6.0D;
    }

    /**
     * This is the day/night swing amplitude. It shrinks as the thermal epoch rises.
     */
    private static double getSolarAmplitudeC(int epoch) {
        // Epochs below 0 use the epoch-0 swing, and epochs of 7 or more use the default 12.
        return switch (clampEpoch(epoch)) {
            case 0 -> 38.0D;
            case 1 -> 34.0D;
            case 2 -> 30.0D;
            case 3 -> 26.0D;
            case 4 -> 22.0D;
            case 5 -> 18.0D;
            case 6 -> 15.0D;
            default -> 12.0D;
        };
    }

    /**
     * The first match wins, so "frozen_ocean" hits the ocean test and gets 0.70 before the frozen
     * check is reached. Any path with desert or badlands gets 1.10.
     */
    private static double getBiomeSwingMultiplier(String healthyBiomePath) {
        String biome = healthyBiomePath.toLowerCase(Locale.ROOT);

        if (biome.contains("desert") || biome.contains("badlands")) {
            return 1.10D;
        }

        if (biome.contains("ocean") || biome.contains("river")) {
            return 0.70D;
        }

        if (biome.contains("jungle") || biome.contains("swamp")) {
            return 0.80D;
        }

        if (biome.contains("snow") || biome.contains("frozen") || biome.contains("ice_spikes")) {
            return 0.90D;
        }

        return 1.0D;
    }

    /**
     * Baseline biome temperature in Celsius before time-of-day, elevation, water, rain, wetness,
     * shelter, lava and fire modify the exposed temperature.
     */
    private static double getBiomeBaseTemperatureC(String healthyBiomePath) {
        // Order decides overlapping names. "snowy_taiga" and "snowy_plains" match snowy for -6
        // before taiga or plains are checked. "windswept_savanna" is tested before the general
        // windswept case. Plain ocean, deep_ocean, river and grove match only exactly, so
        // "cherry_grove" reaches the meadow case for 12. Unmatched paths fall back to 18.
        String biome = healthyBiomePath.toLowerCase(Locale.ROOT);

        if (biome.contains("deep_frozen_ocean") || biome.contains("frozen_ocean") || biome.contains("frozen_river")
            || biome.contains("ice_spikes") || biome.contains("snowy") || biome.contains("frozen_peaks")
            || biome.equals("grove") || biome.contains("jagged_peaks")) {
            return -6.0D;
        }

        if (biome.contains("windswept_savanna")) {
            return 24.0D;
        }

        if (biome.contains("stony_peaks") || biome.contains("windswept")) {
            return 6.0D;
        }

        if (biome.contains("stony_shore")) {
            return 12.0D;
        }

        if (biome.contains("cold_ocean") || biome.contains("taiga")) {
            return 8.0D;
        }

        if (biome.contains("meadow") || biome.contains("cherry_grove")) {
            return 12.0D;
        }

        if (biome.contains("mushroom") || biome.contains("deep_dark") || biome.contains("dripstone_caves")
            || biome.contains("lush_caves")) {
            return 15.0D;
        }

        if (biome.contains("forest")) {
            return 16.0D;
        }

        if (biome.contains("plains") || biome.contains("beach") || biome.equals("ocean")
            || biome.equals("deep_ocean") || biome.equals("river")) {
            return 18.0D;
        }

        if (biome.contains("lukewarm_ocean")) {
            return 22.0D;
        }

        if (biome.contains("swamp")) {
            return 24.0D;
        }

        if (biome.contains("warm_ocean")) {
            return 26.0D;
        }

        if (biome.contains("jungle")) {
            return 28.0D;
        }

        if (biome.contains("savanna")) {
            return 30.0D;
        }

        if (biome.contains("badlands")) {
            return 32.0D;
        }

        if (biome.contains("desert")) {
            return 34.0D;
        }

        return 18.0D;
    }

    /**
     * A null holder or one without a registry key yields "plains", which maps to a base of 18°C
     * and a swing multiplier of 1.0.
     */
    private static String getBiomePath(Holder<Biome> healthyTarget) {
        if (healthyTarget == null) {
            return "plains";
        }

        return healthyTarget.unwrapKey()
            .map(key -> key.location().getPath())
            .orElse("plains");
    }

    /**
     * Between 15 and 28°C ambient there is no deviation. Below 15 the target drops 0.22°C per
     * degree, capped at -10. Above 28 it rises 0.20°C per degree, capped at +8. For example, at
     * -5°C the deviation is -4.4, and with a cold protection of 0.5 the target becomes 34.8 before
     * the bias is added.
     */
    private static double calculateTargetCoreTemperatureC(
        double ambientTempC,
        ThermalEquipment.ThermalProfile thermalProfile
    ) {
        double deltaC;
        if (ambientTempC < 15.0D) {
            deltaC = -Math.min(10.0D, (15.0D - ambientTempC) * 0.22D);
        } else if (ambientTempC > 28.0D) {
            deltaC = Math.min(8.0D, (ambientTempC - 28.0D) * 0.20D);
        } else {
            deltaC = 0.0D;
        }

        double targetCoreC = NORMAL_BODY_TEMP_C + deltaC;

        ThermalEquipment.ThermalProfile profile = thermalProfile == null
            ? ThermalEquipment.ThermalProfile.NONE
            : thermalProfile;
        // A protection of 1.0 removes the deviation entirely; the bias added below is not scaled
        // by protection.
        if (targetCoreC < NORMAL_BODY_TEMP_C) {
            targetCoreC = NORMAL_BODY_TEMP_C + (targetCoreC - NORMAL_BODY_TEMP_C) * (1.0D - profile.coldProtection());
        } else if (targetCoreC > NORMAL_BODY_TEMP_C) {
            targetCoreC = NORMAL_BODY_TEMP_C + (targetCoreC - NORMAL_BODY_TEMP_C) * (1.0D - profile.heatProtection());
        }

        // The equipment bias applies fully only when the surrounding environment is a
        // thermal threat; in a comfortable environment it is scaled down to a quarter.
        boolean severeThermalEnvironment = ambientTempC < 15.0D || ambientTempC > 28.0D;
        double biasScale = severeThermalEnvironment ? 1.0D : 0.25D;
        return targetCoreC + profile.temperatureBiasC() * biasScale;
    }

    /**
     * All multipliers compound. At 0°C in water with full wetness: 0.012×1.5=0.018, ×2.8=0.0504,
     * ×2.5=0.126, which is then capped to 0.1.
     */
    private static double calculateBodyDriftRate(
        double ambientTempC,
        boolean sky,
        boolean inWater,
        boolean rainingAtFeet,
        double wetnessPercent,
        ThermalEquipment.ThermalProfile thermalProfile,
        double undergroundShelterStrength
    ) {
        // Fractional movement toward the target temperature per update. Kept small so
        // body temperature changes gradually rather than snapping to the target.
        double rate = 0.012D;

        // Full shelter leaves 0.012×0.7×0.65≈0.0055, slowing both chilling and recovery
        // underground.
        if (!sky) {
            rate *= 0.70D;
            rate *= 1.0D - 0.35D * clamp(undergroundShelterStrength, 0.0D, 1.0D);
        }

        if (ambientTempC <= 5.0D || ambientTempC >= 40.0D) {
            rate *= 1.5D;
        }

        // This stacks on the previous factor, so ambient -20°C gives 0.012×1.5×1.4=0.0252.
        if (ambientTempC <= -15.0D || ambientTempC >= 55.0D) {
            rate *= 1.4D;
        }

        // Water and rain are mutually exclusive here, with water winning, matching the order in
        // updateWetness.
        if (inWater) {
            rate *= 2.8D;
        } else if (rainingAtFeet) {
            rate *= 1.7D;
        }

        if (ambientTempC < 20.0D && wetnessPercent > 0.0D) {
            rate *= 1.0D + 1.5D * (wetnessPercent / 100.0D);
        }

        ThermalEquipment.ThermalProfile profile = thermalProfile == null
            ? ThermalEquipment.ThermalProfile.NONE
            : thermalProfile;
        if (ambientTempC < 15.0D) {
            rate *= 1.0D - profile.coldProtection() * 0.35D;
        } else if (ambientTempC > 28.0D) {
            rate *= 1.0D - profile.heatProtection() * 0.35D;
        }

        // In a comfortable environment, bring the body back toward normal at a rate of at
        // least 2.5% per update; the overall rate is capped at 10%.
        if (ambientTempC >= 15.0D && ambientTempC <= 28.0D) {
            // The floor applies after all reductions, including shelter and protection, so
            // recovery in comfortable air never drops below 2.5% per call.
            rate = Math.max(rate, 0.025D);
        }
        return Math.min(0.100D, rate);
    }

    /**
     * Water reaches full wetness in three calls and rain in seven, while drying from full takes 25
     * dry calls unless a habitat drains it faster.
     */
    private static void updateWetness(TemperatureState state, boolean inWater, boolean rainingAtFeet) {
        if (inWater) {
            state.wetnessPercent = Math.min(100.0D, state.wetnessPercent + 35.0D);
            return;
        }

        if (rainingAtFeet) {
            state.wetnessPercent = Math.min(100.0D, state.wetnessPercent + 15.0D);
            return;
        }

        state.wetnessPercent = Math.max(0.0D, state.wetnessPercent - 4.0D);
    }

    private static ThermalCondition classifyBodyTemperature(double bodyTemperatureC) {
        // Rounding makes the condition agree with a one-decimal display: 34.96 reads as 35.0 and
        // is Stable, and 31.96 reads as 32.0 and is Hypothermia.
        double displayBody = Math.round(bodyTemperatureC * 10.0D) / 10.0D;

        if (displayBody <= HYPOTHERMIA_C) {
            return ThermalCondition.HYPOTHERMIA;
        }

        if (displayBody < SAFE_LOW_C) {
            return ThermalCondition.COLD;
        }

        if (displayBody >= HEATSTROKE_C) {
            return ThermalCondition.HEATSTROKE;
        }

        if (displayBody >= SAFE_HIGH_C) {
            return ThermalCondition.OVERHEATING;
        }

        return ThermalCondition.STABLE;
    }

    private static void applyConditionEffects(ServerPlayer player, ThermalCondition condition) {
        switch (condition) {
            case STABLE -> {
            }
            case COLD -> {
                applyShortEffect(player, MobEffects.MOVEMENT_SLOWDOWN, 0);
                applyShortEffect(player, MobEffects.DIG_SLOWDOWN, 0);
            }
            case HYPOTHERMIA -> {
                applyShortEffect(player, MobEffects.MOVEMENT_SLOWDOWN, 1);
                applyShortEffect(player, MobEffects.DIG_SLOWDOWN, 0);
                applyShortEffect(player, MobEffects.WEAKNESS, 0);
            }
            case OVERHEATING -> {
                applyShortEffect(player, MobEffects.WEAKNESS, 0);
            }
            case HEATSTROKE -> {
                applyShortEffect(player, MobEffects.WEAKNESS, 1);
                applyShortEffect(player, MobEffects.MOVEMENT_SLOWDOWN, 0);
            }
        }
    }

    private static void applyShortEffect(ServerPlayer player, net.minecraft.core.Holder<MobEffect> effect, int amplifier) {
        // Lasts 40 ticks and is reapplied on every non-grace call, so it stays active while the
        // condition holds. The flags mark the effect as ambient, hide its particles and show its
        // icon; amplifier 0 is level I.
        player.addEffect(new MobEffectInstance(effect, 40, amplifier, true, false, true));
    }

    private static void applyExtremeDamage(
        ServerPlayer player,
        TemperatureState state,
        ThermalCondition condition,
        boolean grace
    ) {
        // Resetting here means the four-call delay applies again after grace instead of damaging
        // at once.
        if (grace) {
            state.extremeSeconds = 0;
            return;
        }

        boolean extreme = condition == ThermalCondition.HYPOTHERMIA || condition == ThermalCondition.HEATSTROKE;
        if (!extreme) {
            state.extremeSeconds = 0;
            return;
        }

        state.extremeSeconds++;
        if (state.extremeSeconds <= EXTREME_DAMAGE_GRACE_SECONDS) {
            return;
        }

        int secondsPastGrace = state.extremeSeconds - EXTREME_DAMAGE_GRACE_SECONDS;
        // With grace 4 and interval 4, counter 5 gives 1, which is skipped, and counter 8 gives 4,
        // which deals damage.
        if (secondsPastGrace % EXTREME_DAMAGE_INTERVAL_SECONDS != 0) {
            return;
        }

        // Uses the generic damage source for 1.0 health, half a heart.
        player.hurt(player.serverLevel().damageSources().generic(), EXTREME_DAMAGE);
    }

    private static void cleanupOldStates(long gameTime) {
        // Pruning runs at most once per 1200 ticks, and a state is removed only after more than
        // 2400 ticks unseen, so the reset window in tickPlayer triggers first.
        if (lastCleanupGameTime != Long.MIN_VALUE && gameTime - lastCleanupGameTime < 1_200L) {
            return;
        }

        lastCleanupGameTime = gameTime;
        // Entries whose last-seen time is still the sentinel are never pruned.
        PLAYER_STATES.entrySet().removeIf(entry -> entry.getValue().lastSeenGameTime != Long.MIN_VALUE
            && gameTime - entry.getValue().lastSeenGameTime > 2_400L);
    }

    private static int clampEpoch(int epoch) {
        return Math.max(0, Math.min(7, epoch));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double lerp(double start, double end, double factor) {
        return start + (end - start) * factor;
    }

    /**
     * A read-only snapshot for callers. conditionName carries the enum's display text, dangerLevel
     * is 0 to 2, and sheltered is simply the inverse of the final sky flag.
     */
    public record TemperatureStatus(
        double bodyTemperatureC,
        double ambientTemperatureC,
        double wetnessPercent,
        String conditionName,
        int dangerLevel,
        int effectiveThermalEpoch,
        boolean terraformerBuffered,
        boolean sheltered,
        String healthyBiomePath
    ) {
    }

    /**
     * Cold and Overheating are danger level 1; Hypothermia and Heatstroke are level 2 and are the
     * only conditions applyExtremeDamage counts.
     */
    private enum ThermalCondition {
        STABLE("Stable", 0),
        COLD("Cold", 1),
        HYPOTHERMIA("HYPOTHERMIA", 2),
        OVERHEATING("Overheating", 1),
        HEATSTROKE("HEATSTROKE", 2);

        private final String displayName;
        private final int dangerLevel;

        ThermalCondition(String displayName, int dangerLevel) {
            this.displayName = displayName;
            this.dangerLevel = dangerLevel;
        }
    }

    /**
     * Mutable per-player state, read and written only through tickPlayer and its helpers.
     */
    private static final class TemperatureState {
        private double bodyTemperatureC = NORMAL_BODY_TEMP_C;
        private double wetnessPercent = 0.0D;
        private int extremeSeconds = 0;
        private long lastSeenGameTime = Long.MIN_VALUE;

        /**
         * Also restores the last-seen sentinel, but tickPlayer overwrites it immediately after
         * calling this.
         */
        private void reset() {
            bodyTemperatureC = NORMAL_BODY_TEMP_C;
            wetnessPercent = 0.0D;
            extremeSeconds = 0;
            lastSeenGameTime = Long.MIN_VALUE;
        }
    }
}
