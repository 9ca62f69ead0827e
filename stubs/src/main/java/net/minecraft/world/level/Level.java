// Stand-in for Minecraft's net.minecraft.world.level.Level: block states and block entities in maps by position,
// the entities added to it in a list, and a game clock; no chunks, physics or lighting. Rays are tested against the
// blocks' shapes, and blocks give the redstone signals they emit. A block replaced or destroyed
// hears of it (onRemove) while its block entity is still there; a destroyed block drops its item.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

public abstract class Level {
    /** The stand-in's one dimension. */
    public static final net.minecraft.resources.ResourceKey<Level> OVERWORLD = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation.withDefaultNamespace("overworld"));
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final boolean clientSide;
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public net.minecraft.resources.ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public long getGameTime() {
        return gameTime;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public abstract @Nullable MinecraftServer getServer();

    public abstract RecipeManager getRecipeManager();

    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Places the state; a new entity block gets its block entity, as the game's chunk does. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState previous = getBlockState(pos);
        if (state.isAir()) states.remove(pos);
        else states.put(pos, state);
        if (previous.getBlock() != state.getBlock()) {
            previous.onRemove(this, pos, state, false);
            BlockEntity removed = blockEntities.remove(pos);
            if (removed != null) removed.setRemoved();
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            }
        }
        return true;
    }

    /** The positions that hold a block. */
    protected java.util.Set<BlockPos> positions() {
        return java.util.Set.copyOf(states.keySet());
    }

    /** Puts back a block and its loaded block entity, as a level does when it loads them from its save. */
    protected void restoreBlock(BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity) {
        states.put(pos, state);
        if (blockEntity != null) setBlockEntity(blockEntity);
    }

    /** Removes the block, dropping its item when asked. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && state.getBlock().asItem() != net.minecraft.world.item.Items.AIR) {
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    new ItemStack(state.getBlock().asItem())));
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** The first block shape the ray meets, or a miss at its end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        BlockHitResult nearest = null;
        for (int x = (int) Math.floor(Math.min(from.x, to.x)); x <= (int) Math.floor(Math.max(from.x, to.x)); x++) {
            for (int y = (int) Math.floor(Math.min(from.y, to.y)); y <= (int) Math.floor(Math.max(from.y, to.y)); y++) {
                for (int z = (int) Math.floor(Math.min(from.z, to.z)); z <= (int) Math.floor(Math.max(from.z, to.z)); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockHitResult hit = getBlockState(pos).getShape(this, pos, CollisionContext.empty()).clip(from, to, pos);
                    if (hit != null && (nearest == null || from.distanceToSqr(hit.getLocation()) < from.distanceToSqr(nearest.getLocation()))) {
                        nearest = hit;
                    }
                }
            }
        }
        if (nearest != null) return nearest;
        Vec3 delta = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z),
                new BlockPos((int) Math.floor(to.x), (int) Math.floor(to.y), (int) Math.floor(to.z)));
    }

    /** The entities other than {@code except} whose boxes meet the area and that pass the filter. */
    public List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> filter) {
        return entities.stream().filter(entity -> entity != except && entity.getBoundingBox().intersects(area) && filter.test(entity)).toList();
    }

    /** Whether the player may change the block; nothing protects blocks in the stand-in's levels. */
    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** The crack overlay of a block being mined; it is only drawn. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    /** The signal the block at {@code pos} gives its neighbour in the opposite of {@code direction}. */
    public int getSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    /** Whether any neighbour of the position gives it a signal. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (getSignal(pos.relative(direction), direction) > 0) return true;
        }
        return false;
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** The entities added to the level, such as dropped items. */
    public List<Entity> entities() {
        return entities;
    }

    /** Runs the ticker of every block entity whose block has one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (BlockEntity blockEntity : java.util.List.copyOf(blockEntities.values())) {
            BlockState state = getBlockState(blockEntity.getBlockPos());
            if (blockEntity.isRemoved() || !(state.getBlock() instanceof EntityBlock entityBlock)) continue;
            BlockEntityTicker ticker = entityBlock.getTicker(this, state, blockEntity.getType());
            if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
        }
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** What the block at the position offers (NeoForge's level extension). */
    public <T, C> @Nullable T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos,
            C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        blockEntity.setLevel(this);
    }
}
