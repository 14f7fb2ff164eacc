/*
 * A wall-panel terminal that connects players and items to the logistics network of the habitat
 * controller found for its position. On the client, each item branch returns SUCCESS at once, and
 * the server does the real work. On the server, every branch looks up the owning controller with
 * HabitatLifeSupportRuntime.findControllerForNetworkPosition and checks it before acting. Four
 * items are handled when held: the wireless terminal, the universal network card, the linking card
 * and the crafting upgrade. Any other item falls through to the empty-hand path, which opens the
 * logistics menu.
 */
package com.solnonex.planetaryterraforming.block;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.habitat.HabitatLogisticsNetwork;
import com.solnonex.planetaryterraforming.item.LogisticsNetworkLinkCard;
import com.solnonex.planetaryterraforming.item.UniversalNetworkCard;
import com.solnonex.planetaryterraforming.item.WirelessLogisticsTerminalItem;
import com.solnonex.planetaryterraforming.menu.HabitatLogisticsMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.items.ItemStackHandler;

public class HabitatLogisticsTerminalBlock extends AbstractHabitatWallPanelBlock {
	public HabitatLogisticsTerminalBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
		// A wireless terminal can only be bound if the controller has at least one logistics
		// module and active habitat storage. If it does not, the use is consumed with a message,
		// so the held item does nothing else.
		if (stack.is(PlanetaryTerraforming.WIRELESS_LOGISTICS_TERMINAL.get())) {
			if (level.isClientSide) {
				return ItemInteractionResult.SUCCESS;
			}
			if (level instanceof ServerLevel server) {
				HabitatControllerBlockEntity owner = HabitatLifeSupportRuntime.findControllerForNetworkPosition(server, pos);
				if (owner == null || owner.getInstalledLogisticsModuleCount() <= 0
						|| !owner.hasActiveHabitatStorage()) {
					player.displayClientMessage(
							Component.literal("No active habitat Logistics Module to link."), false);
					return ItemInteractionResult.CONSUME;
				}
				// Binding writes the owner into the held stack. The item stays in the player's
				// hand, and its count is unchanged.
				WirelessLogisticsTerminalItem.bind(stack, server, owner);
				player.displayClientMessage(
						Component.literal("Wireless Logistics Terminal linked to habitat at "
								+ owner.getBlockPos().toShortString()),
						false);
				return ItemInteractionResult.SUCCESS;
			}
			// A server-side level that is not a ServerLevel still consumes the use, so the default
			// block interaction does not run.
			return ItemInteractionResult.CONSUME;
		}
		if (stack.is(PlanetaryTerraforming.UNIVERSAL_NETWORK_CARD.get())) {
			if (level.isClientSide) {
				return ItemInteractionResult.SUCCESS;
			}
			if (level instanceof ServerLevel server) {
				HabitatControllerBlockEntity owner = HabitatLifeSupportRuntime.findControllerForNetworkPosition(server, pos);
				// This uses the same controller checks as the wireless terminal, so a card can
				// only be installed into a habitat whose storage is active.
				if (owner == null
						|| owner.getInstalledLogisticsModuleCount() <= 0
						|| !owner.hasActiveHabitatStorage()) {
					player.displayClientMessage(
							Component.literal("No active habitat Logistics network to register."),
							false);
					return ItemInteractionResult.CONSUME;
				}
				ItemStackHandler cardSlot = owner.getUniversalNetworkCardSlot();
				// Slot 0 is the only card slot. An occupied slot is never replaced here, so
				// swapping cards has to go through the Logistics menu.
				if (!cardSlot.getStackInSlot(0).isEmpty()) {
					player.displayClientMessage(
							Component.literal("Universal Network slot is already occupied. Open Logistics to swap the card."),
							false);
					return ItemInteractionResult.CONSUME;
				}
				// Only a single-count copy is registered and installed. With a stack of three
				// cards, one goes into the slot and two stay in hand, or all three stay for a
				// creative (instabuild) player.
				ItemStack installed = stack.copyWithCount(1);
				UniversalNetworkCard.register(installed, server, owner);
				cardSlot.setStackInSlot(0, installed);
				if (!player.getAbilities().instabuild) {
					stack.shrink(1);
				}
				player.displayClientMessage(
						Component.literal("Universal Network Card installed. Wireless Logistics now has infinite range and cross-dimensional access while the habitat is loaded."),
						false);
				return ItemInteractionResult.SUCCESS;
			}
			return ItemInteractionResult.CONSUME;
		}
		if (stack.is(PlanetaryTerraforming.LOGISTICS_NETWORK_LINK_CARD.get())) {
			if (level.isClientSide) {
				return ItemInteractionResult.SUCCESS;
			}
			if (level instanceof ServerLevel server) {
				HabitatControllerBlockEntity owner = HabitatLifeSupportRuntime.findControllerForNetworkPosition(server, pos);
				// Registering a linking card does not require active storage, only an installed
				// module. The card stays in hand so it can later be used on a remote interface.
				if (owner == null || owner.getInstalledLogisticsModuleCount() <= 0) {
					player.displayClientMessage(
							Component.literal("No active habitat Logistics Module to register."), false);
					return ItemInteractionResult.CONSUME;
				}
				LogisticsNetworkLinkCard.register(stack, server, owner);
				player.displayClientMessage(
						Component.literal("Linking Card registered to habitat at " + owner.getBlockPos().toShortString()),
						false);
				return ItemInteractionResult.SUCCESS;
			}
			return ItemInteractionResult.CONSUME;
		}
		// Returning PASS_TO_DEFAULT_BLOCK_INTERACTION for any unlisted item lets the game continue
		// to useWithoutItem, so the terminal still opens its menu.
		if (!stack.is(PlanetaryTerraforming.LOGISTICS_CRAFTING_UPGRADE.get())) {
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		}
		if (level.isClientSide) {
			return ItemInteractionResult.SUCCESS;
		}
		if (level instanceof ServerLevel serverLevel) {
			HabitatControllerBlockEntity controller =
					HabitatLifeSupportRuntime.findControllerForNetworkPosition(serverLevel, pos);
			// A false result from installCraftingUpgrade covers both an upgrade that is already
			// installed and storage that is not active, which is why one message names both cases.
			// The item is only taken after an install succeeds.
			if (controller == null || !HabitatLogisticsNetwork.installCraftingUpgrade(serverLevel, controller)) {
				player.displayClientMessage(
						Component.literal("Crafting upgrade already installed, or no active Logistics storage."), false);
				return ItemInteractionResult.CONSUME;
			}
			if (!player.getAbilities().instabuild) {
				stack.shrink(1);
			}
			player.displayClientMessage(
					Component.literal("Logistics Crafting enabled: open this terminal to craft from storage."), false);
			return ItemInteractionResult.SUCCESS;
		}
		return ItemInteractionResult.CONSUME;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
		if (level.isClientSide) {
			return InteractionResult.SUCCESS;
		}
		if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
			HabitatControllerBlockEntity controller =
					HabitatLifeSupportRuntime.findControllerForNetworkPosition(serverLevel, pos);
			if (controller == null) {
				player.displayClientMessage(Component.literal("NO HABITAT NETWORK"), false);
				return InteractionResult.CONSUME;
			}
			// Opening the menu needs a controller and at least one module, but unlike the item
			// branches it does not check hasActiveHabitatStorage.
			if (controller.getInstalledLogisticsModuleCount() <= 0) {
				player.displayClientMessage(Component.literal("NO LOGISTICS STORAGE INSTALLED"), false);
				return InteractionResult.CONSUME;
			}
			// The menu factory captures the controller found at click time, together with this
			// terminal's position.
			serverPlayer.openMenu(
					new SimpleMenuProvider(
							(containerId, inventory, openingPlayer) -> new HabitatLogisticsMenu(
									containerId, inventory, controller, pos),
							Component.literal("Habitat Logistics")));
		}
		return InteractionResult.CONSUME;
	}
}
