/*
 * Runs once per second for each server player in the overworld and decides what is keeping that
 * player breathing, drains oxygen tanks when nothing else does, counts seconds of unsafe
 * breathing, deals hypoxia damage and sends a survival HUD packet. Control passes through a chain
 * of early returns in a fixed priority: pressurized habitat, breathable atmosphere, death grace,
 * starter suit, crash ship life support, the respirator check, Terraformer wireless supply, then
 * the tanks. Every failure ends in applyUnsafeBreathing. Per-player fractional oxygen debt and
 * unsafe-second counts live in a static map of BreathState keyed by UUID, which is reset after
 * gaps and pruned once a minute. Temperature and pressure are ticked before any oxygen decision,
 * so every HUD packet carries their current status.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.item.AtmosphereEquipment;
import com.solnonex.planetaryterraforming.item.CuriosLifeSupport;
import com.solnonex.planetaryterraforming.item.OxygenTankItem;
import com.solnonex.planetaryterraforming.item.RespiratorTier;
import com.solnonex.planetaryterraforming.item.ThermalEquipment;
import com.solnonex.planetaryterraforming.lifesupport.TerraformerLifeSupportRuntime;
import com.solnonex.planetaryterraforming.network.SurvivalHudPayload;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationData;
import com.solnonex.planetaryterraforming.survival.PressureSurvivalRuntime;
import com.solnonex.planetaryterraforming.survival.StarterCrashShipRuntime;
import com.solnonex.planetaryterraforming.survival.SurvivalGracePeriod;
import com.solnonex.planetaryterraforming.survival.TemperatureSurvivalRuntime;
import com.solnonex.planetaryterraforming.survival.UndergroundShelterRuntime;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Subscribed to the mod's event bus through the annotation, so the static handler below runs
 * without any manual registration.
 */
@EventBusSubscriber(modid = "planetaryterraforming")
public final class AtmosphereSurvivalEvents {
    /**
     * When false, applyUnsafeBreathing still counts unsafe seconds and updates the HUD but never
     * hurts the player.
     */
    private static final boolean ENABLE_HYPOXIA_DAMAGE = true;
    private static final boolean SHOW_OXYGEN_STATUS = false;

    // Hypoxia grace window without any shelter.
    private static final int HYPOXIA_GRACE_SECONDS = 15;

    // Hypoxia grace window at full underground shelter strength.
    private static final int FULL_SHELTER_HYPOXIA_GRACE_SECONDS = 120;

    // Fraction of oxygen demand (and hypoxia damage) removed at full shelter strength.
    private static final double FULL_SHELTER_OXYGEN_DEMAND_MULTIPLIER = 0.50D;

    // Base seconds between hypoxia damage ticks; shelter lengthens the interval.
    private static final int HYPOXIA_DAMAGE_INTERVAL_SECONDS = 3;

    // Damage per hypoxia tick before shelter reduction.
    private static final float HYPOXIA_DAMAGE = 1.0F;

    /**
     * Holds per-player breathing state keyed by UUID. Entries are dropped when the player leaves
     * the overworld, is in creative or spectator, or is dead, and by cleanupOldStates after 1200
     * ticks unseen.
     */
    private static final Map<UUID, BreathState> PLAYER_STATES = new HashMap<>();
    /**
     * The MIN_VALUE sentinel makes the first cleanup call run at once.
     */
    private static long lastCleanupGameTime = Long.MIN_VALUE;

    private AtmosphereSurvivalEvents() {
    }

    /**
     * Ordering matters here: cleanup, then eligibility, then a reset for stale state, then the
     * temperature and pressure ticks, and only then the oxygen source chain, where the first
     * source that applies sends the HUD and returns.
     */
    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        // Client-side tick events carry non-server players and are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = player.serverLevel();
        long gameTime = level.getGameTime();
        // Only game times divisible by 20 pass, so the rest of the method runs once a second, and
        // every per-second constant and counter assumes that rate.
        if (gameTime % 20L != 0L) return;

