/*
 * Moves items, fluids or energy out of non-pipe blocks next to this pipe's extracting ports and
 * into non-pipe blocks reached through a breadth-first walk of connected pipes of the same kind.
 * The tick checks for block-state changes on every call, but transfers only once every ten ticks,
 * staggered by position, and stops after the first side that moves anything. Each pipe caches
 * recent walk results keyed by kind and by item or fluid. The cache is dropped when the per-level
 * revision counter changes (bumped on load, removal, state or filter changes) or when the chunks
 * it relied on change load state. Per-side filters and their samples are saved to and read from
 * block-entity NBT.
 */
package com.solnonex.planetaryterraforming.blockentity;

import com.solnonex.planetaryterraforming.PlanetaryTerraforming;
import com.solnonex.planetaryterraforming.block.TransferPipeBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public class TransferPipeBlockEntity extends BlockEntity {
    /**
     * Upper bound on pipes the walk will queue, counting this pipe.
     */
    private static final int MAX_PIPES = 256;
    /**
     * Most items moved in one transfer.
     */
    private static final int ITEM_RATE = 16;
    /**
     * Most millibuckets moved in one transfer.
     */
    private static final int FLUID_RATE_MB = 1000;
    /**
     * Most FE moved in one transfer.
     */
    private static final int ENERGY_RATE_FE = 2000;
    /**
     * Only this many slots of a handler are scanned, both when pulling and pushing items and when
     * returning leftovers.
     */
    private static final int MAX_ENDPOINT_SLOTS = 128;
    /**
     * Per-pipe cache size; once it is full, the oldest entry is evicted.
     */
    private static final int MAX_DESTINATION_CACHE_ENTRIES = 12;
    /**
     * Fixed direction order, indexed with a rotating offset in tick and walked in full by the
     * scan.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /** Shared topology revision, kept separately for each level. */
    private static final Map<ServerLevel, Long> NETWORK_VERSIONS = new WeakHashMap<>();

    /**
     * A non-pipe block next to an inserting port, and the face of that block which touches the
     * pipe (the port face reversed), used for the capability lookup.
     */
    private record Endpoint(BlockPos position, Direction face) {}
    /**
     * One finished walk, with the kind and one-unit item or fluid it was made for and the chunk
     * load state it observed.
     */
    private record CachedDestinations(TransferPipeBlock.Kind kind,
                                      ItemStack item,
                                      FluidStack fluid,
                                      List<Endpoint> endpoints,
                                      Set<Long> requiredLoadedChunks,
                                      Set<Long> previouslyUnloadedChunks) {
        /**
         * Amounts are ignored. An entry stored with an empty item or fluid key never matches, so
         * such lookups always rescan.
         */
        private boolean matches(TransferPipeBlock.Kind requestedKind,
                                ItemStack requestedItem,
                                FluidStack requestedFluid) {
            if (kind != requestedKind) return false;
            return switch (kind) {
                case ITEM -> !item.isEmpty() && !requestedItem.isEmpty()
                        && ItemStack.isSameItemSameComponents(item, requestedItem);
                case FLUID -> !fluid.isEmpty() && !requestedFluid.isEmpty()
                        && FluidStack.isSameFluidSameComponents(fluid, requestedFluid);
                // Energy walks do not depend on filters, so any energy entry fits any energy
                // request.
                case ENERGY -> true;
            };
        }

        /**
         * The result stays valid only while every chunk read during the walk is still loaded and
         * every chunk skipped as unloaded is still unloaded; a newly loaded chunk could hold new
         * pipes or endpoints.
         */
        private boolean chunkStateMatches(ServerLevel level) {
            for (long chunk : requiredLoadedChunks) {
                if (!level.hasChunk(chunkX(chunk), chunkZ(chunk))) return false;
            }
            for (long chunk : previouslyUnloadedChunks) {
                if (level.hasChunk(chunkX(chunk), chunkZ(chunk))) return false;
            }
            return true;
        }
    }
    /**
     * Raw walk output with mutable collections; findDestinations copies them before caching.
     */
    private record DestinationSearch(List<Endpoint> endpoints,
                                     Set<Long> requiredLoadedChunks,
                                     Set<Long> previouslyUnloadedChunks) {}

    /**
     * Sides carrying a filter upgrade; a filter with no sample yet lets nothing through.
     */
    private final EnumSet<Direction> installedFilters = EnumSet.noneOf(Direction.class);
    /**
     * One-count item copies per filtered side, compared by item and components only.
     */
    private final Map<Direction, ItemStack> itemSamples = new EnumMap<>(Direction.class);
    /**
     * One-millibucket fluid copies per filtered side, compared by fluid and components only.
     */
    private final Map<Direction, FluidStack> fluidSamples = new EnumMap<>(Direction.class);
    /**
     * Oldest entry first; lookups search from the end so the newest match is tried.
     */
    private final List<CachedDestinations> destinationCache = new ArrayList<>();
    /**
     * Revision the cache was last synced to; Long.MIN_VALUE makes the next lookup clear and
     * resync.
     */
    private long destinationCacheVersion = Long.MIN_VALUE;
    /**
     * Block state seen on the last tick, used to detect port changes made to this pipe.
     */
    private BlockState lastObservedState;

    public boolean hasFilter(Direction side) {
        return installedFilters.contains(side);
    }

    /**
     * True only for item or fluid pipes whose filter on this side holds a sample of the matching
     * type.
     */
    public boolean hasFilterSample(Direction side) {
        if (!hasFilter(side) || !(getBlockState().getBlock() instanceof TransferPipeBlock block)) return false;
        return block.getKind() == TransferPipeBlock.Kind.ITEM
                ? !itemSamples.getOrDefault(side, ItemStack.EMPTY).isEmpty()
                : block.getKind() == TransferPipeBlock.Kind.FLUID
                && !fluidSamples.getOrDefault(side, FluidStack.EMPTY).isEmpty();
    }


    /**
     * Refused when a filter is already there, on energy pipes, and on sides whose port is OFF. The
     * shared revision is bumped because walks from other pipes read this pipe's filters.
     */
    public boolean installFilter(Direction side) {
        if (hasFilter(side) || !(getBlockState().getBlock() instanceof TransferPipeBlock block)) return false;
        if (block.getKind() == TransferPipeBlock.Kind.ENERGY
                || TransferPipeBlock.port(getBlockState(), side) == TransferPipeBlock.PortMode.OFF) return false;
        installedFilters.add(side);
        setChanged();
        markNetworkChanged();
        return true;
    }

    /**
     * Returns false and changes nothing if the side had no filter; otherwise any sample is
     * discarded with it.
     */
    public boolean removeFilter(Direction side) {
        if (!installedFilters.remove(side)) return false;
        itemSamples.remove(side);
        fluidSamples.remove(side);
        setChanged();
        markNetworkChanged();
        return true;
    }

    /**
     * Item pipes keep a one-count copy of the sample. Fluid pipes keep the fluid held inside the
     * sample item, reduced to 1 mB, and refuse items holding no fluid. Energy pipes refuse.
     */
    public boolean programFilter(Direction side, ItemStack sample) {
        if (!hasFilter(side) || sample.isEmpty() || !(getBlockState().getBlock() instanceof TransferPipeBlock block)) return false;
        if (block.getKind() == TransferPipeBlock.Kind.ITEM) {
            itemSamples.put(side, sample.copyWithCount(1));
        } else if (block.getKind() == TransferPipeBlock.Kind.FLUID) {
            var fluid = FluidUtil.getFluidContained(sample);
            if (fluid.isEmpty() || fluid.get().isEmpty()) return false;
            fluidSamples.put(side, fluid.get().copyWithAmount(1));
        } else {
            return false;
        }
        setChanged();
        markNetworkChanged();
        return true;
    }

    /**
     * Item pipes report the item sample; every other kind falls through to the fluid sample.
     */
    public String filterStatus(Direction side) {
        if (!hasFilter(side)) return "no filter";
        if (getBlockState().getBlock() instanceof TransferPipeBlock block
                && block.getKind() == TransferPipeBlock.Kind.ITEM) {
            var sample = itemSamples.getOrDefault(side, ItemStack.EMPTY);
            return sample.isEmpty() ? "filter installed; set a sample" : "accepts " + sample.getHoverName().getString();
        }
        var sample = fluidSamples.getOrDefault(side, FluidStack.EMPTY);
        return sample.isEmpty() ? "filter installed; set a filled-fluid sample" : "accepts " + sample.getHoverName().getString();
    }

    /**
     * With no filter everything passes; with a filter but no sample nothing passes; otherwise the
     * stack must be the same item with the same components, at any count.
     */
    public boolean allowsItem(Direction side, ItemStack stack) {
        if (!hasFilter(side)) return true;
        var sample = itemSamples.getOrDefault(side, ItemStack.EMPTY);
        return !sample.isEmpty() && !stack.isEmpty()
                && ItemStack.isSameItemSameComponents(sample, stack);
    }

    /**
     * Same three cases as allowsItem, applied to fluids regardless of amount.
     */
    public boolean allowsFluid(Direction side, FluidStack stack) {
        if (!hasFilter(side)) return true;
        var sample = fluidSamples.getOrDefault(side, FluidStack.EMPTY);
        return !sample.isEmpty() && !stack.isEmpty()
                && FluidStack.isSameFluidSameComponents(sample, stack);
    }

    /** Drops one filter upgrade item per installed filter and clears all filters. */
    public void dropFilterUpgrades(ServerLevel server) {
        // Nothing happens unless the block is still a transfer pipe.
        if (!(getBlockState().getBlock() instanceof TransferPipeBlock pipe)) return;
        if (pipe.getKind() == TransferPipeBlock.Kind.ENERGY) return;
        // Each filtered side yields one upgrade item, chosen by the pipe's kind, popped at this
        // pipe's position.
        for (Direction side : installedFilters) {
            Block.popResource(server, worldPosition, new ItemStack(pipe.getKind() == TransferPipeBlock.Kind.ITEM
                    ? PlanetaryTerraforming.ITEM_PIPE_FILTER_UPGRADE.get()
                    : PlanetaryTerraforming.FLUID_PIPE_FILTER_UPGRADE.get()));
        }
        installedFilters.clear();
        itemSamples.clear();
        fluidSamples.clear();
        markNetworkChanged();
    }

    /**
     * Writes one compound per filtered side under "SideFilter_" plus the side name. Unfiltered
     * sides write nothing, and empty samples are left out.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        for (Direction side : installedFilters) {
            String key = "SideFilter_" + side.getName();
            CompoundTag entry = new CompoundTag();
            entry.putBoolean("Installed", true);
            var item = itemSamples.getOrDefault(side, ItemStack.EMPTY);
            var fluid = fluidSamples.getOrDefault(side, FluidStack.EMPTY);
            if (!item.isEmpty()) entry.put("Item", item.save(registries));
            if (!fluid.isEmpty()) entry.put("Fluid", fluid.save(registries));
            tag.put(key, entry);
        }
    }

    /**
     * Clears first so that loading replaces the current filters instead of merging with them. A
     * side is restored only when its entry has Installed set.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        installedFilters.clear();
        itemSamples.clear();
        fluidSamples.clear();
        for (Direction side : DIRECTIONS) {
            String key = "SideFilter_" + side.getName();
            if (!tag.contains(key)) continue;
            CompoundTag entry = tag.getCompound(key);
            if (!entry.getBoolean("Installed")) continue;
            installedFilters.add(side);
            if (entry.contains("Item")) {
                itemSamples.put(side, ItemStack.parseOptional(registries, entry.getCompound("Item")));
            }
            if (entry.contains("Fluid")) {
                fluidSamples.put(side, FluidStack.parseOptional(registries, entry.getCompound("Fluid")));
            }
        }
    }

    /**
     * Seeding the observed state keeps the first tick from counting as a change.
     */
    public TransferPipeBlockEntity(BlockPos pos, BlockState state) {
        super(PlanetaryTerraforming.TRANSFER_PIPE_BLOCK_ENTITY.get(), pos, state);
        this.lastObservedState = state;
    }

    /**
     * Bumping the level revision makes other pipes rescan, so their walks can include this pipe.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) invalidateNetwork(server);
    }

    @Override
    public void setRemoved() {
        // Bumped before removal completes, so other pipes stop routing through this one on their
        // next lookup.
        if (level instanceof ServerLevel server) invalidateNetwork(server);
        super.setRemoved();
    }

    /**
     * A level with no entry reads as revision 0.
     */
    private static long networkVersion(ServerLevel level) {
        synchronized (NETWORK_VERSIONS) {
            return NETWORK_VERSIONS.getOrDefault(level, 0L);
        }
    }

    /**
     * Any pipe whose cached revision differs clears its whole cache on its next lookup.
     */
    private static void invalidateNetwork(ServerLevel level) {
        synchronized (NETWORK_VERSIONS) {
            NETWORK_VERSIONS.put(level, NETWORK_VERSIONS.getOrDefault(level, 0L) + 1L);
        }
    }

    /**
     * Local mutations such as installing a filter also need to invalidate this pipe's private cache;
     * the shared version catches neighboring topology changes.
     */
    private void markNetworkChanged() {
        destinationCache.clear();
        destinationCacheVersion = Long.MIN_VALUE;
        // Only server levels share a revision; on a client only the private cache is cleared.
        if (level instanceof ServerLevel server) invalidateNetwork(server);
    }

    /**
     * Invalidates the cached destinations whenever this pipe's block state changes.
     */
    private void observeNetworkState(ServerLevel level, BlockState state) {
        // Block states are shared canonical instances, so an identity check detects any property
        // change, such as a port mode edit.
        if (lastObservedState == state) return;
        lastObservedState = state;
        markNetworkChanged();
    }

    /**
     * Chunk x goes in the high 32 bits and chunk z in the low 32; the mask stops a negative z from
     * sign-extending over x. Example: block (-1, 64, 33) gives chunk (-1, 2), key
     * 0xFFFFFFFF00000002, and chunkX and chunkZ read back -1 and 2.
     */
    private static long chunkKey(BlockPos pos) {
        int x = pos.getX() >> 4;
        int z = pos.getZ() >> 4;
        return (((long) x) << 32) | (z & 0xffffffffL);
    }

    private static int chunkX(long key) { return (int) (key >> 32); }

    private static int chunkZ(long key) { return (int) key; }

    /**
     * Runs only on the server and only while the block is a transfer pipe.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, TransferPipeBlockEntity pipe) {
        if (!(level instanceof ServerLevel server) || !(state.getBlock() instanceof TransferPipeBlock block)) return;
        // Checked on every tick, before the throttle, so port changes clear the cache at once.
        pipe.observeNetworkState(server, state);
        // Transfers every ten ticks, offset by the packed position so pipes spread across ticks.
        // Example: a packed position of 3 runs at game time 107, 117, and so on.
        if (Math.floorMod(server.getGameTime() + pos.asLong(), 10) != 0) return;

        // The first side tried moves one step every ten-tick period, so no single source always
        // goes first. Example: game time 120 starts at index 0, game time 130 at index 1.
        int start = Math.floorMod(server.getGameTime() / 10, DIRECTIONS.length);
        for (int i = 0; i < DIRECTIONS.length; i++) {
            Direction side = DIRECTIONS[(i + start) % DIRECTIONS.length];
            TransferPipeBlock.PortMode mode = TransferPipeBlock.port(state, side);
            // Only EXTRACT or BOTH ports pull from their neighbor.
            if (mode != TransferPipeBlock.PortMode.EXTRACT && mode != TransferPipeBlock.PortMode.BOTH) continue;
            BlockPos source = pos.relative(side);
            // hasChunkAt keeps unloaded sources from being read.
            if (!server.hasChunkAt(source)) continue;
            // Pipes never act as sources; content enters only from non-pipe blocks.
            if (isAnyPipe(server, source)) continue;
            boolean moved = switch (block.getKind()) {
                case ITEM -> pipe.tryItems(server, source, side);
                case FLUID -> pipe.tryFluid(server, source, side);
                case ENERGY -> pipe.tryEnergy(server, source, side);
            };
            // At most one successful transfer per pipe per run.
            if (moved) return;
        }
    }

    /**
     * For each of the first 128 slots, simulates pulling up to 16 items. The extracting side's
     * filter must allow the stack, and destinations are looked up for that exact item. Endpoints
     * are tried in scan order until one takes something. An endpoint at the source position is
     * skipped so a block is not fed back into itself through another face.
     */
    private boolean tryItems(ServerLevel level, BlockPos source, Direction side) {
        IItemHandler from = level.getCapability(Capabilities.ItemHandler.BLOCK, source, side.getOpposite());
        if (from == null) return false;
        for (int slot = 0; slot < Math.min(MAX_ENDPOINT_SLOTS, from.getSlots()); slot++) {
            ItemStack candidate = from.extractItem(slot, ITEM_RATE, true);
            if (candidate.isEmpty() || !allowsItem(side, candidate)) continue;
            var destinations = findDestinations(level, TransferPipeBlock.Kind.ITEM, candidate, FluidStack.EMPTY);
            for (Endpoint target : destinations) {
                if (source.equals(target.position())) continue;
                if (moveItems(level, source, side.getOpposite(), target, slot, candidate)) return true;
            }
        }
        return false;
    }

    /**
     * Checks up to 32 tanks, caps each candidate at 1000 mB, then uses a simulated drain to learn
     * what can really come out. The filter is checked again on the drained stack, because it may
     * differ from what the tank reported.
     */
    private boolean tryFluid(ServerLevel level, BlockPos source, Direction side) {
        IFluidHandler from = level.getCapability(Capabilities.FluidHandler.BLOCK, source, side.getOpposite());
        if (from == null) return false;
        for (int tank = 0; tank < Math.min(32, from.getTanks()); tank++) {
            FluidStack stored = from.getFluidInTank(tank);
            if (stored.isEmpty() || !allowsFluid(side, stored)) continue;
            FluidStack candidate = stored.copyWithAmount(Math.min(FLUID_RATE_MB, stored.getAmount()));
            candidate = from.drain(candidate, IFluidHandler.FluidAction.SIMULATE);
            if (candidate.isEmpty() || !allowsFluid(side, candidate)) continue;
            for (Endpoint target : findDestinations(level, TransferPipeBlock.Kind.FLUID, ItemStack.EMPTY, candidate)) {
                if (source.equals(target.position())) continue;
                if (moveFluid(level, source, side.getOpposite(), target, candidate)) return true;
            }
        }
        return false;
    }

    /**
     * Capabilities are not checked here; moveEnergy returns false for endpoints without storage.
     */
    private boolean tryEnergy(ServerLevel level, BlockPos source, Direction side) {
        for (Endpoint target : findDestinations(level, TransferPipeBlock.Kind.ENERGY, ItemStack.EMPTY, FluidStack.EMPTY)) {
            if (source.equals(target.position())) continue;
            if (moveEnergy(level, source, side.getOpposite(), target)) return true;
        }
        return false;
    }

    private static boolean isAnyPipe(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof TransferPipeBlock;
    }

    private static boolean isSamePipe(ServerLevel level, BlockPos pos, TransferPipeBlock.Kind kind) {
        return level.getBlockState(pos).getBlock() instanceof TransferPipeBlock pipe && pipe.getKind() == kind;
    }

    /**
     * Filter check on the pipe entity at pos; a position without a transfer pipe entity gives
     * false, which stops the walk from delivering or passing through there.
     */
    private static boolean allows(ServerLevel level,
                                  BlockPos pos,
                                  Direction side,
                                  TransferPipeBlock.Kind kind,
                                  ItemStack item,
                                  FluidStack fluid) {
        if (!(level.getBlockEntity(pos) instanceof TransferPipeBlockEntity pipe)) return false;
        return switch (kind) {
            case ITEM -> pipe.allowsItem(side, item);
            case FLUID -> pipe.allowsFluid(side, fluid);
            case ENERGY -> true;
        };
    }

    /**
     * A revision change clears the whole cache. Otherwise only the newest matching entry is
     * considered: it is reused if its chunk state still holds, or removed and followed by a
     * rescan. The fresh result is then cached, evicting the oldest entry at capacity.
     */
    private List<Endpoint> findDestinations(ServerLevel level,
                                            TransferPipeBlock.Kind kind,
                                            ItemStack item,
                                            FluidStack fluid) {
        long version = networkVersion(level);
        if (destinationCacheVersion != version) {
            destinationCache.clear();
            destinationCacheVersion = version;
        } else {
            for (int i = destinationCache.size() - 1; i >= 0; i--) {
                CachedDestinations cached = destinationCache.get(i);
                if (!cached.matches(kind, item, fluid)) continue;
                if (cached.chunkStateMatches(level)) return cached.endpoints();
                destinationCache.remove(i);
                break;
            }
        }

        DestinationSearch search = scanDestinations(level, kind, item, fluid);
        // Keys are reduced to one item or 1 mB; matching ignores amounts anyway.
        ItemStack itemKey = kind == TransferPipeBlock.Kind.ITEM && !item.isEmpty()
                ? item.copyWithCount(1) : ItemStack.EMPTY;
        FluidStack fluidKey = kind == TransferPipeBlock.Kind.FLUID && !fluid.isEmpty()
                ? fluid.copyWithAmount(1) : FluidStack.EMPTY;
        if (destinationCache.size() >= MAX_DESTINATION_CACHE_ENTRIES) destinationCache.remove(0);
        // Immutable copies are cached, while the caller gets the list the scan just built.
        destinationCache.add(new CachedDestinations(kind, itemKey, fluidKey,
                List.copyOf(search.endpoints()),
                Set.copyOf(search.requiredLoadedChunks()),
                Set.copyOf(search.previouslyUnloadedChunks())));
        return search.endpoints();
    }

    /**
     * Breadth-first walk from this pipe that records every chunk it reads and every neighbor chunk
     * it skipped as unloaded.
     */
    private DestinationSearch scanDestinations(ServerLevel level,
                                               TransferPipeBlock.Kind kind,
                                               ItemStack item,
                                               FluidStack fluid) {
        Set<BlockPos> visited = new HashSet<>();
        Set<Long> requiredLoadedChunks = new HashSet<>();
        Set<Long> previouslyUnloadedChunks = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        List<Endpoint> results = new ArrayList<>();
        queue.add(worldPosition);
        visited.add(worldPosition);

        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            // The chunk of each dequeued pipe is recorded, including this pipe's own.
            requiredLoadedChunks.add(chunkKey(current));
            BlockState pipeState = level.getBlockState(current);
            // A position that is no longer a pipe of this kind, even the starting one, adds no
            // endpoints.
            if (!(pipeState.getBlock() instanceof TransferPipeBlock pipe) || pipe.getKind() != kind) continue;

            for (Direction face : DIRECTIONS) {
                TransferPipeBlock.PortMode mode = TransferPipeBlock.port(pipeState, face);
                // Only INSERT or BOTH ports deliver or pass content onward.
                if (mode != TransferPipeBlock.PortMode.INSERT && mode != TransferPipeBlock.PortMode.BOTH) continue;
                // This pipe's filter on the outgoing face must accept the content.
                if (!allows(level, current, face, kind, item, fluid)) continue;

                BlockPos adjacent = current.relative(face);
                // Unloaded neighbors are skipped but recorded, so that loading them later
                // invalidates the cached result.
                if (!level.hasChunkAt(adjacent)) {
                    previouslyUnloadedChunks.add(chunkKey(adjacent));
                    continue;
                }
                requiredLoadedChunks.add(chunkKey(adjacent));
                // Any non-pipe neighbor counts as an endpoint, whether or not it has a handler;
                // the move methods check capabilities.
                if (!isAnyPipe(level, adjacent)) {
                    results.add(new Endpoint(adjacent.immutable(), face.getOpposite()));
                } else if (mode == TransferPipeBlock.PortMode.BOTH
                        && visited.size() < MAX_PIPES
                        && !visited.contains(adjacent)
                        && isSamePipe(level, adjacent, kind)
                        && TransferPipeBlock.port(level.getBlockState(adjacent), face.getOpposite()) == TransferPipeBlock.PortMode.BOTH
                        && allows(level, adjacent, face.getOpposite(), kind, item, fluid)) {
                    // Reaching this point requires BOTH on this face, room under MAX_PIPES, an
                    // unvisited same-kind pipe with BOTH on the facing side, and that pipe's
                    // filter allowing the content on that side. A pipe of another kind is neither
                    // queued nor an endpoint.
                    BlockPos immutable = adjacent.immutable();
                    visited.add(immutable);
                    queue.addLast(immutable);
                }
            }
        }
        return new DestinationSearch(results, requiredLoadedChunks, previouslyUnloadedChunks);
    }

    /**
     * Simulates extraction and reception, extracts the smaller amount, then receives it; any
     * shortfall is pushed back into the source. Example: the source offers 2000 FE and the target
     * accepts 500, so 500 is extracted; if only 300 lands, 200 is returned. The same storage on
     * both ends is refused.
     */
    private static boolean moveEnergy(ServerLevel level, BlockPos pos, Direction sourceFace, Endpoint dest) {
        IEnergyStorage from = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, sourceFace);
        IEnergyStorage to = level.getCapability(Capabilities.EnergyStorage.BLOCK, dest.position(), dest.face());
        if (from == null || to == null || !from.canExtract() || !to.canReceive() || from == to) return false;
        int possible = Math.min(ENERGY_RATE_FE, from.extractEnergy(ENERGY_RATE_FE, true));
        int accepted = to.receiveEnergy(possible, true);
        if (accepted <= 0) return false;
        int removed = from.extractEnergy(Math.min(possible, accepted), false);
        if (removed <= 0) return false;
        int delivered = to.receiveEnergy(removed, false);
        if (delivered < removed) from.receiveEnergy(removed - Math.max(0, delivered), false);
        return delivered > 0;
    }

    /**
     * Same pattern as energy, but the drained stack must again be the requested fluid, and any
     * mismatch is filled back into the source. Example: 1000 mB requested, target accepts 400, so
     * 400 is drained; if only 250 fills, the other 150 goes back.
     */
    private static boolean moveFluid(ServerLevel level,
                                     BlockPos pos,
                                     Direction sourceFace,
                                     Endpoint dest,
                                     FluidStack requested) {
        IFluidHandler from = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, sourceFace);
        IFluidHandler to = level.getCapability(Capabilities.FluidHandler.BLOCK, dest.position(), dest.face());
        if (from == null || to == null || from == to || requested.isEmpty()) return false;
        FluidStack offered = from.drain(requested, IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty() || !FluidStack.isSameFluidSameComponents(offered, requested)) return false;
        int accepted = to.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) return false;

        FluidStack drained = from.drain(offered.copyWithAmount(Math.min(accepted, offered.getAmount())),
                IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty() || !FluidStack.isSameFluidSameComponents(drained, requested)) {
            if (!drained.isEmpty()) from.fill(drained, IFluidHandler.FluidAction.EXECUTE);
            return false;
        }
        int inserted = to.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        if (inserted < drained.getAmount()) {
            FluidStack unaccepted = drained.copyWithAmount(drained.getAmount() - Math.max(0, inserted));
            from.fill(unaccepted, IFluidHandler.FluidAction.EXECUTE);
        }
        return inserted > 0;
    }

    /**
     * Uses the first destination slot that accepts part of the preview in simulation, and
     * withdraws exactly that many from the source slot. A withdrawal that differs in item or
     * exceeds the simulated count is returned and the move fails. Example: preview 16, slot takes
     * 10, 10 are withdrawn; if the real insert leaves 2, those go back and 8 count as moved.
     */
    private static boolean moveItems(ServerLevel level,
                                     BlockPos pos,
                                     Direction sourceFace,
                                     Endpoint dest,
                                     int sourceSlot,
                                     ItemStack preview) {
        IItemHandler from = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, sourceFace);
        IItemHandler to = level.getCapability(Capabilities.ItemHandler.BLOCK, dest.position(), dest.face());
        if (from == null || to == null || from == to) return false;

        for (int destSlot = 0; destSlot < Math.min(MAX_ENDPOINT_SLOTS, to.getSlots()); destSlot++) {
            ItemStack remainder = to.insertItem(destSlot, preview.copy(), true);
            int accepted = preview.getCount() - remainder.getCount();
            if (accepted <= 0) continue;
            ItemStack withdrawn = from.extractItem(sourceSlot, accepted, false);
            // An empty withdrawal moves on to the next destination slot.
            if (withdrawn.isEmpty()) continue;
            if (!ItemStack.isSameItemSameComponents(withdrawn, preview) || withdrawn.getCount() > accepted) {
                returnToSourceOrDrop(level, pos, from, sourceSlot, withdrawn);
                return false;
            }
            ItemStack overflow = to.insertItem(destSlot, withdrawn, false);
            if (!overflow.isEmpty()) returnToSourceOrDrop(level, pos, from, sourceSlot, overflow);
            // True when at least one withdrawn item stayed in the destination.
            return withdrawn.getCount() > (overflow.isEmpty() ? 0 : overflow.getCount());
        }
        return false;
    }

    /**
     * Puts leftovers back in the original slot first, then in the other scanned slots, and drops
     * whatever still remains at the center of the source block.
     */
    private static void returnToSourceOrDrop(ServerLevel level,
                                             BlockPos source,
                                             IItemHandler from,
                                             int originalSlot,
                                             ItemStack unaccepted) {
        if (unaccepted.isEmpty()) return;
        ItemStack rest = from.insertItem(originalSlot, unaccepted, false);
        for (int slot = 0; slot < Math.min(MAX_ENDPOINT_SLOTS, from.getSlots()) && !rest.isEmpty(); slot++) {
            if (slot != originalSlot) rest = from.insertItem(slot, rest, false);
        }
        if (!rest.isEmpty()) {
            Containers.dropItemStack(level, source.getX() + 0.5, source.getY() + 0.5, source.getZ() + 0.5, rest);
        }
    }
}
