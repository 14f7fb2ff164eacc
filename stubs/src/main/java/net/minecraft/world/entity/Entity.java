// Stand-in for Minecraft's Entity: the real game cannot be had here.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Something in a level at a position, with a facing, a tick counter and NeoForge's persistent data. */
public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    public int tickCount;
    private boolean removed;
    private boolean shiftKeyDown;
    private int portalCooldown;
    private int remainingFireTicks;
    private UUID uuid = UUID.randomUUID();
    private final CompoundTag persistentData = new CompoundTag();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public CompoundTag getPersistentData() { return persistentData; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition()); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    /** No vehicles in the stand-in. */
    public boolean isPassenger() { return false; }

    public void setPortalCooldown() { portalCooldown = 300; }
    public boolean isOnPortalCooldown() { return portalCooldown > 0; }

    /**
     * Reads only the fluid in the block holding the feet, while Minecraft tracks water touching
     * anywhere in the bounding box.
     */
    public boolean isInWater() { return level.getBlockState(blockPosition()).getFluidState().is(FluidTags.WATER); }
    public boolean isInLava() { return level.getBlockState(blockPosition()).getFluidState().is(FluidTags.LAVA); }
    public boolean isOnFire() { return remainingFireTicks > 0; }

    public void tick() {
        tickCount++;
        if (portalCooldown > 0) portalCooldown--;
        // Here lava only sets fire ticks and burning never hurts, while Minecraft also deals
        // damage in lava and every 20 burning ticks.
        if (isInWater()) remainingFireTicks = 0;
        else if (isInLava()) remainingFireTicks = Math.max(remainingFireTicks, 300);
        else if (remainingFireTicks > 0) remainingFireTicks--;
        BlockPos inside = blockPosition();
        // Only the block at the feet gets entityInside, while Minecraft calls it for each block
        // the bounding box touches.
        level().getBlockState(inside).entityInside(level(), inside, this);
    }
}
