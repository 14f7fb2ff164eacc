/*
 * Generates every chunk from the healthy noise terrain, then reshapes it according to a
 * restoration percentage read from PlanetRestorationChunkRuntime. The first generation step that
 * touches a chunk chooses a GenerationProfile for it (DEAD, RECOVERING or HEALTHY). The profile is
 * cached in generationProfiles under the packed chunk position and dropped at the end of
 * applyBiomeDecoration. Biomes and surface come from the delegate generator that matches the mode,
 * while noise, carvers, heights and base columns always come from the healthy delegate. After
 * decoration, dead and recovering chunks are scrubbed of ores, soil, vegetation and water by
 * stage, and healthy chunks get a raised shoreline where water meets dry air at a chunk edge. A
 * CompletedGenerationRecord is then left for consumeCompletedGenerationRecord, and the public
 * restoreChunkBiomes methods repaint the biomes of chunks that already exist.
 */
package com.solnonex.planetaryterraforming.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkData;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationChunkRuntime;
import com.solnonex.planetaryterraforming.restoration.PlanetRestorationData;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The superclass is built with the healthy biome source, but every overridden step forwards to one
 * of three internal delegates, so the superclass's own noise state is only used by inherited,
 * non-overridden behaviour.
 */
public class DeadPlanetChunkGenerator extends NoiseBasedChunkGenerator {
	/**
	 * A dead bush survives cleanup when its position hash modulo this value is zero, so roughly
	 * one bush in this many is kept.
	 */
	private static final int DEAD_BUSH_KEEP_RATE = 8;
	/**
	 * A fixed Y used only for turning exposed gravel into basin sand; it is separate from
	 * getHealthySeaLevel, which reads the noise settings.
	 */
	private static final int OLD_SEA_LEVEL = 63;
	/**
	 * Cell size in blocks of the value-noise grid in restorationRegionValue; hash values sit at
	 * multiples of this and are blended between them.
	 */
	private static final int RESTORATION_REGION_SCALE = 160;
	/**
	 * Below this percent every chunk is DEAD; from here up to FULLY_HEALTHY_PERCENT the region
	 * noise decides between DEAD and RECOVERING.
	 */
	private static final double RECOVERING_START_PERCENT = 25.0D;
	private static final double FULLY_HEALTHY_PERCENT = 100.0D;
	/**
	 * Columns closer than this many blocks to a flagged chunk edge form the shoreline collar that
	 * buildDryCoreBoundaryShoreline raises.
	 */
	private static final int FINAL_SHORELINE_COLLAR_WIDTH = 8;
	private static final int FINAL_SHORELINE_CAP_DEPTH = 3;

	/**
	 * Picks which delegate builds biomes and surface, and which cleanup pass runs after
	 * decoration.
	 */
	private enum GenerationMode {
		DEAD,
		RECOVERING,
		HEALTHY
	}

	/**
	 * Per-chunk decision shared by all generation steps. restorationPercent is the snapshot taken
	 * at selection time, so later changes to the runtime percent do not alter a chunk
	 * mid-generation. dryCoreBoundaryMask is 0 for every profile selectGenerationProfile makes;
	 * only applyBiomeDecoration substitutes a nonzero mask.
	 */
	private record GenerationProfile(
		GenerationMode mode,
		double restorationPercent,
		boolean naturalWater,
		PlanetRestorationChunkData.HydrologyState hydrologyState,
		int dryCoreBoundaryMask
	) {
	}

	/**
	 * Provenance and hydrology metadata recorded for a chunk once its decoration
	 * step has finished. Each record is consumed once via
	 * {@link #consumeCompletedGenerationRecord(ChunkPos)}.
	 */
	public record CompletedGenerationRecord(
		PlanetRestorationChunkData.GenerationProvenance provenance,
		int generationEpoch,
		PlanetRestorationChunkData.HydrologyState hydrologyState,
		int shorelineBoundaryMask
	) {
	}

	/**
	 * Keyed by ChunkPos.toLong(). computeIfAbsent on a ConcurrentHashMap is atomic per key, so
	 * steps running on different threads for the same chunk see the same profile.
	 */
	private final Map<Long, GenerationProfile> generationProfiles = new ConcurrentHashMap<>();
	/**
	 * Filled by applyBiomeDecoration and emptied only by consumeCompletedGenerationRecord, so an
	 * entry stays here until a caller consumes it.
	 */
	private final Map<Long, CompletedGenerationRecord> completedGenerationRecords = new ConcurrentHashMap<>();
	private final Holder<NoiseGeneratorSettings> sourceSettings;
	private final BiomeSource deadBiomeSource;
	private final BiomeSource healthyBiomeSource;
	/**
	 * The dead delegate uses the dead biome source. The recovering and healthy delegates are built
	 * identically from the healthy source, so the two modes differ only in the cleanup that
	 * follows decoration.
	 */
	private final NoiseBasedChunkGenerator deadBiomeGenerator;
	private final NoiseBasedChunkGenerator recoveringGenerator;
	private final NoiseBasedChunkGenerator healthyGenerator;