        UUID playerId = player.getUUID();
        // Placed before the dimension check so ticks from any player, in any dimension, can prune
        // stale entries.
        cleanupOldStates(gameTime);

        // Outside the overworld, all three survival systems forget the player and the HUD is
        // hidden.
        if (!level.dimension().equals(Level.OVERWORLD)) {
            PLAYER_STATES.remove(playerId);
            TemperatureSurvivalRuntime.clearPlayer(playerId);
            PressureSurvivalRuntime.clearPlayer(playerId);
            sendHudDisabled(player);
            return;
        }

        // Creative, spectator and dead players are cleared the same way, so they return with fresh
        // counters.
        if (player.isCreative() || player.isSpectator() || !player.isAlive()) {
            PLAYER_STATES.remove(playerId);
            TemperatureSurvivalRuntime.clearPlayer(playerId);
            PressureSurvivalRuntime.clearPlayer(playerId);
            sendHudDisabled(player);
            return;
        }

        BreathState state = PLAYER_STATES.computeIfAbsent(playerId, ignored -> new BreathState());
        // A gap over 40 ticks means at least one per-second check was missed, for example after a
        // stay in another dimension. Last seen at 1000 and now at 1060 gives 60 > 40, so the old
        // debt and unsafe seconds are discarded.
        if (state.lastSeenGameTime != Long.MIN_VALUE && gameTime - state.lastSeenGameTime > 40L) {
            state.reset();
        }
        state.lastSeenGameTime = gameTime;

        PlanetRestorationChunkData chunkData = PlanetRestorationChunkData.get(level);
        int activeEpoch = chunkData.getActivePlanetEpoch();
        PlanetRestorationData restoration = PlanetRestorationData.get(level);

        // Ticked before every early return so each HUD branch below can report fresh temperature
        // and pressure values.
        TemperatureSurvivalRuntime.TemperatureStatus temperatureStatus = TemperatureSurvivalRuntime.tickPlayer(player, activeEpoch);
        HabitatLifeSupportRuntime.Environment habitatEnvironment = HabitatLifeSupportRuntime.getEnvironment(player);
        PressureSurvivalRuntime.PressureStatus pressureStatus = PressureSurvivalRuntime.tickPlayer(player, activeEpoch, habitatEnvironment);

        // Underground shelter strength lowers oxygen demand and extends the hypoxia grace window.
        UndergroundShelterRuntime.ShelterStatus undergroundShelter = UndergroundShelterRuntime.getShelterStatus(player);

        // A pressurized habitat gives full protection: no oxygen is consumed and no hypoxia occurs.
        if (habitatEnvironment.pressurized()) {
            // Clearing debt and unsafe seconds means stepping outside the habitat starts a full
            // new grace window. The protected branches below do the same.
            state.resetBreathingDebt();
            OxygenTotals habitatTotals = getOxygenTotals(player);
            // The HUD source codes used in this method are 5 habitat, 0 breathable, 8 death grace,
            // 6 starter suit, 7 crash ship, 2 wireless, 1 tank, 3 no respirator and 4 empty tank.
            // The rate is zero because nothing is consumed.
            sendHudStatus(
                    player,
                    5,
                    habitatTotals,
                    0.0D,
                    0,
                    0,
                    false,
                    "Pressurized Habitat",
                    RespiratorTier.NONE,
                    temperatureStatus,
                    pressureStatus,
                    activeEpoch
            );
            return;
        }

        // If the current planet epoch is fully breathable, no oxygen consumption happens.
        if (restoration.isAtmosphereBreathable(activeEpoch)) {
            state.resetBreathingDebt();
            OxygenTotals breathableTotals = getOxygenTotals(player);
            sendHudStatus(
                    player,
                    0,
                    breathableTotals,
                    0.0D,
                    0,
                    0,
                    false,
                    restoration.getAtmosphereStageName(activeEpoch),
                    RespiratorTier.NONE,
                    temperatureStatus,
                    pressureStatus,
                    activeEpoch
            );
            return;
        }

