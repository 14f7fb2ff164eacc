// Stand-in for Minecraft's Minecraft (the client): the real game cannot be had here.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The one client: the launcher sets player and level; screens open through setScreen. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public Player player;
    public Level level;
    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    /** The GUI-scaled window size screens and the HUD are laid out in. */
    public int guiWidth = 640, guiHeight = 360;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, guiWidth, guiHeight);
    }
}
