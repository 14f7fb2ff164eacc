// Stand-in for Minecraft's ServerPlayer: the real game cannot be had here.
package net.minecraft.server.level;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The server's player: opens menus, moves between levels, counts stats and advancement progress. */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private ServerStatsCounter stats = new ServerStatsCounter();
    private int containerCounter;
    /** The open menu's title (its provider's display name), for the client's screen. */
    public Component menuTitle = Component.empty();

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public PlayerAdvancements getAdvancements() { return advancements; }
    public ServerStatsCounter getStats() { return stats; }

    /** The new player (after a respawn) takes over the old one's identity and statistics, which the server keeps per player, then
     * NeoForge posts PlayerEvent.Clone; nothing else (inventory, persistent data) is carried over here. */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        setUUID(that.getUUID());
        stats = that.stats;
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, that, !keepEverything));
    }

    /** Builds the provider's menu with the next container id and makes it the open menu. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        menuTitle = provider.getDisplayName();
        return OptionalInt.of(containerCounter);
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            setLevel(level);
            level.addFreshEntity(this);
        }
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    @Override
    public void tick() {
        super.tick();
        stats.increment(Stats.CUSTOM, Stats.PLAY_TIME, 1);
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }
}
