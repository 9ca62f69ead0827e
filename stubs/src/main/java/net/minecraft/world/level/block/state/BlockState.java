// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block with a value for each property its
// state definition declares; states compare by block and values.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * States with equal block and values are separate objects compared by equals in this stub, unlike
 * Minecraft, which keeps one shared instance for each combination of values and hands back that
 * same instance from setValue.
 */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        @SuppressWarnings("unchecked") T typed = (T) value;
        return typed;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException(value + " is not a value of " + property);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    /** Each property's value, by the names a save keeps. */
    public Map<String, String> valueNames() {
        Map<String, String> names = new LinkedHashMap<>();
        values.forEach((property, value) -> names.put(property.getName(), name(property, value)));
        return names;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /** The state with the saved value names read back; names the block does not know are skipped. */
    public BlockState withValueNames(Map<String, String> names) {
        BlockState state = this;
        for (var entry : names.entrySet()) {
            Property<?> property = block.getStateDefinition().getProperty(entry.getKey());
            if (property != null) state = state.withName(property, entry.getValue());
        }
        return state;
    }

    private <T extends Comparable<T>> BlockState withName(Property<T> property, String valueName) {
        return property.getValue(valueName).map(value -> setValue(property, value)).orElse(this);
    }

    public Block getBlock() {
        return block;
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        block.onRemove(this, level, pos, newState, movedByPiston);
    }

    /** The block's outline; air has none. */
    public VoxelShape getShape(Level level, BlockPos pos, CollisionContext context) {
        return isAir() ? Shapes.empty() : block.getShape(this, level, pos, context);
    }

    public int getSignal(Level level, BlockPos pos, Direction direction) {
        return block.getSignal(this, level, pos, direction);
    }

    /** A player starts mining the block. */
    public void attack(Level level, BlockPos pos, Player player) {
        block.attack(this, level, pos, player);
    }

    /** The share of the block a player mines in one tick. */
    public float getDestroyProgress(Player player, Level level, BlockPos pos) {
        return block.getDestroyProgress(this, player, level, pos);
    }

    /**
     * Only the air block counts as air in this stub, unlike Minecraft, where cave air and void air
     * are air as well.
     */
    public boolean isAir() {
        return block == net.minecraft.world.level.block.Blocks.AIR;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(block) + values.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}" + (values.isEmpty() ? "" : valueNames());
    }
}
