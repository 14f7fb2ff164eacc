// Stand-in for NeoForge's MobSpawnEvent: the real one cannot be had here.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.bus.api.Event;

/** Base of the events about a mob being spawned at a position. */
public abstract class MobSpawnEvent extends LivingEvent {
    private final ServerLevel level;
    private final double x;
    private final double y;
    private final double z;

    protected MobSpawnEvent(LivingEntity mob, ServerLevel level, double x, double y, double z) {
        super(mob);
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public ServerLevel getLevel() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    /** Asked before a natural spawn places the mob: a FAIL result stops it. */
    public static class SpawnPlacementCheck extends Event {
        private final EntityType<?> entityType;
        private final ServerLevel level;
        private final MobSpawnType spawnType;
        private final BlockPos pos;
        /**
         * Unlike NeoForge's SpawnPlacementCheck, which also carries the vanilla placement outcome
         * and a random source, this stub holds neither, so DEFAULT cannot be resolved against a
         * default result here.
         */
        private Result result = Result.DEFAULT;

        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevel level, MobSpawnType spawnType, BlockPos pos) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
        }

        public EntityType<?> getEntityType() { return entityType; }
        public ServerLevel getLevel() { return level; }
        public MobSpawnType getSpawnType() { return spawnType; }
        public BlockPos getPos() { return pos; }
        public Result getResult() { return result; }
        public void setResult(Result result) { this.result = result; }

        public enum Result {
            SUCCEED,
            DEFAULT,
            FAIL
        }
    }
}
