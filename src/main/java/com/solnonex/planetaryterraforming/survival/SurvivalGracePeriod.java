/*
 * Tracks two kinds of time-limited protection, both measured by the player's play-time statistic.
 * The starter window covers the first GRACE_TICKS of total play, but only while the owned starter
 * suit is worn. Death grace is a play-time deadline stored in persistent data and set by onClone
 * on each death respawn. Both kinds convert remaining ticks to whole seconds, rounding up.
 */
package com.solnonex.planetaryterraforming.survival;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class SurvivalGracePeriod {
    /**
     * 48000 ticks, which is 40 minutes at 20 ticks per second.
     */
    public static final int GRACE_TICKS = 20 * 60 * 40;
    /**
     * 2400 ticks, which is 2 minutes.
     */
    public static final int DEATH_GRACE_TICKS = 20 * 60 * 2;

    private static final String DEATH_GRACE_UNTIL_PLAY_TICKS = "PlanetaryTerraformingDeathGraceUntilPlayTicks";

    private SurvivalGracePeriod() {}

    public static boolean isActive(ServerPlayer player) {
        return isDeathGraceActive(player) || isStarterSuitActive(player);
    }

    public static boolean isStarterSuitActive(ServerPlayer player) {
        return getPlayedTicks(player) < GRACE_TICKS
                && StarterPressureSuit.isWornAndOwnedBy(player);
    }

    public static boolean isDeathGraceActive(ServerPlayer player) {
        return getDeathGraceRemainingSeconds(player) > 0;
    }

    public static int getRemainingSeconds(ServerPlayer player) {
        // Adding 19 rounds up: 19 ticks left gives (19 + 19) / 20 = 1 second, 0 ticks gives 0, and
        // overtime is clamped to 0.
        return Math.max(0, (GRACE_TICKS - getPlayedTicks(player) + 19) / 20);
    }

    public static int getDeathGraceRemainingSeconds(ServerPlayer player) {
        // A missing key reads as 0, so a player with no recorded deadline has no death grace.
        long until = player.getPersistentData().getLong(DEATH_GRACE_UNTIL_PLAY_TICKS);
        long remainingTicks = until - getPlayedTicks(player);
        if (remainingTicks <= 0L) return 0;
        return (int) Math.min(Integer.MAX_VALUE, (remainingTicks + 19L) / 20L);
    }

    public static int getActiveProtectionRemainingSeconds(ServerPlayer player) {
        int deathGrace = getDeathGraceRemainingSeconds(player);
        // Death grace takes precedence over the starter window whenever both are running.
        if (deathGrace > 0) return deathGrace;
        return isStarterSuitActive(player) ? getRemainingSeconds(player) : 0;
    }

    public static int getPlayedTicks(ServerPlayer player) {
        // Play time comes from the player's PLAY_TIME statistic, which counts ticks, and is
        // floored at 0.
        return Math.max(0, player.getStats().getValue(Stats.CUSTOM, Stats.PLAY_TIME));
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer player) {
            // The deadline counts from the dead player's play time when the original is a server
            // player, and from the new player's otherwise.
            int playedTicks = event.getOriginal() instanceof ServerPlayer original
                    ? getPlayedTicks(original) : getPlayedTicks(player);
            player.getPersistentData().putLong(DEATH_GRACE_UNTIL_PLAY_TICKS,
                    (long) playedTicks + DEATH_GRACE_TICKS);
            player.sendSystemMessage(Component.literal(
                    "Emergency respawn protection active for 2 minutes. Retrieve your grave or backup life-support supplies before it expires.")
                    .withStyle(ChatFormatting.AQUA));
        }
    }
}