        String atmosphereName = restoration.getAtmosphereStageName(activeEpoch);

        // The post-death grace period suspends hypoxia while it is active.
        if (SurvivalGracePeriod.isDeathGraceActive(player)) {
            state.resetBreathingDebt();
            OxygenTotals graceTotals = getOxygenTotals(player);
            sendHudStatus(
                    player,
                    8,
                    graceTotals,
                    0.0D,
                    0,
                    SurvivalGracePeriod.getDeathGraceRemainingSeconds(player),
                    false,
                    atmosphereName,
                    RespiratorTier.NONE,
                    temperatureStatus,
                    pressureStatus,
                    activeEpoch
            );
            return;
        }

        // The starter suit protects the player while it is active.
        if (SurvivalGracePeriod.isStarterSuitActive(player)) {
            state.resetBreathingDebt();
            OxygenTotals graceTotals = getOxygenTotals(player);
            sendHudStatus(
                    player,
                    6,
                    graceTotals,
                    0.0D,
                    0,
                    SurvivalGracePeriod.getRemainingSeconds(player),
                    false,
                    atmosphereName,
                    RespiratorTier.NONE,
                    temperatureStatus,
                    pressureStatus,
                    activeEpoch
            );
            return;
        }

        // The crashed ship's life support protects the player while it is active.
        if (StarterCrashShipRuntime.isLifeSupportActive(player)) {
            state.resetBreathingDebt();
            OxygenTotals shipTotals = getOxygenTotals(player);
            sendHudStatus(
                    player,
                    7,
                    shipTotals,
                    0.0D,
                    0,
                    StarterCrashShipRuntime.getRemainingLifeSupportSeconds(player),
                    false,
                    atmosphereName,
                    RespiratorTier.NONE,
                    temperatureStatus,
                    pressureStatus,
                    activeEpoch
            );
            return;
        }

        // The helmet's installed respirator tier wins. The Curios mask is consulted only when the
        // helmet has no installed tier.
        ItemStack headStack = player.getItemBySlot(EquipmentSlot.HEAD);
        RespiratorTier respiratorTier = AtmosphereEquipment.getInstalledRespiratorTier(headStack);
        if (!respiratorTier.isInstalledTier()) {
            respiratorTier = AtmosphereEquipment.getRespiratorItemTier(CuriosLifeSupport.getEquippedMask(player));
        }

        // Without a respirator, tanks are not touched and any pending fractional debt is dropped
        // before the unsafe path runs.
        if (!respiratorTier.isInstalledTier()) {
            state.oxygenDebt = 0.0D;
            applyUnsafeBreathing(player, state, "RESPIRATOR REQUIRED", atmosphereName, temperatureStatus, pressureStatus, undergroundShelter.strength());
            return;
        }

        // Oxygen demand scales with the planet epoch, the respirator tier and underground shelter strength.
        double baseDemandPerSecond = getBaseOxygenDemandPerSecond(activeEpoch);
        // Worked example: at epoch 3 (base 0.65) with shelter strength 0.6, the shelter multiplier
        // is 1 - 0.5 × 0.6 = 0.7, so demand is 0.455 times the respirator's consumption multiplier
        // per second.
        double undergroundDemandMultiplier = 1.0D - (FULL_SHELTER_OXYGEN_DEMAND_MULTIPLIER * undergroundShelter.strength());
        double adjustedDemandPerSecond = baseDemandPerSecond
                * respiratorTier.getOxygenConsumptionMultiplier()
                * undergroundDemandMultiplier;

