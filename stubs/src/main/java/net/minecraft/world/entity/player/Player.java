// Stand-in for Minecraft's Player: the real game cannot be had here.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * A player: inventory (hands and armour live in it), abilities, the open menu (null when none), and
 * the chat and action-bar messages it was sent, kept in order so they can be printed.
 */
public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final String name;
    public AbstractContainerMenu containerMenu;
    public final List<Message> messages = new ArrayList<>();
    private List<ItemEntity> capturedDrops;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public Component getName() { return Component.literal(name); }

    public void setCreative(boolean creative) {
        abilities.instabuild = creative;
        abilities.invulnerable = creative;
    }

    public boolean isCreative() { return abilities.instabuild; }
    /** The stand-in has no spectator mode. */
    public boolean isSpectator() { return false; }
    public boolean hasInfiniteMaterials() { return abilities.instabuild; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : inventory.offhand.get(0);
            case HUMANOID_ARMOR -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> {
                if (slot == EquipmentSlot.MAINHAND) inventory.items.set(inventory.selected, stack);
                else inventory.offhand.set(0, stack);
            }
            case HUMANOID_ARMOR -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    @Override
    protected boolean isInvulnerableTo(DamageSource source) { return abilities.invulnerable; }

    public void sendSystemMessage(Component message) { messages.add(new Message(message, false)); }

    public void displayClientMessage(Component message, boolean actionBar) { messages.add(new Message(message, actionBar)); }

    /** Throws the stack out as an item entity at eye height (kept for LivingDropsEvent while dying). */
    public ItemEntity drop(ItemStack stack, boolean dropAround) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + 1.32, getZ(), stack);
        if (capturedDrops != null) capturedDrops.add(entity);
        else level().addFreshEntity(entity);
        return entity;
    }

    @Override
    protected void dropAllDeathLoot(DamageSource source) {
        capturedDrops = new ArrayList<>();
        inventory.dropAll();
        List<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, drops)).isCanceled()) drops.forEach(level()::addFreshEntity);
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = null;
    }

    /** One message the player was sent: chat, or the action bar above the hotbar. */
    public record Message(Component text, boolean actionBar) {
    }
}