	/**
	 * Serialises the two biome sources and the settings holder through the private getters, so a
	 * decoded generator rebuilds all three delegates through the constructor.
	 */
	public static final MapCodec<DeadPlanetChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance ->
		instance.group(
			BiomeSource.CODEC.fieldOf("biome_source").forGetter(DeadPlanetChunkGenerator::getDeadBiomeSource),
			BiomeSource.CODEC.fieldOf("healthy_biome_source").forGetter(DeadPlanetChunkGenerator::getHealthyBiomeSource),
			NoiseGeneratorSettings.CODEC.fieldOf("settings").forGetter(DeadPlanetChunkGenerator::getSourceSettings)
		).apply(instance, instance.stable(DeadPlanetChunkGenerator::new))
	);

	public DeadPlanetChunkGenerator(BiomeSource deadBiomeSource, BiomeSource healthyBiomeSource, Holder<NoiseGeneratorSettings> settings) {
		// Passing the healthy source to the superclass makes any inherited biome lookup report
		// healthy biomes.
		super(healthyBiomeSource, settings);
		this.sourceSettings = settings;
		this.deadBiomeSource = deadBiomeSource;
		this.healthyBiomeSource = healthyBiomeSource;
		this.deadBiomeGenerator = new NoiseBasedChunkGenerator(deadBiomeSource, settings);
		this.recoveringGenerator = new NoiseBasedChunkGenerator(healthyBiomeSource, settings);
		this.healthyGenerator = new NoiseBasedChunkGenerator(healthyBiomeSource, settings);
	}

	private BiomeSource getDeadBiomeSource() { return this.deadBiomeSource; }

	private Holder<NoiseGeneratorSettings> getSourceSettings() { return this.sourceSettings; }

	/**
	 * Sea level of the source noise settings.
	 */
	public int getHealthySeaLevel() {
		return this.sourceSettings.value().seaLevel();
	}

	/**
	 * Ocean floor of the healthy source generator at the given column.
	 */
	public int getHealthyOceanFloorY(ServerLevel level, int blockX, int blockZ) {
		// OCEAN_FLOOR_WG reports the first Y above the topmost solid block, so subtracting one
		// gives the floor block itself.
		return this.healthyGenerator.getBaseHeight(
			blockX,
			blockZ,
			Heightmap.Types.OCEAN_FLOOR_WG,
			level,
			level.getChunkSource().randomState()
		) - 1;
	}

	/**
	 * Final exposed-floor target for one column. Columns outside the shoreline
	 * collar return Integer.MIN_VALUE; collar columns step down from sea level
	 * by their distance to the boundary.
	 */
	public int getFinalShorelineTargetSurfaceY(int localX, int localZ, int boundaryMask) {
		// Worked example with a sea level of 63 and only the west edge flagged: localX 3 gives
		// distance 3 and target 60, while localX 8 is outside the collar and returns
		// Integer.MIN_VALUE. A mask of 0 makes the distance Integer.MAX_VALUE, so every column
		// returns Integer.MIN_VALUE.
		int boundaryDistance = getDryCoreBoundaryDistance(localX, localZ, boundaryMask);
		if (boundaryDistance >= FINAL_SHORELINE_COLLAR_WIDTH) {
			return Integer.MIN_VALUE;
		}
		return getHealthySeaLevel() - boundaryDistance;
	}

	private BiomeSource getHealthyBiomeSource() { return this.healthyBiomeSource; }

	public Holder<Biome> getHealthyTargetBiome(ServerLevel level, int blockX, int blockY, int blockZ) {
		RandomState randomState = level.getChunkSource().randomState();
		// Block coordinates are converted to quart coordinates (block divided by four) because
		// biome noise is sampled on a four-block grid.
		return this.healthyBiomeSource.getNoiseBiome(
			QuartPos.fromBlock(blockX),
			QuartPos.fromBlock(blockY),
			QuartPos.fromBlock(blockZ),
			randomState.sampler()
		);
	}

	public HealthyTargetBiome getHealthyTargetBiomeClass(ServerLevel level, int blockX, int blockY, int blockZ) {
		return HealthyTargetBiome.classify(this.getHealthyTargetBiome(level, blockX, blockY, blockZ));
	}

	/**
	 * Reapply this generator's healthy target biome source to an already-existing
	 * chunk.
	 */
	public void restoreChunkBiomesToHealthyTarget(ServerLevel level, ChunkAccess chunk) {
		RandomState randomState = level.getChunkSource().randomState();
		// This overwrites every biome cell of the chunk, and setUnsaved marks the chunk dirty so
		// the new biomes are written on the next save.
		chunk.fillBiomesFromNoise(this.healthyBiomeSource, randomState.sampler());
		chunk.setUnsaved(true);
	}

	public void restoreChunkBiomesToRestorationStage(ServerLevel level, ChunkAccess chunk, RestorationBiomeVariants.Stage stage) {
		RandomState randomState = level.getChunkSource().randomState();
		// Each quart cell first takes its healthy target biome, then RestorationBiomeVariants maps
		// it to the variant for the requested stage.
		BiomeResolver resolver = (quartX, quartY, quartZ, sampler) -> {
			Holder<Biome> healthyTarget = this.healthyBiomeSource.getNoiseBiome(quartX, quartY, quartZ, sampler);
			return RestorationBiomeVariants.resolve(level.registryAccess(), stage, healthyTarget);
		};
		chunk.fillBiomesFromNoise(resolver, randomState.sampler());
		chunk.setUnsaved(true);
	}

	/**
	 * Apply the coarse dead/recovering region used by the restoration field to
	 * an already-loaded chunk. This uses the same region value as the per-chunk
	 * decision in {@link #selectGenerationProfile(ChunkPos)}.
	 */
	public void restoreChunkBiomesToRestorationCoverage(ServerLevel level, ChunkAccess chunk, double recoveryCoverage) {
		RandomState randomState = level.getChunkSource().randomState();
		long worldSeed = PlanetRestorationData.getRuntimeWorldSeed();
		// Coverage is clamped to 0..1. A coverage of 0 forces DEAD everywhere, even where the
		// region value is exactly 0, because of the "> 0.0D" test below.
		double clampedCoverage = Math.max(0.0D, Math.min(1.0D, recoveryCoverage));
		BiomeResolver resolver = (quartX, quartY, quartZ, sampler) -> {
			Holder<Biome> healthyTarget = this.healthyBiomeSource.getNoiseBiome(quartX, quartY, quartZ, sampler);
			// Shifting quart coordinates left by two gives the cell's lowest block corner. The
			// region noise is therefore sampled per biome cell rather than at the chunk centre, so
			// a DEAD/RECOVERING border can run through the middle of a chunk here.
			int blockX = quartX << 2;
			int blockZ = quartZ << 2;
			RestorationBiomeVariants.Stage stage = clampedCoverage > 0.0D
				&& this.restorationRegionValue(worldSeed, blockX, blockZ) <= clampedCoverage
				? RestorationBiomeVariants.Stage.RECOVERING
				: RestorationBiomeVariants.Stage.DEAD;
			return RestorationBiomeVariants.resolve(level.registryAccess(), stage, healthyTarget);
		};
		chunk.fillBiomesFromNoise(resolver, randomState.sampler());
		chunk.setUnsaved(true);
	}

	public void restoreChunkBiomesToDeadPresentation(ServerLevel level, ChunkAccess chunk) {
		this.restoreChunkBiomesToRestorationStage(level, chunk, RestorationBiomeVariants.Stage.DEAD);
	}

	/**
	 * Copy of the source settings that uses air as the default fluid.
	 */
	private static Holder<NoiseGeneratorSettings> createDrySettings(Holder<NoiseGeneratorSettings> sourceHolder) {
		NoiseGeneratorSettings source = sourceHolder.value();

		NoiseGeneratorSettings drySettings = new NoiseGeneratorSettings(
			source.noiseSettings(),
			source.defaultBlock(),
			Blocks.AIR.defaultBlockState(),
			source.noiseRouter(),
			source.surfaceRule(),
			source.spawnTarget(),
			source.seaLevel(),
			false,
			true,
			source.oreVeinsEnabled(),
			source.useLegacyRandomSource()
		);

		return Holder.direct(drySettings);
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		return CODEC;
	}

	/**
	 * Select and retain the generator profile for this chunk.
	 * The profile is selected once per generation and reused by every generation
	 * step until decoration removes it.
	 */
	private GenerationProfile getGenerationProfile(ChunkAccess chunk) {
		// The first step to reach a chunk selects its profile, and every later step reuses it
		// until applyBiomeDecoration removes it.
		long key = chunk.getPos().toLong();
		return this.generationProfiles.computeIfAbsent(key, ignored -> selectGenerationProfile(chunk.getPos()));
	}

	/**
	 * Remove the generation record created by applyBiomeDecoration. A null return means the chunk
	 * either was not freshly generated by this class or the record was already consumed.
	 */
	public CompletedGenerationRecord consumeCompletedGenerationRecord(ChunkPos chunkPos) {
		// Removing the entry ensures each record is handed out at most once.
		return this.completedGenerationRecords.remove(chunkPos.toLong());
	}

	private CompletedGenerationRecord createCompletedGenerationRecord(GenerationProfile profile) {
		// The generation mode maps one-to-one onto the stored provenance.
		PlanetRestorationChunkData.GenerationProvenance provenance = switch (profile.mode()) {
			case DEAD -> PlanetRestorationChunkData.GenerationProvenance.DEAD;
			case RECOVERING -> PlanetRestorationChunkData.GenerationProvenance.RECOVERING;
			case HEALTHY -> PlanetRestorationChunkData.GenerationProvenance.HEALTHY;
		};

		// The epoch is derived from the snapshot percent. The hydrology state and mask are either
		// the profile's defaults or the shoreline values set during healthy decoration.
		return new CompletedGenerationRecord(
			provenance,
			restorationEpochForPercent(profile.restorationPercent()),
			profile.hydrologyState(),
			profile.dryCoreBoundaryMask()
		);
	}

	/**
	 * Maps the percent onto eight bands: 0 below 10, then one more epoch at each of 10, 25, 40,
	 * 55, 70 and 85, and 7 at 100. For example, 62.0 falls in the 55 band and gives epoch 4.
	 */
	private static int restorationEpochForPercent(double percent) {
		if (percent >= FULLY_HEALTHY_PERCENT) {
			return 7;
		}
		if (percent >= 85.0D) {
			return 6;
		}
		if (percent >= 70.0D) {
			return 5;
		}
		if (percent >= 55.0D) {
			return 4;
		}
		if (percent >= 40.0D) {
			return 3;
		}
		if (percent >= 25.0D) {
			return 2;
		}
		if (percent >= 10.0D) {
			return 1;
		}
		return 0;
	}

	private GenerationProfile selectGenerationProfile(ChunkPos chunkPos) {
		// This reads the global runtime value, not anything stored per chunk, so all chunks
		// selected while it holds one value share the same thresholds.
		double percent = PlanetRestorationChunkRuntime.getRuntimeActiveRestorationPercent();

		if (percent >= FULLY_HEALTHY_PERCENT) {
			return new GenerationProfile(GenerationMode.HEALTHY, percent, true, PlanetRestorationChunkData.HydrologyState.RESTORED, 0);
		}

		if (percent < RECOVERING_START_PERCENT) {
			return new GenerationProfile(GenerationMode.DEAD, percent, false, PlanetRestorationChunkData.HydrologyState.DRY_CORE, 0);
		}

		// Piecewise-linear coverage curve with break points at 40, 55, 70 and 85 percent. For
		// example, 47.5 percent gives 0.20 + 0.5 × 0.25 = 0.325, so about a third of the region
		// noise range counts as recovering.
		double recoveryCoverage;
		if (percent < 40.0D) {
			recoveryCoverage = this.remap(percent, 25.0D, 40.0D, 0.0D, 0.20D);
		} else if (percent < 55.0D) {
			recoveryCoverage = this.remap(percent, 40.0D, 55.0D, 0.20D, 0.45D);
		} else if (percent < 70.0D) {
			recoveryCoverage = this.remap(percent, 55.0D, 70.0D, 0.45D, 0.68D);
		} else if (percent < 85.0D) {
			recoveryCoverage = this.remap(percent, 70.0D, 85.0D, 0.68D, 0.88D);
		} else {
			recoveryCoverage = this.remap(percent, 85.0D, 100.0D, 0.88D, 1.0D);
		}

		// The region value is sampled at the chunk centre, so a whole chunk gets one mode.
		int centerX = chunkPos.getMinBlockX() + 8;
		int centerZ = chunkPos.getMinBlockZ() + 8;
		double regionValue = this.restorationRegionValue(PlanetRestorationData.getRuntimeWorldSeed(), centerX, centerZ);

		// Coverage only grows with percent while a position's region value is fixed for a given
		// seed. A chunk that is RECOVERING at one percent therefore stays RECOVERING at every
		// higher percent below 100.
		if (regionValue <= recoveryCoverage) {
			return new GenerationProfile(GenerationMode.RECOVERING, percent, false, PlanetRestorationChunkData.HydrologyState.DRY_CORE, 0);
		}

		return new GenerationProfile(GenerationMode.DEAD, percent, false, PlanetRestorationChunkData.HydrologyState.DRY_CORE, 0);
	}

	/**
	 * Linear map that clamps outside the input range. For example, remap(30, 25, 40, 0, 0.2) gives
	 * (5 / 15) × 0.2 ≈ 0.067.
	 */
	private double remap(double value, double inputMin, double inputMax, double outputMin, double outputMax) {
		if (value <= inputMin) {
			return outputMin;
		}

		if (value >= inputMax) {
			return outputMax;
		}

		double progress = (value - inputMin) / (inputMax - inputMin);
		return outputMin + progress * (outputMax - outputMin);
	}

	@Override
	public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender, StructureManager structureManager, ChunkAccess chunk) {
		// Biome assignment is the step where the three modes first diverge: dead chunks take dead
		// biomes, and the other two take healthy biomes.
		GenerationProfile profile = this.getGenerationProfile(chunk);

		return switch (profile.mode()) {
			case DEAD -> this.deadBiomeGenerator.createBiomes(randomState, blender, structureManager, chunk);
			case RECOVERING -> this.recoveringGenerator.createBiomes(randomState, blender, structureManager, chunk);
			case HEALTHY -> this.healthyGenerator.createBiomes(randomState, blender, structureManager, chunk);
		};
	}

	@Override
	public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
		// Called only so the profile is cached before terrain is filled; the result is not needed
		// here.
		this.getGenerationProfile(chunk);

		// Every mode uses the healthy noise pass; mode-specific changes happen in later steps.
		return this.healthyGenerator.fillFromNoise(blender, randomState, structureManager, chunk);
	}

	@Override
	public void buildSurface(WorldGenRegion level, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
		// The surface rules run against the biomes createBiomes placed, through the delegate of
		// the same mode.
		GenerationProfile profile = this.getGenerationProfile(chunk);

		switch (profile.mode()) {
			case DEAD -> this.deadBiomeGenerator.buildSurface(level, structureManager, randomState, chunk);
			case RECOVERING -> this.recoveringGenerator.buildSurface(level, structureManager, randomState, chunk);
			case HEALTHY -> this.healthyGenerator.buildSurface(level, structureManager, randomState, chunk);
		}
	}

	/**
	 * Tests the top water layer (sea level minus one) at every one of the 16 positions along each
	 * chunk edge. An edge's bit is set if any pair has water just inside and dry air just outside.
	 * The outside positions lie in neighbouring chunks, so they must be readable through the
	 * WorldGenLevel.
	 */
	private int detectPhysicalDryWaterBoundaryMask(WorldGenLevel level, ChunkAccess chunk) {
		ChunkPos chunkPos = chunk.getPos();
		int minX = chunkPos.getMinBlockX();
		int maxX = chunkPos.getMaxBlockX();
		int minZ = chunkPos.getMinBlockZ();
		int maxZ = chunkPos.getMaxBlockZ();
		int waterSurfaceY = this.getHealthySeaLevel() - 1;
		int mask = 0;

		BlockPos.MutableBlockPos inside = new BlockPos.MutableBlockPos();
		BlockPos.MutableBlockPos outside = new BlockPos.MutableBlockPos();

		for (int offset = 0; offset < 16; offset++) {
			int z = minZ + offset;
			if (this.isPhysicalWaterWall(level, inside.set(minX, waterSurfaceY, z), outside.set(minX - 1, waterSurfaceY, z))) {
				mask |= PlanetRestorationChunkRuntime.DRY_BOUNDARY_WEST;
			}
			if (this.isPhysicalWaterWall(level, inside.set(maxX, waterSurfaceY, z), outside.set(maxX + 1, waterSurfaceY, z))) {
				mask |= PlanetRestorationChunkRuntime.DRY_BOUNDARY_EAST;
			}

			int x = minX + offset;
			if (this.isPhysicalWaterWall(level, inside.set(x, waterSurfaceY, minZ), outside.set(x, waterSurfaceY, minZ - 1))) {
				mask |= PlanetRestorationChunkRuntime.DRY_BOUNDARY_NORTH;
			}
			if (this.isPhysicalWaterWall(level, inside.set(x, waterSurfaceY, maxZ), outside.set(x, waterSurfaceY, maxZ + 1))) {
				mask |= PlanetRestorationChunkRuntime.DRY_BOUNDARY_SOUTH;
			}
		}

		return mask;
	}

	private boolean isPhysicalWaterWall(WorldGenLevel level, BlockPos inside, BlockPos outside) {
		BlockState insideState = level.getBlockState(inside);
		// Checking the fluid rather than the block also counts waterlogged blocks as water.
		if (!insideState.getFluidState().is(FluidTags.WATER)) {
			return false;
		}

		BlockState outsideState = level.getBlockState(outside);
		// The outside block must be air and carry no fluid, so water meeting water or solid ground
		// never sets a bit.
		return outsideState.isAir() && outsideState.getFluidState().isEmpty();
	}

	/**
	 * Raises collar columns to the stepped target height. Columns are skipped when their floor is
	 * already at or above the target, or when the heightmap reports nothing above the bottom of
	 * the world.
	 */
	private void buildDryCoreBoundaryShoreline(WorldGenLevel level, ChunkAccess chunk, int boundaryMask) {
		ChunkPos chunkPos = chunk.getPos();
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		for (int localX = 0; localX < 16; localX++) {
			for (int localZ = 0; localZ < 16; localZ++) {
				int boundaryDistance = this.getDryCoreBoundaryDistance(localX, localZ, boundaryMask);
				if (boundaryDistance >= FINAL_SHORELINE_COLLAR_WIDTH) {
					continue;
				}

				// For example, with a sea level of 63 and a column 2 blocks from a flagged edge,
				// the target is 61. A floor at 55 is then filled from 56 to 61: stone at 56 to 58,
				// and basin sand at 59 to 61.
				int targetSurfaceY = this.getFinalShorelineTargetSurfaceY(localX, localZ, boundaryMask);
				int floorY = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ) - 1;
				if (floorY >= targetSurfaceY || floorY < chunk.getMinBuildHeight()) {
					continue;
				}

				int worldX = chunkPos.getMinBlockX() + localX;
				int worldZ = chunkPos.getMinBlockZ() + localZ;
				pos.set(worldX, targetSurfaceY, worldZ);
				// The surface block is chosen once per column from the biome at the target height,
				// so the whole cap uses one material.
				BlockState shorelineSurface = this.getDryBasinSurface(level, pos);

				/*
				 * Fill from the existing floor up to the target surface, stopping at the
				 * first solid block. The top three blocks use the dry basin surface.
				 */
				for (int y = floorY + 1; y <= targetSurfaceY; y++) {
					pos.set(worldX, y, worldZ);
					BlockState existing = chunk.getBlockState(pos);
					// Air and water-bearing blocks are replaced; the first dry solid block ends
					// the fill for that column.
					if (!existing.isAir() && existing.getFluidState().isEmpty()) {
						break;
					}

					BlockState fillState = y >= targetSurfaceY - 2
						? shorelineSurface
						: Blocks.STONE.defaultBlockState();
					chunk.setBlockState(pos, fillState, false);
				}
			}
		}
	}

	/**
	 * Returns the smallest distance to any flagged edge; east and south count from 15 because
	 * local coordinates run 0 to 15. For example, with WEST and SOUTH flagged at localX 5 and
	 * localZ 13, the distance is min(5, 2) = 2. An empty mask returns Integer.MAX_VALUE, which
	 * lies outside every collar.
	 */
	private int getDryCoreBoundaryDistance(int localX, int localZ, int boundaryMask) {
		int distance = Integer.MAX_VALUE;
		if ((boundaryMask & PlanetRestorationChunkRuntime.DRY_BOUNDARY_WEST) != 0) {
			distance = Math.min(distance, localX);
		}
		if ((boundaryMask & PlanetRestorationChunkRuntime.DRY_BOUNDARY_EAST) != 0) {
			distance = Math.min(distance, 15 - localX);
		}
		if ((boundaryMask & PlanetRestorationChunkRuntime.DRY_BOUNDARY_NORTH) != 0) {
			distance = Math.min(distance, localZ);
		}
		if ((boundaryMask & PlanetRestorationChunkRuntime.DRY_BOUNDARY_SOUTH) != 0) {
			distance = Math.min(distance, 15 - localZ);
		}
		return distance;
	}

	@Override
	public void applyCarvers(WorldGenRegion level, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving carvingStep) {
		this.getGenerationProfile(chunk);
		// Carving uses the healthy delegate in every mode, so caves exist before cleanup and are
		// not affected by the chosen mode.
		this.healthyGenerator.applyCarvers(level, seed, randomState, biomeManager, structureManager, chunk, carvingStep);
	}

	@Override
	public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState, StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager structureTemplateManager) {
		// This generator places no structures.
	}

	@Override
	public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
		GenerationProfile profile = this.getGenerationProfile(chunk);
		// Stays equal to profile unless healthy decoration finds a water/dry boundary, in which
		// case the stored record carries the shoreline state.
		GenerationProfile completedProfile = profile;

		try {
			switch (profile.mode()) {
				case DEAD -> {
					this.deadBiomeGenerator.applyBiomeDecoration(level, chunk, structureManager);
					// Cleanup runs after the delegate's decoration so that features it placed,
					// such as trees or plants, are scrubbed too.
					this.cleanNewDeadPlanetChunk(level, chunk, profile.restorationPercent());
				}
				case RECOVERING -> {
					this.recoveringGenerator.applyBiomeDecoration(level, chunk, structureManager);
					this.cleanRecoveringChunk(level, chunk, profile.restorationPercent());
				}
				case HEALTHY -> {
					// Boundary detection runs only for healthy chunks. The shoreline is built
					// before the delegate decorates, so features are placed on the raised ground.
					int physicalBoundaryMask = this.detectPhysicalDryWaterBoundaryMask(level, chunk);
					if (physicalBoundaryMask != 0) {
						this.buildDryCoreBoundaryShoreline(level, chunk, physicalBoundaryMask);
						// Record the detected water/dry boundary for this chunk as a shoreline buffer.
						completedProfile = new GenerationProfile(
							profile.mode(),
							profile.restorationPercent(),
							true,
							PlanetRestorationChunkData.HydrologyState.SHORELINE_BUFFER,
							physicalBoundaryMask
						);
					}
					this.healthyGenerator.applyBiomeDecoration(level, chunk, structureManager);
				}
			}

			// The record is stored only when decoration finished without throwing. The finally
			// block still drops the profile on failure, so a later attempt reselects with the
			// current percent.
			this.completedGenerationRecords.put(chunk.getPos().toLong(), this.createCompletedGenerationRecord(completedProfile));
		} finally {
			// Decoration is the last step that needs the cached profile.
			this.generationProfiles.remove(chunk.getPos().toLong());
		}
	}

	@Override
	public void spawnOriginalMobs(WorldGenRegion level) {
		// The epoch comes from the level's saved restoration data, not from this chunk's profile,
		// so mob spawning can differ from the terrain stage the chunk was built at.
		PlanetRestorationData data = PlanetRestorationData.get(level.getLevel());
		int restorationEpoch = data.getRestorationEpoch();

		// Original generation mobs only spawn from restoration epoch 6 onward.
		if (restorationEpoch >= 6) {
			this.healthyGenerator.spawnOriginalMobs(level);
		}
	}

	@Override
	public int getBaseHeight(int x, int z, Heightmap.Types heightmapType, LevelHeightAccessor level, RandomState randomState) {
		// Height queries always come from the healthy generator.
		return this.healthyGenerator.getBaseHeight(x, z, heightmapType, level, randomState);
	}

	@Override
	public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
		// Also from the healthy delegate, so the column shows terrain before any mode-specific
		// cleanup.
		return this.healthyGenerator.getBaseColumn(x, z, level, randomState);
	}

	/**
	 * Scans every block of the chunk from bottom to top and applies the first rule that matches,
	 * in this order: ores by epoch, soil below 85 percent, living plants and logs, dead-bush
	 * thinning, water, then exposed gravel below OLD_SEA_LEVEL. Because the scan rises, water
	 * above a block is still intact when that block is tested.
	 */
	private void cleanNewDeadPlanetChunk(WorldGenLevel level, ChunkAccess chunk, double restorationPercent) {
		ChunkPos chunkPos = chunk.getPos();
		int minX = chunkPos.getMinBlockX();
		int maxX = chunkPos.getMaxBlockX();
		int minZ = chunkPos.getMinBlockZ();
		int maxZ = chunkPos.getMaxBlockZ();
		int minY = chunk.getMinBuildHeight();
		int maxY = chunk.getMaxBuildHeight();

		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				for (int y = minY; y < maxY; y++) {
					pos.set(x, y, z);
					BlockState state = chunk.getBlockState(pos);

					// A replaced ore ends processing for that position, so the replacement stone
					// is not tested against any later rule.
					if (removeNaturalOreAt(chunk, pos, state, restorationPercent)) {
						continue;
					}

					if (restorationPercent < 85.0D && isPrematureNaturalSoil(state)) {
						chunk.setBlockState(pos, barrenRockAt(pos), false);
					} else if (isDeadPlanetLivingVegetation(state) || state.is(BlockTags.LOGS)) {
						chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
					} else if (state.is(Blocks.DEAD_BUSH)) {
						if (!shouldKeepDeadBush(pos)) {
							chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
						}
					} else if (transformGeneratedWaterForRestoration(chunk, pos, state, restorationPercent)) {
						// Water has already been converted or removed for this restoration stage.
					} else if (state.is(Blocks.GRAVEL) && y < OLD_SEA_LEVEL && isSurfaceExposed(chunk, pos)) {
						// Gravel under open air below the old sea level becomes sand or red sand
						// to form a dry basin floor.
						chunk.setBlockState(pos, getDryBasinSurface(level, pos), false);
					}
				}
			}
		}

		// Removing water and plants can leave sand or gravel hanging over air, so gravity blocks
		// are settled only after the full scan.
		settleGeneratedGravityBlocks(chunk);
	}

	/**
	 * Applies the same ore, soil and water rules as the dead pass, then removes plants by percent
	 * band: below 70 everything living, and from 70 to 85 trees, vines and later plants plus three
	 * quarters of the small plants. At 85 and above, only sugar cane and aquatic plants are
	 * removed.
	 */
	private void cleanRecoveringChunk(WorldGenLevel level, ChunkAccess chunk, double percent) {
		ChunkPos chunkPos = chunk.getPos();
		int minX = chunkPos.getMinBlockX();
		int maxX = chunkPos.getMaxBlockX();
		int minZ = chunkPos.getMinBlockZ();
		int maxZ = chunkPos.getMaxBlockZ();
		int minY = chunk.getMinBuildHeight();
		int maxY = chunk.getMaxBuildHeight();

		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				for (int y = minY; y < maxY; y++) {
					pos.set(x, y, z);
					BlockState state = chunk.getBlockState(pos);

					if (removeNaturalOreAt(chunk, pos, state, percent)) {
						continue;
					}

					if (percent < 85.0D && isPrematureNaturalSoil(state)) {
						chunk.setBlockState(pos, barrenRockAt(pos), false);
					} else if (transformGeneratedWaterForRestoration(chunk, pos, state, percent)) {
						// Water has already been converted or removed for this restoration stage.
					} else if (state.is(Blocks.SUGAR_CANE) || isAquaticVegetation(state)) {
						chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
					} else if (percent < 70.0D) {
						if (isDeadPlanetLivingVegetation(state) || state.is(BlockTags.LOGS)) {
							chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
							continue;
						}
					} else if (percent < 85.0D) {
						if (state.is(BlockTags.LOGS)
							|| state.is(BlockTags.LEAVES)
							|| state.is(BlockTags.SAPLINGS)
							|| state.is(Blocks.VINE)) {
							chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
							continue;
						}

						if (isLaterRecoveryPlant(state)) {
							chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
							continue;
						}

						// The plant survives where the column hash is divisible by 4, about one
						// column in four.
						if (isSmallRecoveryPlant(state) && !shouldKeepRecoveringPlant(pos, 4)) {
							chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
							continue;
						}
					}

					// Dead bushes are thinned only below 85 percent; above that they are kept as
					// generated.
					if (state.is(Blocks.DEAD_BUSH) && percent < 85.0D) {
						if (!shouldKeepDeadBush(pos)) {
							chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
						}
					} else if (state.is(Blocks.GRAVEL) && y < OLD_SEA_LEVEL && isSurfaceExposed(chunk, pos)) {
						chunk.setBlockState(pos, getDryBasinSurface(level, pos), false);
					}
				}
			}
		}

		settleGeneratedGravityBlocks(chunk);
	}

	/**
	 * Moves each sand, red sand or gravel block that has a free block beneath it down onto the
	 * first non-free block in its column. The scan starts one above the bottom because the lowest
	 * layer has nothing beneath it.
	 */
	private void settleGeneratedGravityBlocks(ChunkAccess chunk) {
		ChunkPos chunkPos = chunk.getPos();
		int minX = chunkPos.getMinBlockX();
		int maxX = chunkPos.getMaxBlockX();
		int minZ = chunkPos.getMinBlockZ();
		int maxZ = chunkPos.getMaxBlockZ();
		int minY = chunk.getMinBuildHeight();
		int maxY = chunk.getMaxBuildHeight();

		BlockPos.MutableBlockPos currentPos = new BlockPos.MutableBlockPos();
		BlockPos.MutableBlockPos belowPos = new BlockPos.MutableBlockPos();
		BlockPos.MutableBlockPos landingPos = new BlockPos.MutableBlockPos();

		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				/*
				 * Walk from the bottom up so lower gravity blocks settle before the
				 * ones stacked above them.
				 */
				for (int y = minY + 1; y < maxY; y++) {
					currentPos.set(x, y, z);
					BlockState state = chunk.getBlockState(currentPos);

					if (!this.isGeneratedGravityBlock(state)) {
						continue;
					}

					belowPos.set(x, y - 1, z);
					if (!FallingBlock.isFree(chunk.getBlockState(belowPos))) {
						continue;
					}

					int landingY = this.findGeneratedGravityLandingY(chunk, x, y, z, minY);
					if (landingY >= y) {
						continue;
					}

					landingPos.set(x, landingY, z);
					// The landing block is overwritten with whatever free block was there, and the
					// source becomes air.
					chunk.setBlockState(landingPos, state, false);
					chunk.setBlockState(currentPos, Blocks.AIR.defaultBlockState(), false);
				}
			}
		}
	}

	/**
	 * Returns one above the first non-free block found scanning down. If the column is free all
	 * the way to minY it returns startY, which the caller treats as no move, so such a block stays
	 * where it is.
	 */
	private int findGeneratedGravityLandingY(ChunkAccess chunk, int x, int startY, int z, int minY) {
		BlockPos.MutableBlockPos searchPos = new BlockPos.MutableBlockPos();

		for (int y = startY - 1; y >= minY; y--) {
			searchPos.set(x, y, z);
			if (!FallingBlock.isFree(chunk.getBlockState(searchPos))) {
				return y + 1;
			}
		}

		return startY;
	}

	private boolean isGeneratedGravityBlock(BlockState state) {
		return state.is(Blocks.SAND)
			|| state.is(Blocks.RED_SAND)
			|| state.is(Blocks.GRAVEL);
	}

	/**
	 * Soil that is replaced by bare rock while restoration is below 85 percent.
	 */
	static boolean isPrematureNaturalSoil(BlockState state) {
		return state.is(Blocks.DIRT)
			|| state.is(Blocks.GRASS_BLOCK)
			|| state.is(Blocks.COARSE_DIRT)
			|| state.is(Blocks.ROOTED_DIRT)
			|| state.is(Blocks.PODZOL)
			|| state.is(Blocks.MYCELIUM)
			|| state.is(Blocks.MUD)
			|| state.is(Blocks.MOSS_BLOCK);
	}

	static BlockState barrenRockAt(BlockPos pos) {
		// Deepslate below Y 0 and stone above, so replacements match the surrounding rock layer.
		return (pos.getY() < 0 ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState();
	}

	/**
	 * Replace a natural ore with plain stone or deepslate when the generation
	 * epoch has not yet reached the epoch that ore requires.
	 */
	private boolean removeNaturalOreAt(
		ChunkAccess chunk,
		BlockPos pos,
		BlockState state,
		double restorationPercent
	) {
		// Ores not in any tier report 0 and are left alone. For example, iron ore needs epoch 5;
		// at 62 percent the epoch is 4, so it becomes stone. Returning true tells the cleanup loop
		// to skip its other rules for this position.
		int requiredOreEpoch = getRequiredOreEpoch(state);
		if (requiredOreEpoch <= 0) {
			return false;
		}

		int generationEpoch = restorationEpochForPercent(restorationPercent);
		if (generationEpoch >= requiredOreEpoch) {
			return false;
		}

		BlockState replacement = getNaturalOreReplacement(state, pos);
		if (replacement == null) {
			return false;
		}

		chunk.setBlockState(pos, replacement, false);
		return true;
	}

	/**
	 * Three tiers: coal, iron and copper (with their raw blocks) need epoch 5; gold, redstone and
	 * lapis (and raw gold) need 6; diamond and emerald need 7.
	 */
	static int getRequiredOreEpoch(BlockState state) {
		if (state.is(Blocks.COAL_ORE) || state.is(Blocks.DEEPSLATE_COAL_ORE)
			|| state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE)
			|| state.is(Blocks.COPPER_ORE) || state.is(Blocks.DEEPSLATE_COPPER_ORE)
			|| state.is(Blocks.RAW_IRON_BLOCK) || state.is(Blocks.RAW_COPPER_BLOCK)) {
			return 5;
		}
		if (state.is(Blocks.GOLD_ORE) || state.is(Blocks.DEEPSLATE_GOLD_ORE)
			|| state.is(Blocks.REDSTONE_ORE) || state.is(Blocks.DEEPSLATE_REDSTONE_ORE)
			|| state.is(Blocks.LAPIS_ORE) || state.is(Blocks.DEEPSLATE_LAPIS_ORE)
			|| state.is(Blocks.RAW_GOLD_BLOCK)) {
			return 6;
		}
		if (state.is(Blocks.DIAMOND_ORE) || state.is(Blocks.DEEPSLATE_DIAMOND_ORE)
			|| state.is(Blocks.EMERALD_ORE) || state.is(Blocks.DEEPSLATE_EMERALD_ORE)) {
			return 7;
		}
		return 0;
	}

	/**
	 * Deepslate ore variants become deepslate, stone variants become stone, and raw-metal blocks
	 * take their rock from Y. Any other state returns null, which removeNaturalOreAt treats as no
	 * replacement.
	 */
	static BlockState getNaturalOreReplacement(BlockState state, BlockPos pos) {
		if (state.is(Blocks.DEEPSLATE_COAL_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE)
			|| state.is(Blocks.DEEPSLATE_COPPER_ORE) || state.is(Blocks.DEEPSLATE_GOLD_ORE)
			|| state.is(Blocks.DEEPSLATE_REDSTONE_ORE) || state.is(Blocks.DEEPSLATE_LAPIS_ORE)
			|| state.is(Blocks.DEEPSLATE_DIAMOND_ORE) || state.is(Blocks.DEEPSLATE_EMERALD_ORE)) {
			return Blocks.DEEPSLATE.defaultBlockState();
		}
		if (state.is(Blocks.COAL_ORE) || state.is(Blocks.IRON_ORE)
			|| state.is(Blocks.COPPER_ORE) || state.is(Blocks.GOLD_ORE)
			|| state.is(Blocks.REDSTONE_ORE) || state.is(Blocks.LAPIS_ORE)
			|| state.is(Blocks.DIAMOND_ORE) || state.is(Blocks.EMERALD_ORE)) {
			return Blocks.STONE.defaultBlockState();
		}
		if (state.is(Blocks.RAW_IRON_BLOCK) || state.is(Blocks.RAW_COPPER_BLOCK)
			|| state.is(Blocks.RAW_GOLD_BLOCK)) {
			return pos.getY() < 0 ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.STONE.defaultBlockState();
		}
		return null;
	}

	private boolean transformGeneratedWaterForRestoration(ChunkAccess chunk, BlockPos pos, BlockState state, double restorationPercent) {
		if (!state.getFluidState().is(FluidTags.WATER)) {
			return false;
		}

		// Blocks.WATER covers both source and flowing water states. Each is either converted or
		// removed, and true stops further rules for the position.
		if (state.is(Blocks.WATER)) {
			BlockState replacement;

			/*
			 * Water below sea level that is open to the sky becomes lava before 40%
			 * restoration and basalt afterwards; all other water source blocks are removed.
			 */
			if (pos.getY() < this.getHealthySeaLevel() && isSurfaceConnectedGeneratedWater(chunk, pos)) {
				replacement = restorationPercent < 40.0D ? Blocks.LAVA.defaultBlockState() : Blocks.BASALT.defaultBlockState();
			} else {
				replacement = Blocks.AIR.defaultBlockState();
			}
			chunk.setBlockState(pos, replacement, false);
			return true;
		}

		// Waterlogged blocks keep their shape and just lose the water.
		if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
			chunk.setBlockState(pos, state.setValue(BlockStateProperties.WATERLOGGED, false), false);
			return true;
		}

		// Other water-bearing states, such as kelp, are left for the vegetation rules.
		return false;
	}

	/**
	 * Walks up through water and surface caps; the water counts as connected only if the first
	 * other block is air. Reaching the build limit returns false. Because cleanup scans upward, a
	 * whole water column under open sky converts, not just its top.
	 */
	private boolean isSurfaceConnectedGeneratedWater(ChunkAccess chunk, BlockPos pos) {
		BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
		for (int y = pos.getY() + 1; y < chunk.getMaxBuildHeight(); y++) {
			scan.set(pos.getX(), y, pos.getZ());
			BlockState above = chunk.getBlockState(scan);
			if (above.getFluidState().is(FluidTags.WATER) || this.isSurfaceHydrologyCap(above)) {
				continue;
			}
			return above.isAir();
		}
		return false;
	}

	/**
	 * Blocks that may cover open water without cutting it off from the sky.
	 */
	private boolean isSurfaceHydrologyCap(BlockState state) {
		return state.is(Blocks.ICE)
			|| state.is(Blocks.PACKED_ICE)
			|| state.is(Blocks.BLUE_ICE)
			|| state.is(Blocks.FROSTED_ICE)
			|| state.is(Blocks.SNOW)
			|| state.is(Blocks.SNOW_BLOCK)
			|| state.is(Blocks.LILY_PAD);
	}

	/**
	 * Plants that are thinned rather than cleared in the 70 to 85 percent band.
	 */
	private boolean isSmallRecoveryPlant(BlockState state) {
		return state.is(Blocks.SHORT_GRASS)
			|| state.is(Blocks.TALL_GRASS)
			|| state.is(Blocks.FERN)
			|| state.is(Blocks.LARGE_FERN)
			|| state.is(BlockTags.FLOWERS);
	}

	/**
	 * Plants cleared entirely in the 70 to 85 percent band.
	 */
	private boolean isLaterRecoveryPlant(BlockState state) {
		return state.is(Blocks.BROWN_MUSHROOM)
			|| state.is(Blocks.RED_MUSHROOM)
			|| state.is(Blocks.PUMPKIN)
			|| state.is(Blocks.MELON)
			|| state.is(Blocks.BAMBOO)
			|| state.is(Blocks.BAMBOO_SAPLING)
			|| state.is(Blocks.SWEET_BERRY_BUSH)
			|| state.is(Blocks.AZALEA)
			|| state.is(Blocks.FLOWERING_AZALEA)
			|| state.is(Blocks.SPORE_BLOSSOM)
			|| state.is(Blocks.HANGING_ROOTS)
			|| state.is(Blocks.BIG_DRIPLEAF)
			|| state.is(Blocks.BIG_DRIPLEAF_STEM)
			|| state.is(Blocks.SMALL_DRIPLEAF);
	}

	private boolean isAquaticVegetation(BlockState state) {
		return state.is(Blocks.SEAGRASS)
			|| state.is(Blocks.TALL_SEAGRASS)
			|| state.is(Blocks.KELP)
			|| state.is(Blocks.KELP_PLANT)
			|| state.is(Blocks.LILY_PAD);
	}

	/**
	 * Everything treated as living in the dead cleanup and in the recovering band below 70
	 * percent; logs are checked separately by the callers.
	 */
	private boolean isDeadPlanetLivingVegetation(BlockState state) {
		if (state.is(Blocks.SUGAR_CANE)) {
			return true;
		}

		if (state.is(Blocks.CACTUS)) {
			return true;
		}

		if (state.is(Blocks.SHORT_GRASS)
			|| state.is(Blocks.TALL_GRASS)
			|| state.is(Blocks.FERN)
			|| state.is(Blocks.LARGE_FERN)) {
			return true;
		}

		if (this.isAquaticVegetation(state)) {
			return true;
		}

		if (state.is(Blocks.BROWN_MUSHROOM)
			|| state.is(Blocks.RED_MUSHROOM)
			|| state.is(Blocks.PUMPKIN)
			|| state.is(Blocks.MELON)
			|| state.is(Blocks.VINE)
			|| state.is(Blocks.BAMBOO)
			|| state.is(Blocks.BAMBOO_SAPLING)
			|| state.is(Blocks.SWEET_BERRY_BUSH)
			|| state.is(Blocks.AZALEA)
			|| state.is(Blocks.FLOWERING_AZALEA)
			|| state.is(Blocks.SPORE_BLOSSOM)
			|| state.is(Blocks.HANGING_ROOTS)
			|| state.is(Blocks.BIG_DRIPLEAF)
			|| state.is(Blocks.BIG_DRIPLEAF_STEM)
			|| state.is(Blocks.SMALL_DRIPLEAF)) {
			return true;
		}

		if (state.is(BlockTags.FLOWERS)) {
			return true;
		}

		if (state.is(BlockTags.SAPLINGS)) {
			return true;
		}

		if (state.is(BlockTags.LEAVES)) {
			return true;
		}

		return false;
	}

	private BlockState getDryBasinSurface(WorldGenLevel level, BlockPos pos) {
		// Badlands biomes get red sand, and all other biomes get ordinary sand.
		return level.getBiome(pos).is(Biomes.BADLANDS)
			|| level.getBiome(pos).is(Biomes.ERODED_BADLANDS)
			? Blocks.RED_SAND.defaultBlockState()
			: Blocks.SAND.defaultBlockState();
	}

	private boolean isSurfaceExposed(ChunkAccess chunk, BlockPos pos) {
		int aboveY = pos.getY() + 1;
		// A block at the top of the world has nothing above it, so it counts as exposed.
		if (aboveY >= chunk.getMaxBuildHeight()) {
			return true;
		}

		return chunk.getBlockState(pos.above()).isAir();
	}

	private boolean shouldKeepDeadBush(BlockPos pos) {
		// A deterministic mix of the three coordinates, so regenerating the same chunk keeps the
		// same bushes. floorMod keeps the remainder non-negative when the hash is negative.
		long hash = pos.getX() * 341873128712L + pos.getY() * 132897987541L + pos.getZ() * 42317861L;
		hash ^= hash >>> 33;
		hash *= -49064778989728563L;
		hash ^= hash >>> 33;

		return Math.floorMod(hash, DEAD_BUSH_KEEP_RATE) == 0;
	}

	private boolean shouldKeepRecoveringPlant(BlockPos pos, int divisor) {
		// The Y coordinate is left out, so both halves of a two-block plant such as tall grass get
		// the same keep decision.
		long hash = pos.getX() * 341873128712L + pos.getZ() * 42317861L;
		hash ^= hash >>> 33;
		hash *= -49064778989728563L;
		hash ^= hash >>> 33;

		return Math.floorMod(hash, divisor) == 0;
	}

	/**
	 * Smooth value noise in the range 0 (inclusive) to 1 (exclusive), blended from hash values at
	 * the four surrounding grid corners. For example, block X 240 gives gridX 1.5 and localX 0.5,
	 * which smoothStep keeps at 0.5, so the two X corners weigh equally.
	 */
	private double restorationRegionValue(long seed, int blockX, int blockZ) {
		double gridX = blockX / (double)RESTORATION_REGION_SCALE;
		double gridZ = blockZ / (double)RESTORATION_REGION_SCALE;

		int x0 = (int)Math.floor(gridX);
		int z0 = (int)Math.floor(gridZ);
		int x1 = x0 + 1;
		int z1 = z0 + 1;

		double localX = gridX - x0;
		double localZ = gridZ - z0;

		double smoothX = this.smoothStep(localX);
		double smoothZ = this.smoothStep(localZ);

		double value00 = restorationHashValue(seed, x0, z0);
		double value10 = restorationHashValue(seed, x1, z0);
		double value01 = restorationHashValue(seed, x0, z1);
		double value11 = restorationHashValue(seed, x1, z1);

		double top = this.lerp(smoothX, value00, value10);
		double bottom = this.lerp(smoothX, value01, value11);

		return this.lerp(smoothZ, top, bottom);
	}

	private double restorationHashValue(long seed, int gridX, int gridZ) {
		long hash = seed;
		hash ^= gridX * -7046029254386353131L;
		hash ^= gridZ * -4417276706812531889L;
		hash ^= hash >>> 30;
		hash *= -4658895280553007687L;
		hash ^= hash >>> 27;
		hash *= -7723592293110705685L;
		hash ^= hash >>> 31;

		// Keeping the top 53 bits and scaling by 2^-53 yields a double from 0 inclusive to 1
		// exclusive.
		return (hash >>> 11) * (1.0D / (1L << 53));
	}

	private double smoothStep(double value) {
		// The curve 3t² − 2t³ has zero slope at 0 and 1, so the noise shows no creases at
		// grid-cell edges.
		return value * value * (3.0D - 2.0D * value);
	}

	private double lerp(double amount, double first, double second) {
		return first + amount * (second - first);
	}

}
