/*
 * Stores a link to a habitat controller on the item stack and later uses that link to open the
 * controller's logistics menu from a distance. Using the item on a Habitat Logistics Terminal
 * block looks up the controller that serves that position. If the controller has logistics modules
 * and active storage, the item writes the dimension, packed position and network key into one
 * nested tag. Using the item in the air reads that tag back and checks it step by step: dimension,
 * loaded chunk, controller identity and key, range rules, and finally a 100 FE charge before the
 * menu opens. The tooltip reads the same tag to show the linked position.
 */
package com.solnonex.planetaryterraforming.item;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.blockentity.HabitatControllerBlockEntity;
import com.solnonex.planetaryterraforming.habitat.HabitatLifeSupportRuntime;
import com.solnonex.planetaryterraforming.menu.HabitatLogisticsMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** Paired remote access to a habitat logistics network across dimensions and distance. */
public final class WirelessLogisticsTerminalItem extends Item {
    /**
     * Key of the nested compound inside the stack's custom data that holds all link fields, so a
     * new binding replaces the whole link in one put.
     */
    private static final String ROOT = "PT_WirelessLogistics";
    /**
     * Checked only when the player is in the same dimension and the controller has no universal
     * card; the check compares squares, 128 * 128 = 16384.
     */
    public static final int RANGE_BLOCKS = 128;
    /**
     * Drawn from the controller's workshop energy each time the menu is opened; binding costs
     * nothing.
     */
    public static final int OPEN_FE_COST = 100;
    /**
     * Forces a stack size of one, so each stack carries exactly one link.
     */
    public WirelessLogisticsTerminalItem(Properties properties) { super(properties.stacksTo(1)); }

    /**
     * Writes the dimension id as a string, the controller position packed into a long, and the
     * controller's network key; other keys already in the custom data are left in place.
     */
    public static void bind(ItemStack terminal, ServerLevel level, HabitatControllerBlockEntity controller) {
        CustomData.update(DataComponents.CUSTOM_DATA, terminal, tag -> {
            CompoundTag link = new CompoundTag();
            link.putString("Dimension", level.dimension().location().toString());
            link.putLong("Controller", controller.getBlockPos().asLong());
            link.putString("Network", controller.remoteLogisticsNetworkKey());
            tag.put(ROOT, link);
        });
    }

    /**
     * Returns an empty compound for other items or a stack with no link, so callers never handle
     * null; missing fields then read as "" or 0L, which isBound rejects.
     */
    private static CompoundTag read(ItemStack terminal) {
        if (!(terminal.getItem() instanceof WirelessLogisticsTerminalItem)) return new CompoundTag();
        CustomData data = terminal.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(ROOT) ? data.copyTag().getCompound(ROOT) : new CompoundTag();
    }

