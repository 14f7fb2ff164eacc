/*
 * Issues a one-time emergency pressure suit, tagged with the receiving player's UUID, to overworld
 * players early in their play time. It then wears the suit down as the play-time grace window runs
 * out and deletes it on expiry or death. A persistent ISSUED flag guards issuing, and onClone
 * rewrites that flag after a death inside the window so a replacement can be issued. Once per 20
 * ticks, every suit stack is refreshed or deleted and countdown warnings are sent.
 * SurvivalGracePeriod supplies play time and remaining seconds and calls isWornAndOwnedBy to
 * decide whether starter protection applies.
 */
package com.solnonex.planetaryterraforming.survival;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class StarterPressureSuit {
    private static final String ISSUED = "PlanetaryTerraformingStarterSuitIssued";
    private static final String OWNER = "PlanetaryTerraformingStarterSuitOwner";
    /**
     * Warning thresholds in seconds, that is 20, 10, 5 and 1 minutes.
     */
    private static final int[] WARN_SECONDS = {1200, 600, 300, 60};

    private StarterPressureSuit() {}

    public static boolean isWornAndOwnedBy(ServerPlayer player) {
        ItemStack stack = player.getItemBySlot(EquipmentSlot.CHEST);
        return isOwnedBy(player, stack);
    }

    private static boolean isOwnedBy(ServerPlayer player, ItemStack stack) {
        if (!stack.isEmpty()
                && stack.is(PlanetaryTerraforming.EMERGENCY_PRESSURE_SUIT.get())) {
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            // A suit with no custom data or no owner entry never counts as owned, whoever wears
            // it.
            return data != null && data.contains(OWNER)
                    && player.getUUID().equals(data.copyTag().getUUID(OWNER));
        }
        return false;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only living survival or adventure server players in the overworld are handled; everyone
        // else is skipped before any flag or suit change.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.serverLevel().dimension().equals(Level.OVERWORLD)
                || player.isCreative() || player.isSpectator() || !player.isAlive()) return;

        int playedTicks = SurvivalGracePeriod.getPlayedTicks(player);
        // The flag is set before the eligibility check, so a player already past the grace window,
        // or already holding an owned suit, is marked as issued and gets nothing here.
        if (!player.getPersistentData().getBoolean(ISSUED)) {
            player.getPersistentData().putBoolean(ISSUED, true);
            if (playedTicks < SurvivalGracePeriod.GRACE_TICKS && !hasOwnedSuit(player)) {
                ItemStack suit = new ItemStack(PlanetaryTerraforming.EMERGENCY_PRESSURE_SUIT.get());
                UUID id = player.getUUID();
                CustomData.update(DataComponents.CUSTOM_DATA, suit, tag -> tag.putUUID(OWNER, id));
                // The suit goes into an empty chest slot first, then into the inventory, and is
                // dropped in the world when the inventory is full.
                if (player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) {
                    player.setItemSlot(EquipmentSlot.CHEST, suit);
                } else if (!player.getInventory().add(suit)) {
                    player.drop(suit, false);
                }
                // The minute count uses integer division, so 2390 remaining seconds are reported
                // as 39 minutes.
                player.sendSystemMessage(Component.literal(
                        "Your emergency pressure suit has "
                        + SurvivalGracePeriod.getRemainingSeconds(player) / 60
                        + " minute(s) of life support left. Keep it equipped and build permanent oxygen, pressure and thermal protection before it fails.")
                        .withStyle(ChatFormatting.AQUA));
            }
        }

        // Everything below runs once per 20 ticks of the player's tickCount.
        if (player.tickCount % 20 != 0) return;

        int remaining = SurvivalGracePeriod.getRemainingSeconds(player);
        updateEquipment(player, remaining);
        if (!isWornAndOwnedBy(player)) return;
        // A warning needs an exact match, so a threshold is announced only if a check lands on
        // that remaining-seconds value.
        for (int seconds : WARN_SECONDS) {
            if (remaining == seconds) {
                player.sendSystemMessage(Component.literal(
                        "Emergency suit integrity low: " + seconds / 60
                        + " minute(s) of protection left. Prepare permanent life support.")
                        .withStyle(seconds <= 60 ? ChatFormatting.RED : ChatFormatting.YELLOW));
                return;
            }
        }
    }

    private static boolean hasOwnedSuit(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (isOwnedBy(player, player.getInventory().getItem(i))) return true;
        }
        return isWornAndOwnedBy(player);
    }

    /**
     * Every suit stack in the inventory is processed, not just the worn one, so stray copies also
     * wear down or get deleted.
     */
    private static void updateEquipment(ServerPlayer player, int remainingSeconds) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(PlanetaryTerraforming.EMERGENCY_PRESSURE_SUIT.get())) updateStack(player, stack, remainingSeconds);
        }
        updateStack(player, player.getItemBySlot(EquipmentSlot.CHEST), remainingSeconds);
    }

    private static void updateStack(ServerPlayer player, ItemStack stack, int remainingSeconds) {
        if (stack.isEmpty() || !stack.is(PlanetaryTerraforming.EMERGENCY_PRESSURE_SUIT.get())) return;
        // Expired suits and suits owned by anyone else are destroyed by emptying the stack.
        // Ownership is read first because an emptied stack no longer passes isOwnedBy, and only
        // the owner's own expiring suit triggers the message.
        if (remainingSeconds <= 0 || !isOwnedBy(player, stack)) {
            boolean owner = isOwnedBy(player, stack);
            stack.setCount(0);
            if (remainingSeconds <= 0 && owner) player.sendSystemMessage(Component.literal(
                    "Your emergency pressure suit has disintegrated. Use permanent life-support equipment or seek shelter.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        int maxDamage = stack.getMaxDamage();
        if (maxDamage > 1) {
            // Elapsed play is rebuilt from remaining seconds: with 48000 grace ticks, 1200 seconds
            // left and maxDamage 100, played is 24000 and damage is 24000 × 99 / 48000 = 49. The
            // long cast keeps the product from overflowing.
            int played = SurvivalGracePeriod.GRACE_TICKS - remainingSeconds * 20;
            int damage = (int) ((long) Math.max(0, played) * (maxDamage - 1)
                    / SurvivalGracePeriod.GRACE_TICKS);
            // Damage is capped at maxDamage - 1 so wear alone never breaks the item, and taking
            // the maximum with the current value means it never goes down.
            stack.setDamageValue(Math.max(stack.getDamageValue(), Math.min(maxDamage - 1, damage)));
        }
    }

    /**
     * Runs at lowest priority, after other handlers, and clears every suit stack, owned or not,
     * from the inventory and chest slot so none outlive the death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        boolean removed = false;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(PlanetaryTerraforming.EMERGENCY_PRESSURE_SUIT.get())) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
                removed = true;
            }
        }
        if (player.getItemBySlot(EquipmentSlot.CHEST).is(PlanetaryTerraforming.EMERGENCY_PRESSURE_SUIT.get())) {
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            removed = true;
        }
        if (removed) player.getInventory().setChanged();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer)) return;
        // Any suit item entity still in the drop list is discarded from the world as well as
        // removed from the list.
        event.getDrops().removeIf(drop -> {
            if (drop.getItem().is(PlanetaryTerraforming.EMERGENCY_PRESSURE_SUIT.get())) {
                drop.discard();
                return true;
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Nothing is written for players who never had the flag.
        if (!event.getOriginal().getPersistentData().getBoolean(ISSUED)) return;
        // A death before the grace window ends stores false, so the next tick may issue a new
        // suit; any other clone copies the flag as true.
        boolean eligibleForReplacement = event.isWasDeath()
                && event.getOriginal() instanceof ServerPlayer original
                && SurvivalGracePeriod.getPlayedTicks(original) < SurvivalGracePeriod.GRACE_TICKS;
        event.getEntity().getPersistentData().putBoolean(ISSUED, !eligibleForReplacement);
    }
}
