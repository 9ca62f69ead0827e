// Stand-in for Minecraft's net.minecraft.world.level.Level: block states and block entities in maps by position,
// the entities added to it in a list, and a game clock; no chunks, physics or lighting. A block replaced or destroyed
// hears of it (onRemove) while its block entity is still there; a destroyed block drops its item.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class Level {
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final boolean clientSide;
    protected long gameTime;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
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

    public Map<BlockPos, BlockEntity> blockEntities() {
        return blockEntities;
    }
}