    /**
     * A link counts only when all three fields are present and non-blank; missing any one makes
     * the stack unlinked.
     */
    public static boolean isBound(ItemStack terminal) {
        CompoundTag link = read(terminal);
        return link.contains("Controller", Tag.TAG_LONG) && !link.getString("Network").isBlank() && !link.getString("Dimension").isBlank();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel(); BlockPos pos = context.getClickedPos();
        Player player = context.getPlayer(); ItemStack stack = context.getItemInHand();
        // Any other block returns PASS so its normal interaction still runs.
        if (!level.getBlockState(pos).is(PlanetaryTerraforming.HABITAT_LOGISTICS_TERMINAL.get())) return InteractionResult.PASS;
        // The client reports success without checking anything; the lookup and the binding happen
        // only on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // A use with no player, such as one triggered by a non-player, is consumed without
        // binding.
        if (!(level instanceof ServerLevel server) || player == null) return InteractionResult.CONSUME;
        // Resolves the controller whose network covers the clicked terminal position, not a block
        // entity at that position itself.
        HabitatControllerBlockEntity controller = HabitatLifeSupportRuntime.findControllerForNetworkPosition(server, pos);
        if (controller == null || controller.getInstalledLogisticsModuleCount() <= 0 || !controller.hasActiveHabitatStorage()) {
            player.displayClientMessage(Component.literal("No active Habitat Logistics network found."), true); return InteractionResult.CONSUME;
        }
        // Overwrites any earlier link on this stack.
        bind(stack, server, controller);
        player.displayClientMessage(Component.literal("Wireless Logistics Terminal linked to habitat at " + controller.getBlockPos().toShortString() + "."), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) return InteractionResultHolder.success(stack);
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.consume(stack);
        CompoundTag link = read(stack);
        if (!isBound(stack)) { player.displayClientMessage(Component.literal("Wireless terminal is unlinked. Use it on a Habitat Logistics Terminal first."), true); return InteractionResultHolder.consume(stack); }
        // tryParse yields null for a malformed id instead of throwing.
        ResourceLocation homeDimensionId = ResourceLocation.tryParse(link.getString("Dimension"));
        if (homeDimensionId == null) { player.displayClientMessage(Component.literal("Wireless Logistics link has an invalid home dimension. Re-link the terminal."), true); return InteractionResultHolder.consume(stack); }
        // Null when the server has no level for that dimension key.
        ServerLevel targetLevel = server.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, homeDimensionId));
        if (targetLevel == null) { player.displayClientMessage(Component.literal("Linked Habitat dimension is unavailable."), true); return InteractionResultHolder.consume(stack); }
        BlockPos controllerPos = BlockPos.of(link.getLong("Controller"));
        // Only checks whether the chunk is already loaded and never loads it, so a remote
        // controller must have its chunk kept loaded by other means.
        if (!targetLevel.hasChunkAt(controllerPos)) {
            player.displayClientMessage(Component.literal("Habitat Logistics network is offline. Install a Chunkloading Upgrade in its Habitat Controller or load the controller chunk."), true);
            return InteractionResultHolder.consume(stack);
        }
        // Revalidates everything stored at bind time. Comparing the network key means that another
        // controller placed at the same position does not match the link.
        if (!(targetLevel.getBlockEntity(controllerPos) instanceof HabitatControllerBlockEntity controller) || controller.isRemoved() || !controller.remoteLogisticsNetworkKey().equals(link.getString("Network")) || controller.getInstalledLogisticsModuleCount() <= 0 || !controller.hasActiveHabitatStorage()) {
            player.displayClientMessage(Component.literal("Linked Habitat Logistics network is no longer available. Re-link the terminal."), true); return InteractionResultHolder.consume(stack);
        }
        // The card lifts both the dimension restriction and the range limit.
        boolean universalRange = controller.hasUniversalNetworkCard();
        boolean sameDimension = server.dimension().equals(targetLevel.dimension());
        if (!sameDimension && !universalRange) {
            player.displayClientMessage(Component.literal("Cross-dimensional Logistics requires a Universal Network Card installed in the habitat terminal."), true);
            return InteractionResultHolder.consume(stack);
        }
        // Casts before multiplying so the square is computed in double.
        double maxDistanceSqr = (double) RANGE_BLOCKS * RANGE_BLOCKS;
        // Uses 3D distance to the centre of the controller block. For example, a player standing
        // 130 blocks away gives 16900 > 16384 and is rejected.
        if (sameDimension && !universalRange && player.distanceToSqr(controllerPos.getX() + 0.5D, controllerPos.getY() + 0.5D, controllerPos.getZ() + 0.5D) > maxDistanceSqr) {
            player.displayClientMessage(Component.literal("Wireless Logistics signal out of range (" + RANGE_BLOCKS + " blocks). Install a Universal Network Card in the habitat terminal."), true);
            return InteractionResultHolder.consume(stack);
        }
        // The call with true only checks that the full 100 FE is available; a shortfall leaves the
        // controller's energy untouched.
        if (controller.extractWorkshopEnergy(OPEN_FE_COST, true) < OPEN_FE_COST) {
            player.displayClientMessage(Component.literal("Habitat Logistics network needs " + OPEN_FE_COST + " FE for a wireless connection."), true);
            return InteractionResultHolder.consume(stack);
        }
        // Draws the energy for real, so the player pays only after every check has passed.
        controller.extractWorkshopEnergy(OPEN_FE_COST, false);
        // The provider captures the controller and position validated above, so the menu is built
        // for the linked controller even across dimensions.
        serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, openingPlayer) -> new HabitatLogisticsMenu(id, inventory, controller, controllerPos, true), Component.literal("Wireless Habitat Logistics")));
        return InteractionResultHolder.consume(stack);
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        tooltipComponents.add(Component.literal("Portable storage, crafting and job access"));
        tooltipComponents.add(Component.literal("Range: " + RANGE_BLOCKS + " blocks • Connect: " + OPEN_FE_COST + " FE"));
        tooltipComponents.add(Component.literal("Universal Card: infinite range + cross-dimensional"));
        tooltipComponents.add(Component.literal("Install the card in the habitat Logistics Terminal"));
        CompoundTag link = read(stack);
        // Shows only the linked position, not the dimension.
        if (isBound(stack)) {
            BlockPos pos = BlockPos.of(link.getLong("Controller"));
            tooltipComponents.add(Component.literal("Linked: " + pos.toShortString()));
        } else tooltipComponents.add(Component.literal("Unlinked — use on a Habitat Logistics Terminal"));
    }
}
