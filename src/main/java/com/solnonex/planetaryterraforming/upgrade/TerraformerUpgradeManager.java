/*
 * Tracks, for one Terraformer, a tier for every upgrade type and a set of installed single-level
 * modules. tryInstall accepts only an upgrade item whose tier is strictly higher than the
 * installed one and hands back a stack of the tier it replaced. remove hands back the stack of the
 * current tier. save and load round-trip both through a nested NBT compound, storing tiers as
 * integer levels and modules as booleans. load clears first, so absent keys come back as no
 * upgrade.
 */
package com.solnonex.planetaryterraforming.upgrade;

import java.util.EnumMap;
import java.util.EnumSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Stores installed Terraformer upgrade tiers and modules, handles install and
 * removal logic, and saves them to NBT.
 */
public class TerraformerUpgradeManager {
    private static final String NBT_UPGRADES = "TerraformerUpgrades";
    private static final String NBT_SINGLE_MODULES = "SingleModules";

    /**
     * After clear there is an entry for every type, with NONE meaning no upgrade rather than a
     * missing key.
     */
    private final EnumMap<TerraformerUpgradeType, TerraformerUpgradeTier> installedTiers =
            new EnumMap<>(TerraformerUpgradeType.class);
    private final EnumSet<TerraformerModuleType> installedModules =
            EnumSet.noneOf(TerraformerModuleType.class);

    public TerraformerUpgradeManager() {
        clear();
    }

    public void clear() {
        installedTiers.clear();
        installedModules.clear();

        // Refilling with NONE instead of leaving the map empty keeps getTier, save and the stats
        // lookups reading a full map.
        for (TerraformerUpgradeType type : TerraformerUpgradeType.values()) {
            installedTiers.put(type, TerraformerUpgradeTier.NONE);
        }
    }

    public TerraformerUpgradeTier getTier(TerraformerUpgradeType type) {
        return installedTiers.getOrDefault(type, TerraformerUpgradeTier.NONE);
    }

    public int getLevel(TerraformerUpgradeType type) {
        return getTier(type).getLevel();
    }

    public boolean hasUpgrade(TerraformerUpgradeType type) {
        return getTier(type) != TerraformerUpgradeTier.NONE;
    }

    /**
     * Empty stacks and non-upgrade items fail. Otherwise the item's tier must be strictly higher:
     * Iron (2) over Copper (1) passes, while Iron over Iron or Gold fails.
     */
    public boolean canInstall(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        if (!(stack.getItem() instanceof TerraformerUpgradeItem upgradeItem)) {
            return false;
        }

        TerraformerUpgradeTier installedTier = getTier(upgradeItem.getUpgradeType());
        return upgradeItem.getUpgradeTier().isHigherThan(installedTier);
    }

    public InstallResult tryInstall(ItemStack stack) {
        if (!canInstall(stack)) {
            return InstallResult.failed();
        }

        TerraformerUpgradeItem upgradeItem = (TerraformerUpgradeItem) stack.getItem();
        TerraformerUpgradeType type = upgradeItem.getUpgradeType();
        TerraformerUpgradeTier newTier = upgradeItem.getUpgradeTier();
        TerraformerUpgradeTier oldTier = getTier(type);

        // Stays empty when nothing was installed, so a first install returns no item.
        ItemStack returnedUpgrade = ItemStack.EMPTY;

        if (oldTier != TerraformerUpgradeTier.NONE) {
            returnedUpgrade = TerraformerUpgradeRegistry.createStack(type, oldTier);
        }

        // Only the map changes; the given stack is not shrunk, so consuming it is left to the
        // caller.
        installedTiers.put(type, newTier);

        return new InstallResult(true, returnedUpgrade);
    }

    /**
     * Removes an installed upgrade entirely and returns the item of the tier that
     * was installed, or an empty stack if none was installed.
     */
    public ItemStack remove(TerraformerUpgradeType type) {
        TerraformerUpgradeTier current = getTier(type);

        if (current == TerraformerUpgradeTier.NONE) {
            return ItemStack.EMPTY;
        }

        ItemStack returned = TerraformerUpgradeRegistry.createStack(type, current);
        installedTiers.put(type, TerraformerUpgradeTier.NONE);
        return returned;
    }

    /**
     * Sets a tier directly, without checking the installed tier or returning
     * the replaced item.
     */
    public void setTier(TerraformerUpgradeType type, TerraformerUpgradeTier tier) {
        installedTiers.put(type, tier);
    }

    public boolean hasModule(TerraformerModuleType type) {
        return installedModules.contains(type);
    }

    public int getModuleLevel(TerraformerModuleType type) {
        return hasModule(type) ? 1 : 0;
    }

    public boolean canInstallModule(TerraformerModuleType type) {
        return !hasModule(type);
    }

    /**
     * Installs a Terraformer module if it is not installed yet. Modules are
     * stored as flags rather than as items.
     */
    public boolean tryInstallModule(TerraformerModuleType type) {
        if (!canInstallModule(type)) {
            return false;
        }

        installedModules.add(type);
        return true;
    }

    public boolean removeModule(TerraformerModuleType type) {
        return installedModules.remove(type);
    }

    public void save(CompoundTag parentTag) {
        CompoundTag upgradesTag = new CompoundTag();

        for (TerraformerUpgradeType type : TerraformerUpgradeType.values()) {
            // Writes every type, with 0 for NONE, so the tag always holds one int per upgrade
            // type.
            upgradesTag.putInt(type.getSerializedName(), getLevel(type));
        }

        CompoundTag modulesTag = new CompoundTag();
        for (TerraformerModuleType type : TerraformerModuleType.values()) {
            modulesTag.putBoolean(type.getSerializedName(), hasModule(type));
        }
        // Modules are nested inside the upgrades compound rather than stored beside it.
        upgradesTag.put(NBT_SINGLE_MODULES, modulesTag);

        parentTag.put(NBT_UPGRADES, upgradesTag);
    }

    public void load(CompoundTag parentTag) {
        // Clearing first means a tag without the upgrades compound leaves every type at NONE and
        // no modules installed.
        clear();

        if (!parentTag.contains(NBT_UPGRADES)) {
            return;
        }

        CompoundTag upgradesTag = parentTag.getCompound(NBT_UPGRADES);

        for (TerraformerUpgradeType type : TerraformerUpgradeType.values()) {
            // A missing key reads as 0. fromLevel maps 0, and any level with no matching tier, to
            // NONE.
            int level = upgradesTag.getInt(type.getSerializedName());
            installedTiers.put(type, TerraformerUpgradeTier.fromLevel(level));
        }

        // Guarded so that a tag without the modules compound still loads its tiers.
        if (upgradesTag.contains(NBT_SINGLE_MODULES)) {
            CompoundTag modulesTag = upgradesTag.getCompound(NBT_SINGLE_MODULES);
            for (TerraformerModuleType type : TerraformerModuleType.values()) {
                if (modulesTag.getBoolean(type.getSerializedName())) {
                    installedModules.add(type);
                }
            }
        }
    }

    /**
     * A failed result always carries an empty stack. On success the stack is empty for a first
     * install and holds the replaced tier otherwise.
     */
    public record InstallResult(boolean installed, ItemStack returnedUpgrade) {
        public static InstallResult failed() {
            return new InstallResult(false, ItemStack.EMPTY);
        }
    }
}