        // A Terraformer in life support range supplies the player instead of the tanks.
        TerraformerLifeSupportRuntime.SupplyResult wirelessSupply = TerraformerLifeSupportRuntime.trySupply(player);
        // On a wireless supply the HUD shows the refilled amount as a positive rate, along with
        // the supply radius, and no tank is drained.
        if (wirelessSupply.supplied()) {
            state.resetBreathingDebt();
            OxygenTotals wirelessHudTotals = getOxygenTotals(player);
            sendHudStatus(
                    player,
                    2,
                    wirelessHudTotals,
                    wirelessSupply.refilledOxygen(),
                    wirelessSupply.radius(),
                    0,
                    false,
                    atmosphereName,
                    respiratorTier,
                    temperatureStatus,
                    pressureStatus,
                    activeEpoch
            );
            return;
        }

        OxygenTotals beforeTotals = getOxygenTotals(player);
        // The stored total sums the equipped tank and every inventory tank, so this branch fires
        // only when all of them are empty.
        if (beforeTotals.stored() <= 0) {
            state.oxygenDebt = 0.0D;
            applyUnsafeBreathing(player, state, "OXYGEN TANK EMPTY", atmosphereName, temperatureStatus, pressureStatus, undergroundShelter.strength());
            return;
        }

        // Demand accumulates as a fraction and only whole units are drained. At 0.45 per second:
        // 0.45, then 0.9 (nothing drained), then 1.35, when 1 is drained and 0.35 carries over.
        // The 1e-7 keeps sums such as ten additions of 0.1, which land just under 1.0, from
        // rounding down to zero.
        state.oxygenDebt += adjustedDemandPerSecond;
        int oxygenDue = (int) Math.floor(state.oxygenDebt + 1.0E-7D);
        if (oxygenDue > 0) {
            int drained = drainOxygenFromInventory(player, oxygenDue);
            state.oxygenDebt = Math.max(0.0D, state.oxygenDebt - drained);
            // A partial drain means every tank ran dry during this second, so it is treated like
            // an empty tank.
            if (drained < oxygenDue) {
                state.oxygenDebt = 0.0D;
                applyUnsafeBreathing(player, state, "OXYGEN TANK EMPTY", atmosphereName, temperatureStatus, pressureStatus, undergroundShelter.strength());
                return;
            }
        }

