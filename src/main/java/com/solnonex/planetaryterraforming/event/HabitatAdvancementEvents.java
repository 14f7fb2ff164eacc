/*
 * Awards the mod's habitat advancements from the live state of nearby habitat controllers. Every
 * 40 ticks per player, it first checks whether any listed advancement is still unfinished. If one
 * is, it visits loaded controllers within 48 blocks whose chunk also lies in a five-chunk window
 * around the player. Each qualifying controller may grant several advancements, and grant skips
 * any already completed.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.habitat.HabitatRoomType;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class HabitatAdvancementEvents {
    private HabitatAdvancementEvents() {
    }

    /**
     * These names must match the ones passed to grant, because the early-exit check reads only
     * this list.
     */
    private static final String[] HABITAT_ADVANCEMENTS = {
        "starter_habitat",
        "greenhouse",
        "power_room",
        "workshop",
        "airlock",
        "logistics_room",
        "backup_power_room",
        "working_life_support"
    };

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // At 20 ticks per second, this scans each player about every two seconds.
        if (player.tickCount % 40 != 0) return;

        // Skip the scan once every habitat advancement is already done.
        if (!needsAnyHabitatAdvancement(player)) return;

        ServerLevel level = player.serverLevel();
        BlockPos origin = player.blockPosition();
        // The window reaches two chunks either side of the player's chunk. For x = 100:
        // (100-32)>>4 = 4 and (100+32)>>4 = 8, so chunks 4..8. The arithmetic shift also floors
        // negatives, so x = -5 gives -37>>4 = -3.
        int minCx = (origin.getX() - 16 * 2) >> 4;
        int maxCx = (origin.getX() + 16 * 2) >> 4;
        int minCz = (origin.getZ() - 16 * 2) >> 4;
        int maxCz = (origin.getZ() + 16 * 2) >> 4;

        // The squared radius of 48 blocks and the chunk window both have to pass for a controller
        // to count.
        HabitatLifeSupportRuntime.forEachLoadedControllerNear(level, origin, 48.0 * 48.0, habitat -> {
            BlockPos habitatPos = habitat.getBlockPos();
            int cx = habitatPos.getX() >> 4;
            int cz = habitatPos.getZ() >> 4;
            if (cx < minCx || cx > maxCx || cz < minCz || cz > maxCz) return;

            // Being near any loaded controller is enough for the starter advancement.
            grant(player, "starter_habitat");

            if (habitat.getInstalledRoomCount(HabitatRoomType.GREENHOUSE) > 0)
                grant(player, "greenhouse");
            if (habitat.getInstalledRoomCount(HabitatRoomType.POWER) > 0)
                grant(player, "power_room");
            if (habitat.getInstalledRoomCount(HabitatRoomType.WORKSHOP) > 0)
                grant(player, "workshop");
            // The airlock test uses the player's position with a range of 12, not the controller's
            // position.
            if (habitat.hasDeployedAirlockModuleNear(origin, 12))
                grant(player, "airlock");
            if (habitat.getInstalledRoomCount(HabitatRoomType.LOGISTICS) > 0)
                grant(player, "logistics_room");
            // A backup power room requires at least two installed power rooms.
            if (habitat.getInstalledRoomCount(HabitatRoomType.POWER) > 1)
                grant(player, "backup_power_room");
            // Life support counts as working only when the habitat is pressurized and energy,
            // oxygen and water are all above zero.
            if (habitat.isPressurized()
                && habitat.getEnergyStored() > 0
                && habitat.getOxygenBuffer() > 0
                && habitat.getLocalWaterStored() > 0) {
                grant(player, "working_life_support");
            }
        });
    }

    private static boolean needsAnyHabitatAdvancement(ServerPlayer player) {
        for (String name : HABITAT_ADVANCEMENTS) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                "planetaryterraforming", "habitat/" + name);
            AdvancementHolder holder = player.server.getAdvancements().get(id);
            // An id with no registered advancement is skipped; the method returns true at the
            // first unfinished one.
            if (holder != null && !player.getAdvancements().getOrStartProgress(holder).isDone()) {
                return true;
            }
        }
        return false;
    }

    private static void grant(ServerPlayer player, String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
            "planetaryterraforming", "habitat/" + name);
        AdvancementHolder holder = player.server.getAdvancements().get(id);
        // Unregistered ids are ignored silently.
        if (holder == null) return;
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
        if (progress.isDone()) return;
        // Awarding every remaining criterion completes the advancement.
        for (String criterion : progress.getRemainingCriteria()) {
            player.getAdvancements().award(holder, criterion);
        }
    }
}
