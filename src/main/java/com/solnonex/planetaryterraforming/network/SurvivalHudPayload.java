/*
 * Snapshot of one player's oxygen, thermal and pressure readings, sent from server to client for
 * the HUD. encode and decode process all 29 components in one fixed order, with matching types and
 * string caps. Adding, removing or reordering a component means changing both methods together, or
 * every later value is read from the wrong bytes. inactive builds the neutral snapshot that the
 * client state returns when no live reading applies.
 */
package com.solnonex.planetaryterraforming.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SurvivalHudPayload(
        boolean active,
        int oxygenSource,
        int oxygenStored,
        int oxygenCapacity,
        double oxygenRatePerSecond,
        int wirelessRadius,
        int hypoxiaGraceRemaining,
        boolean hypoxia,
        String atmosphereName,
        String respiratorName,
        double bodyTemperatureC,
        double ambientTemperatureC,
        double wetnessPercent,
        String temperatureCondition,
        int temperatureDangerLevel,
        int effectiveThermalEpoch,
        boolean terraformerBuffered,
        boolean sheltered,
        double thermalBiasC,
        double coldProtection,
        double heatProtection,
        double pressurePercent,
        double effectivePressurePercent,
        double pressureSealPercent,
        String pressureCondition,
        int pressureDangerLevel,
        int pressureGraceRemaining,
        boolean habitatPressure,
        int activePlanetEpoch
) implements CustomPacketPayload {
    /**
     * Values for oxygenSource, sent as a plain varint. Sender and receiver must agree on these
     * numbers, and inactive uses SOURCE_BREATHABLE.
     */
    public static final int SOURCE_BREATHABLE = 0;
    public static final int SOURCE_TANK = 1;
    public static final int SOURCE_WIRELESS = 2;
    public static final int SOURCE_RESPIRATOR_REQUIRED = 3;
    public static final int SOURCE_EMPTY = 4;
    public static final int SOURCE_HABITAT = 5;
    public static final int SOURCE_STARTER_SUIT = 6;
    public static final int SOURCE_STARTER_SHIP = 7;
    public static final int SOURCE_RESPAWN_GRACE = 8;

    /**
     * The type id is what the registered handler is keyed on, so it must be unique within the
     * mod's namespace.
     */
    public static final Type<SurvivalHudPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("planetaryterraforming", "survival_hud"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SurvivalHudPayload> STREAM_CODEC =
            StreamCodec.of(SurvivalHudPayload::encode, SurvivalHudPayload::decode);

    private static void encode(RegistryFriendlyByteBuf buffer, SurvivalHudPayload payload) {
        buffer.writeBoolean(payload.active());
        // Int components are sent as varints. These take fewer bytes for small non-negative
        // values, while a negative int still encodes but always costs five bytes.
        buffer.writeVarInt(payload.oxygenSource());
        buffer.writeVarInt(payload.oxygenStored());
        buffer.writeVarInt(payload.oxygenCapacity());
        // Doubles are written as full eight-byte values, so no precision is lost on the way to the
        // client.
        buffer.writeDouble(payload.oxygenRatePerSecond());
        buffer.writeVarInt(payload.wirelessRadius());
        buffer.writeVarInt(payload.hypoxiaGraceRemaining());
        buffer.writeBoolean(payload.hypoxia());
        // Name strings are capped at 64 characters and condition strings at 32. writeUtf throws if
        // a string is longer, and decode must pass the same caps in the same positions.
        buffer.writeUtf(payload.atmosphereName(), 64);
        buffer.writeUtf(payload.respiratorName(), 64);
        buffer.writeDouble(payload.bodyTemperatureC());
        buffer.writeDouble(payload.ambientTemperatureC());
        buffer.writeDouble(payload.wetnessPercent());
        buffer.writeUtf(payload.temperatureCondition(), 32);
        buffer.writeVarInt(payload.temperatureDangerLevel());
        buffer.writeVarInt(payload.effectiveThermalEpoch());
        buffer.writeBoolean(payload.terraformerBuffered());
        buffer.writeBoolean(payload.sheltered());
        buffer.writeDouble(payload.thermalBiasC());
        buffer.writeDouble(payload.coldProtection());
        buffer.writeDouble(payload.heatProtection());
        buffer.writeDouble(payload.pressurePercent());
        buffer.writeDouble(payload.effectivePressurePercent());
        buffer.writeDouble(payload.pressureSealPercent());
        buffer.writeUtf(payload.pressureCondition(), 32);
        buffer.writeVarInt(payload.pressureDangerLevel());
        buffer.writeVarInt(payload.pressureGraceRemaining());
        // habitatPressure and activePlanetEpoch are the last two values, read by the final
        // readBoolean and readVarInt in decode.
        buffer.writeBoolean(payload.habitatPressure());
        buffer.writeVarInt(payload.activePlanetEpoch());
    }

    /**
     * Java evaluates constructor arguments left to right, so each read lands in the component at
     * the same position. That ordering is what ties decode to encode.
     */
    private static SurvivalHudPayload decode(RegistryFriendlyByteBuf buffer) {
        return new SurvivalHudPayload(
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readDouble(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readUtf(64),
                buffer.readUtf(64),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readUtf(32),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readUtf(32),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readVarInt());
    }

    /**
     * Neutral readings: body 37.0 C, ambient 18.0 C, both pressure percents at 100.0 with zero
     * seal, all danger levels and epochs at zero, and the condition texts Stable and Pressure
     * Stable. active is false, so SurvivalHudClientState.current treats it as off.
     */
    public static SurvivalHudPayload inactive() {
        return new SurvivalHudPayload(false, SOURCE_BREATHABLE, 0, 0, 0.0D, 0, 0, false,
                "", "", 37.0D, 18.0D, 0.0D, "Stable", 0, 0, false, false,
                0.0D, 0.0D, 0.0D, 100.0D, 100.0D, 0.0D, "Pressure Stable", 0, 0, false, 0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
