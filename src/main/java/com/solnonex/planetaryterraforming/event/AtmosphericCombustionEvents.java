/*
 * Stops ordinary flames on dead-planet levels until the planet's restoration epoch reaches
 * COMBUSTION_EPOCH. Three server-side handlers share one gate: the level must use
 * DeadPlanetChunkGenerator, and its active epoch must still be below the threshold. Block
 * placement drops lit flames put down by any non-player entity. Right-clicks are refused when the
 * player holds a lit-flame block item, or uses flint and steel or a fire charge on an unlit candle
 * or campfire, unless the player stands in a sealed, pressurized habitat. Lava turning a block
 * into fire is also cancelled.
 */
package com.solnonex.planetaryterraforming.event;

import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData;
import com.solnonex.planetaryterraforming.worldgen.DeadPlanetChunkGenerator;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "planetaryterraforming")
public final class AtmosphericCombustionEvents {
    /**
     * Epoch at which combustion becomes possible; epoch 4 still blocks flames, epoch 5 and above
     * allows them everywhere.
     */
    private static final int COMBUSTION_EPOCH = 5;

    private AtmosphericCombustionEvents() {
    }

    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // Generator and restoration data are read from the server level, so client-side events are
        // ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!isDeadPlanet(level) || canAtmosphereSupportCombustion(level)) return;
        if (!isActiveOrdinaryFlame(event.getPlacedBlock())) return;

        Entity placer = event.getEntity();
        if (placer instanceof ServerPlayer player) {
            if (isPressurizedHabitat(player)) return;
            // Placements by players are never cancelled here.
            return;
        }
        // Any other placer is refused, including a null entity, because null never matches the
        // ServerPlayer pattern above.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!isDeadPlanet(level) || canAtmosphereSupportCombustion(level)) return;

        // This habitat exemption covers both the held-flame case and the ignition-item case below.
        if (player instanceof ServerPlayer serverPlayer && isPressurizedHabitat(serverPlayer)) return;

        ItemStack held = player.getItemInHand(event.getHand());
        // The item is judged by its block's default state. A campfire item is refused because a
        // default campfire is lit, while a candle item passes because its default state is unlit.
        if (isPlaceableOrdinaryFlame(held)) {
            event.setCanceled(true);
            // FAIL with cancellation ends the interaction, so the item is not used on the block.
            event.setCancellationResult(InteractionResult.FAIL);
            if (player instanceof ServerPlayer serverPlayer) {
                sendNoOxygenMessage(serverPlayer);
            }
            return;
        }

        if (!isIgnitionItem(held.getItem())) return;
        BlockState target = level.getBlockState(event.getPos());
        // Only unlit candles count, since lighting one is what the click would do.
        boolean wouldLightCandle = target.is(BlockTags.CANDLES)
            && target.hasProperty(CandleBlock.LIT)
            && !target.getValue(CandleBlock.LIT);
        // Soul campfires are excluded, so they can still be lit on a dead planet.
        boolean wouldLightCampfire = target.is(BlockTags.CAMPFIRES)
            && !target.is(Blocks.SOUL_CAMPFIRE)
            && target.hasProperty(CampfireBlock.LIT)
            && !target.getValue(CampfireBlock.LIT);
        if (!wouldLightCandle && !wouldLightCampfire) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        if (player instanceof ServerPlayer serverPlayer) {
            sendNoOxygenMessage(serverPlayer);
        }
    }

    @SubscribeEvent
    public static void onLavaFire(BlockEvent.FluidPlaceBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!isDeadPlanet(level) || canAtmosphereSupportCombustion(level)) return;
        // Only a fluid-produced fire block is stopped; other blocks a fluid places are left alone.
        if (event.getNewState().is(Blocks.FIRE)) {
            event.setCanceled(true);
        }
    }

    private static boolean isDeadPlanet(ServerLevel level) {
        // A level counts as a dead planet only by its chunk generator's type.
        return level.getChunkSource().getGenerator() instanceof DeadPlanetChunkGenerator;
    }

    private static boolean canAtmosphereSupportCombustion(ServerLevel level) {
        // The epoch comes from the level's saved restoration data, so it rises as restoration
        // progresses.
        return PlanetRestorationChunkData.get(level).getActivePlanetEpoch() >= COMBUSTION_EPOCH;
    }

    private static boolean isPressurizedHabitat(ServerPlayer player) {
        HabitatLifeSupportRuntime.Environment environment = HabitatLifeSupportRuntime.getEnvironment(player);
        // All three conditions must hold, so a pressurized habitat with a broken seal gives no
        // exemption.
        return environment.insideHabitat() && environment.pressurized() && environment.sealIntact();
    }

    private static boolean isPlaceableOrdinaryFlame(ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem blockItem)) return false;
        return isActiveOrdinaryFlame(blockItem.getBlock().defaultBlockState());
    }

    private static boolean isIgnitionItem(Item item) {
        return item == Items.FLINT_AND_STEEL
            || item == Items.FIRE_CHARGE;
    }

    private static boolean isActiveOrdinaryFlame(BlockState state) {
        // These four blocks count whatever their state; soul torches and soul lanterns are not
        // listed and are never blocked.
        if (state.is(Blocks.FIRE) || state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH) || state.is(Blocks.LANTERN)) {
            return true;
        }
        // Candles and non-soul campfires count only while their LIT property is true.
        if (state.is(BlockTags.CANDLES) && state.hasProperty(CandleBlock.LIT)) {
            return state.getValue(CandleBlock.LIT);
        }
        if (state.is(BlockTags.CAMPFIRES) && !state.is(Blocks.SOUL_CAMPFIRE) && state.hasProperty(CampfireBlock.LIT)) {
            return state.getValue(CampfireBlock.LIT);
        }
        return false;
    }

    private static void sendNoOxygenMessage(ServerPlayer player) {
        // The true flag shows the message in the action bar instead of chat.
        player.displayClientMessage(
            Component.translatable("message.planetaryterraforming.insufficient_combustion_oxygen"),
            true
        );
    }
}
