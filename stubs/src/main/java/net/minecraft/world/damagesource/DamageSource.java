// Stand-in for Minecraft's DamageSource: the real game cannot be had here.
package net.minecraft.world.damagesource;

/** What hurt an entity, named by the game's damage type id (drown, generic...). */
public record DamageSource(String type) {
    public String getMsgId() { return type; }
}
