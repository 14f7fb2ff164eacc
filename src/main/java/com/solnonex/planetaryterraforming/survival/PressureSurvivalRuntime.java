/*
 * Works out the air pressure a player is exposed to and applies drowning damage when that pressure
 * stays too low. Inside a habitat, the habitat's pressure is used. Outside, an epoch-based outside
 * value is raised toward a floor according to underground shelter strength, and full seal coverage
 * overrides either to 100. A static per-player counter grows on each unsafe call and resets under
 * any grace source or safe pressure; entries stay until clearPlayer removes them. The counter
 * counts calls, so grace and damage timings are in seconds only if tickPlayer runs once per
 * second.
 */
package com.solnonex.planetaryterraforming.survival;

import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.item.PressureEquipment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PressureSurvivalRuntime {
    private static final double SAFE_EFFECTIVE_PRESSURE_PERCENT = 70.0D;
    private static final int DAMAGE_GRACE_SECONDS = 12;
    private static final double FULL_SHELTER_PRESSURE_FLOOR_PERCENT = 75.0D;
    private static final int FULL_SHELTER_PRESSURE_GRACE_SECONDS = 60;
    /**
     * Entries are created lazily by tickPlayer and removed only by clearPlayer; the plain HashMap
     * has no synchronization.
     */
    private static final Map<UUID, PressureState> PLAYER_STATES = new HashMap<>();

    private PressureSurvivalRuntime() {
    }

    public static PressureStatus tickPlayer(ServerPlayer player, int activeEpoch, HabitatLifeSupportRuntime.Environment habitatEnvironment) {
        UUID playerId = player.getUUID();
        PressureState state = PLAYER_STATES.computeIfAbsent(playerId, ignored -> new PressureState());
        // Shelter is only evaluated outside a habitat; inside one, the NONE status is used, and
        // its strength feeds the grace, interval and damage formulas below.
        UndergroundShelterRuntime.ShelterStatus shelterStatus = habitatEnvironment.insideHabitat()
                ? UndergroundShelterRuntime.ShelterStatus.NONE : UndergroundShelterRuntime.getShelterStatus(player);
        double outsidePressurePercent = getOutsidePressurePercent(activeEpoch);
        double ambientPressurePercent = habitatEnvironment.insideHabitat()
                ? clamp(habitatEnvironment.pressurePercent(), 0.0D, 100.0D)
                : applyUndergroundPressureRetention(outsidePressurePercent, shelterStatus.strength());

        double pressureProtectionFraction = PressureEquipment.getPlayerSealCoverage(player);
        // Only full coverage (1.0 or more) lifts effective pressure to 100; partial coverage
        // leaves it at ambient and only scales the damage amount further down.
        double effectivePressurePercent = pressureProtectionFraction >= 1.0D ? 100.0D : ambientPressurePercent;

        int dangerLevel = getDangerLevel(effectivePressurePercent);
        String conditionName = getConditionName(dangerLevel);
        int graceRemaining = 0;
        boolean starterSuitActive = SurvivalGracePeriod.isStarterSuitActive(player);
        boolean deathGraceActive = SurvivalGracePeriod.isDeathGraceActive(player);
        boolean crashShipLifeSupportActive = StarterCrashShipRuntime.isLifeSupportActive(player);

        // Grace sources are checked in the order death grace, starter suit, crash-ship life
        // support, and the first active one supplies graceRemaining; resetting the counter means
        // full grace applies again once protection ends.
        if (deathGraceActive || starterSuitActive || crashShipLifeSupportActive) {
            state.unsafeSeconds = 0;
            graceRemaining = deathGraceActive ? SurvivalGracePeriod.getDeathGraceRemainingSeconds(player)
                    : starterSuitActive ? SurvivalGracePeriod.getRemainingSeconds(player)
                    : StarterCrashShipRuntime.getRemainingLifeSupportSeconds(player);
        } else if (dangerLevel >= 2) {
            state.unsafeSeconds++;
            // Grace grows linearly with shelter strength: strength 0 gives 12, 0.5 gives 12 + 48 ×
            // 0.5 = 36, and 1.0 gives 60.
            int graceSeconds = (int) Math.round(DAMAGE_GRACE_SECONDS + (FULL_SHELTER_PRESSURE_GRACE_SECONDS - DAMAGE_GRACE_SECONDS)
                    * shelterStatus.strength());
            graceRemaining = Math.max(0, graceSeconds - state.unsafeSeconds);

            // secondsPastGrace starts at 1, so the first hit lands a full interval after grace:
            // with danger 3 and strength 0, interval 3 and grace 12 give hits at counts 15, 18, 21
            // and so on.
            if (state.unsafeSeconds > graceSeconds) {
                int secondsPastGrace = state.unsafeSeconds - graceSeconds;
                int baseInterval = dangerLevel >= 3 ? 3 : 4;
                int interval = baseInterval + (int) Math.round(shelterStatus.strength() * 3.0D);
                if (secondsPastGrace % interval == 0) {
                    float baseDamage = dangerLevel >= 3 ? 2.0F : 1.0F;
                    // Shelter removes up to half the damage and seal coverage removes the rest
                    // proportionally: danger 3, strength 0.5 and coverage 0.4 give 2 × 0.75 × 0.6
                    // = 0.9.
                    float damage = (float) (baseDamage * (1.0D - shelterStatus.strength() * 0.50D)
                            * (1.0D - pressureProtectionFraction));
                    if (damage > 0.0F) {
                        player.hurt(player.serverLevel().damageSources().drown(), damage);
                    }
                }
            }
        } else {
            state.unsafeSeconds = 0;
        }

        return new PressureStatus(ambientPressurePercent, effectivePressurePercent,
                pressureProtectionFraction * 100.0D, conditionName, dangerLevel, graceRemaining,
                habitatEnvironment.insideHabitat());
    }

    public static void clearPlayer(UUID playerId) {
        PLAYER_STATES.remove(playerId);
    }

    /**
     * The epoch is clamped to 0..7, so negative epochs read 6 and any epoch of 7 or more reads
     * 100.
     */
    public static double getOutsidePressurePercent(int activeEpoch) {
        return switch (Math.max(0, Math.min(7, activeEpoch))) {
            case 0 -> 6.0D;
            case 1 -> 12.0D;
            case 2 -> 22.0D;
            case 3 -> 38.0D;
            case 4 -> 58.0D;
            case 5 -> 78.0D;
            case 6 -> 92.0D;
            default -> 100.0D;
        };
    }

    /**
     * At 70 or above the level is 0, from 50 up to 70 it is 1, from 35 up to 50 it is 2, and below
     * 35 it is 3; tickPlayer damages only at level 2 or 3, so level 1 is a warning that resets the
     * counter.
     */
    private static int getDangerLevel(double effectivePressurePercent) {
        return effectivePressurePercent >= SAFE_EFFECTIVE_PRESSURE_PERCENT ? 0
                : effectivePressurePercent >= 50.0D ? 1
                : effectivePressurePercent >= 35.0D ? 2 : 3;
    }

    private static String getConditionName(int dangerLevel) {
        return switch (dangerLevel) {
            case 1 -> "Low Pressure";
            case 2 -> "Severe Decompression";
            case 3 -> "Critical Decompression";
            default -> "Pressure Stable";
        };
    }

    /**
     * Strength pulls pressure part of the way to the 75 floor: outside 22 with strength 0.5 gives
     * 22 + 53 × 0.5 = 48.5, and strength above 1 is clamped to 1. Outside values already at the
     * floor or above pass through unchanged.
     */
    private static double applyUndergroundPressureRetention(double outsidePressurePercent, double shelterStrength) {
        if (shelterStrength <= 0.0D || outsidePressurePercent >= FULL_SHELTER_PRESSURE_FLOOR_PERCENT) {
            return outsidePressurePercent;
        }
        return outsidePressurePercent + (FULL_SHELTER_PRESSURE_FLOOR_PERCENT - outsidePressurePercent)
                * clamp(shelterStrength, 0.0D, 1.0D);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static final class PressureState {
        private int unsafeSeconds;
    }

    /**
     * sealPercent is the coverage fraction times 100, and habitatPressure records whether the
     * ambient value came from the habitat environment.
     */
    public record PressureStatus(double ambientPressurePercent, double effectivePressurePercent,
            double sealPercent, String conditionName, int dangerLevel,
            int graceRemaining, boolean habitatPressure) {
    }
}