        // A second of good breathing resets the unsafe counter. The HUD rate is negative to show
        // consumption.
        state.unsafeSeconds = 0;
        OxygenTotals hudTotals = getOxygenTotals(player);
        sendHudStatus(
                player,
                1,
                hudTotals,
                -adjustedDemandPerSecond,
                0,
                0,
                false,
                atmosphereName,
                respiratorTier,
                temperatureStatus,
                pressureStatus,
                activeEpoch
        );
    }

    /**
     * The epoch is clamped to 0..7, so negative epochs use 1.0 per second and epochs of 7 or more
     * use 0.05.
     */
    private static double getBaseOxygenDemandPerSecond(int activeEpoch) {
        // Early epochs drain fastest; demand falls as the planet recovers.
        return switch (Math.max(0, Math.min(7, activeEpoch))) {
            case 0 -> 1.00D;
            case 1 -> 0.90D;
            case 2 -> 0.80D;
            case 3 -> 0.65D;
            case 4 -> 0.45D;
            case 5 -> 0.25D;
            case 6 -> 0.10D;
            default -> 0.05D;
        };
    }

    /**
     * Pulls oxygen one tank at a time until the request is met. The loop stops when no tank has
     * oxygen, or when a drain returns nothing, which prevents an endless loop. The return value
     * can be below the request.
     */
    private static int drainOxygenFromInventory(final ServerPlayer player, final int requestedAmount) {
        int remaining = Math.max(0, requestedAmount);
        int totalDrained = 0;

        while (remaining > 0) {
            TankSelection selection = findLowestNonEmptyTank(player);
            if (selection == null) break;

            int drained = selection.tankItem().drainOxygen(selection.stack(), remaining);
            if (drained <= 0) break;
            // The equipped tank lives in a Curios slot, so its changed stack is pushed back
            // through CuriosLifeSupport after each drain.
            if (selection.equipped()) {
                CuriosLifeSupport.syncTank(player, selection.stack());
            }
            remaining -= drained;
            totalDrained += drained;
        }

        return totalDrained;
    }

    /**
     * The equipped tank is used first whenever it holds oxygen. Otherwise the inventory tank with
     * the smallest positive amount is chosen, so partly used tanks empty before full ones. Because
     * the comparison is strict, the earliest slot wins a tie.
     */
    private static TankSelection findLowestNonEmptyTank(final ServerPlayer player) {
        Inventory inventory = player.getInventory();
        ItemStack equipped = CuriosLifeSupport.getEquippedTank(player);
        if (equipped.getItem() instanceof OxygenTankItem equippedTank && equippedTank.getOxygen(equipped) > 0) {
            return new TankSelection(equipped, equippedTank, true);
        }

        TankSelection best = null;
        int bestStored = Integer.MAX_VALUE;

        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!(stack.getItem() instanceof OxygenTankItem tankItem)) continue;

            int stored = tankItem.getOxygen(stack);
            if (stored <= 0 || stored >= bestStored) continue;

            bestStored = stored;
            best = new TankSelection(stack, tankItem, false);
        }

        return best;
    }

    /**
     * Capacity counts empty tanks too, so the HUD shows total carrying capacity and not just the
     * tanks that still hold oxygen.
     */
    private static OxygenTotals getOxygenTotals(final ServerPlayer player) {
        Inventory inventory = player.getInventory();
        int stored = 0;
        int capacity = 0;

        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!(stack.getItem() instanceof OxygenTankItem tankItem)) continue;
            stored += tankItem.getOxygen(stack);
            capacity += tankItem.getOxygenCapacity();
        }

        ItemStack equipped = CuriosLifeSupport.getEquippedTank(player);
        if (equipped.getItem() instanceof OxygenTankItem equippedTank) {
            stored += equippedTank.getOxygen(equipped);
            capacity += equippedTank.getOxygenCapacity();
        }

        return new OxygenTotals(stored, capacity);
    }

    private static void applyUnsafeBreathing(
            final ServerPlayer player,
            final BreathState state,
            final String reason,
            final String atmosphereName,
            final TemperatureSurvivalRuntime.TemperatureStatus temperatureStatus,
            final PressureSurvivalRuntime.PressureStatus pressureStatus,
            final double undergroundShelterStrength
    ) {
        // While SurvivalGracePeriod protection is active the counter stays at zero and the HUD
        // shows the protection countdown instead of the hypoxia grace.
        int protectionRemaining = SurvivalGracePeriod.getActiveProtectionRemainingSeconds(player);
        boolean protectionActive = SurvivalGracePeriod.isActive(player);
        if (protectionActive) {
            state.unsafeSeconds = 0;
        } else {
            state.unsafeSeconds++;
        }

        // Shelter strength stretches the grace window from the base value up to the full-shelter value.
        int graceSeconds = (int) Math.round(HYPOXIA_GRACE_SECONDS
                + (FULL_SHELTER_HYPOXIA_GRACE_SECONDS - HYPOXIA_GRACE_SECONDS) * clamp01(undergroundShelterStrength));

        int graceRemaining = protectionActive
                ? protectionRemaining
                : Math.max(0, graceSeconds - state.unsafeSeconds);
        // The epoch and respirator tier are read again here because the caller passes neither of
        // them in.
        PlanetRestorationChunkData chunkData = PlanetRestorationChunkData.get(player.serverLevel());
        int activeEpoch = chunkData.getActivePlanetEpoch();
        RespiratorTier respiratorTier = AtmosphereEquipment.getInstalledRespiratorTier(player.getItemBySlot(EquipmentSlot.HEAD));
        if (!respiratorTier.isInstalledTier()) {
            respiratorTier = AtmosphereEquipment.getRespiratorItemTier(CuriosLifeSupport.getEquippedMask(player));
        }
        OxygenTotals hudTotals = getOxygenTotals(player);
        // Any reason other than the missing-respirator text, including an empty tank, maps to code
        // 4.
        int sourceMode = "RESPIRATOR REQUIRED".equals(reason) ? 3 : 4;
        sendHudStatus(
                player,
                sourceMode,
                hudTotals,
                0.0D,
                0,
                graceRemaining,
                graceRemaining <= 0,
                atmosphereName,
                respiratorTier,
                temperatureStatus,
                pressureStatus,
                activeEpoch
        );

        // Damage needs the counter to be strictly past the grace, so with a 15 second grace the
        // 15th unsafe second is still harmless.
        if (!ENABLE_HYPOXIA_DAMAGE || protectionActive || state.unsafeSeconds <= graceSeconds) return;

        int secondsPastGrace = state.unsafeSeconds - graceSeconds;
        // The interval runs from 3 seconds with no shelter up to 8 seconds at full shelter.
        // Strength 0.5 rounds 2.5 up to 3, giving 6.
        int damageIntervalSeconds = HYPOXIA_DAMAGE_INTERVAL_SECONDS
                + (int) Math.round(clamp01(undergroundShelterStrength) * 5.0D);

        // Damage lands only on exact multiples of the interval. With a grace of 15 and an interval
        // of 3, the unsafe seconds 18, 21 and 24 hurt, while 16 and 17 do not.
        if (secondsPastGrace % damageIntervalSeconds != 0) return;

        // Full shelter halves the hit to 0.5. The drowning damage source is used for hypoxia.
        float hypoxiaDamage = (float) (HYPOXIA_DAMAGE * (1.0D - FULL_SHELTER_OXYGEN_DEMAND_MULTIPLIER * clamp01(undergroundShelterStrength)));
        player.hurt(player.serverLevel().damageSources().drown(), hypoxiaDamage);
    }

    private static double clamp01(final double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static void sendHudDisabled(final ServerPlayer player) {
        // The inactive payload tells the client to hide the survival HUD.
        PacketDistributor.sendToPlayer(player, SurvivalHudPayload.inactive());
    }

    /**
     * Gathers the oxygen, temperature, pressure and thermal gear state into one packet. The
     * thermal profile is read here so callers do not need to pass it. A null atmosphere name
     * becomes an empty string and a null tier becomes "None".
     */
    private static void sendHudStatus(
            final ServerPlayer player,
            final int sourceMode,
            final OxygenTotals oxygenTotals,
            final double oxygenRatePerSecond,
            final int wirelessRadius,
            final int hypoxiaGraceRemaining,
            final boolean hypoxia,
            final String atmosphereName,
            final RespiratorTier respiratorTier,
            final TemperatureSurvivalRuntime.TemperatureStatus temperatureStatus,
            final PressureSurvivalRuntime.PressureStatus pressureStatus,
            final int activePlanetEpoch
    ) {
        ThermalEquipment.ThermalProfile thermalProfile = ThermalEquipment.getPlayerThermalProfile(player);
        SurvivalHudPayload payload = new SurvivalHudPayload(
                true,
                sourceMode,
                oxygenTotals.stored(),
                oxygenTotals.capacity(),
                oxygenRatePerSecond,
                wirelessRadius,
                hypoxiaGraceRemaining,
                hypoxia,
                atmosphereName != null ? atmosphereName : "",
                respiratorTier != null ? respiratorTier.getDisplayName() : "None",
                temperatureStatus.bodyTemperatureC(),
                temperatureStatus.ambientTemperatureC(),
                temperatureStatus.wetnessPercent(),
                temperatureStatus.conditionName(),
                temperatureStatus.dangerLevel(),
                temperatureStatus.effectiveThermalEpoch(),
                temperatureStatus.terraformerBuffered(),
                temperatureStatus.sheltered(),
                thermalProfile.temperatureBiasC(),
                thermalProfile.coldProtection(),
                thermalProfile.heatProtection(),
                pressureStatus.ambientPressurePercent(),
                pressureStatus.effectivePressurePercent(),
                pressureStatus.sealPercent(),
                pressureStatus.conditionName(),
                pressureStatus.dangerLevel(),
                pressureStatus.graceRemaining(),
                pressureStatus.habitatPressure(),
                activePlanetEpoch
        );
        PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Builds a one-line temperature readout. The wetness part appears only from 5%, and "[T+1]"
     * appears when the Terraformer is buffering the temperature. Body 36.64 and ambient 12.4
     * format as "Temp 36.6C" and "Amb 12C". Locale.ROOT keeps the dot as the decimal separator.
     */
    private static String temperatureSuffix(final TemperatureSurvivalRuntime.TemperatureStatus temperature) {
        String fieldText = temperature.terraformerBuffered() ? "  [T+1]" : "";
        String wetText = temperature.wetnessPercent() >= 5.0D
                ? "  |  Wet " + Math.round(temperature.wetnessPercent()) + "%"
                : "";

        return String.format(
                Locale.ROOT,
                "  |  Temp %.1fC  |  Amb %.0fC  |  %s%s%s",
                temperature.bodyTemperatureC(),
                temperature.ambientTemperatureC(),
                temperature.conditionName(),
                fieldText,
                wetText
        );
    }

    /**
     * Red wins over everything: a red base, or a temperature danger level of 2 or more, gives red.
     * A yellow base, or danger level 1, gives yellow. Otherwise the base color is kept.
     */
    private static ChatFormatting chooseStatusColor(
            final ChatFormatting baseColor,
            final TemperatureSurvivalRuntime.TemperatureStatus temperature
    ) {
        if (baseColor == ChatFormatting.RED) return ChatFormatting.RED;
        if (temperature.dangerLevel() >= 2) return ChatFormatting.RED;
        if (baseColor == ChatFormatting.YELLOW || temperature.dangerLevel() >= 1) return ChatFormatting.YELLOW;
        return baseColor;
    }

    private static void cleanupOldStates(final long gameTime) {
        // Runs at most once per 1200 ticks and removes players unseen for more than 1200 ticks.
        // Fresh entries still holding the sentinel are kept.
        if (lastCleanupGameTime != Long.MIN_VALUE && gameTime - lastCleanupGameTime < 1200L) return;
        lastCleanupGameTime = gameTime;
        PLAYER_STATES.entrySet().removeIf(entry -> entry.getValue().lastSeenGameTime != Long.MIN_VALUE
                && gameTime - entry.getValue().lastSeenGameTime > 1200L);
    }

    private record OxygenTotals(int stored, int capacity) {
    }

    /**
     * The equipped flag tells the drain loop whether the stack must be synced back through Curios.
     */
    private record TankSelection(ItemStack stack, OxygenTankItem tankItem, boolean equipped) {
    }

    /**
     * Mutable per-player counters that persist between once-per-second ticks.
     */
    private static final class BreathState {
        /**
         * Fractional oxygen owed but not yet drained, always kept at zero or above.
         */
        private double oxygenDebt = 0.0D;
        /**
         * Consecutive unprotected seconds without a working oxygen source. It is compared against
         * the grace window.
         */
        private int unsafeSeconds = 0;
        /**
         * The game time of the last processed tick. The sentinel marks a state that has never been
         * seen, which both the gap check and cleanup skip.
         */
        private long lastSeenGameTime = Long.MIN_VALUE;

        private void resetBreathingDebt() {
            oxygenDebt = 0.0D;
            unsafeSeconds = 0;
        }

        /**
         * A full reset also clears lastSeenGameTime, but onPlayerTick overwrites that field right
         * after calling this.
         */
        private void reset() {
            resetBreathingDebt();
            lastSeenGameTime = Long.MIN_VALUE;
        }
    }
}
