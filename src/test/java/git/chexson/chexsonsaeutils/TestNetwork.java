/*
 * Builds a small AE2 grid for tests around one storage node whose only mount is a fresh infinity
 * cell, plus a crafting provider node offering the patterns added through
 * pattern(IPatternDetails). Every further node is connected straight to the storage node, so
 * grid() returns the one grid they all share. stock and stored talk to the cell directly with
 * exact BigInteger amounts. The static helpers build processing patterns and inputs for planning;
 * the provider accepts no push.
 */
package git.chexson.chexsonsaeutils;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.StorageCells;

import git.chexson.chexsonsaeutils.cell.InfinityCellInventory;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** A grid for tests: an infinity cell as its stock and a provider with the given patterns. */
public final class TestNetwork {
    /**
     * Shared by all instances and bumped once per built pattern, so each pattern's paper
     * definition carries different custom data and therefore a distinct AEItemKey. Two patterns
     * with the same output and inputs still get different keys: the first call tags {pattern:1},
     * the next {pattern:2}.
     */
    private static int patternSerial;

    /**
     * Live list read by the provider on each call, so patterns added after construction are
     * offered too.
     */
    private final List<IPatternDetails> patterns = new ArrayList<>();
    private final InfinityCellInventory cell;
    private final IManagedGridNode storageNode;

    public TestNetwork(Level level) {
        TestGame.game();
        // The cast relies on the cell handler returning an InfinityCellInventory for this item;
        // any other inventory fails with ClassCastException.
        cell = (InfinityCellInventory) StorageCells.getCellInventory(new ItemStack(ChexsonsaeutilsContent.INFINITY_CELL.get()), null);
        // Created first, because every later node is connected to this one and grid() is read from
        // it.
        storageNode = node(level, IStorageProvider.class, mounts -> mounts.mount(cell));
        // pushPattern always returns false and isBusy always returns false. These patterns can be
        // planned and looked up, but no job gets a push accepted here.
        join(level, ICraftingProvider.class, new ICraftingProvider() {
            @Override
            public List<IPatternDetails> getAvailablePatterns() {
                // A copy, so callers neither see later additions through it nor change the list.
                return List.copyOf(patterns);
            }

            @Override
            public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputs) {
                return false;
            }

            @Override
            public boolean isBusy() {
                return false;
            }
        });
    }

    public IGrid grid() {
        return storageNode.getGrid();
    }

    /**
     * Inserts straight into the cell with MODULATE and an empty source, and returns this so calls
     * chain, e.g. new TestNetwork(level).stock(LOG, 2).stock(WATER, 2).
     */
    public TestNetwork stock(AEKey key, BigInteger amount) {
        cell.insertExact(key, amount, Actionable.MODULATE, IActionSource.empty());
        return this;
    }

    public TestNetwork stock(AEKey key, long amount) {
        // Widened through BigInteger.valueOf, so both overloads use the same exact insertion.
        return stock(key, BigInteger.valueOf(amount));
    }

    /** The exact amount of a key in the network's cell. */
    public BigInteger stored(AEKey key) {
        // Reads the cell itself rather than the grid's inventory.
        return cell.exactAmount(key);
    }

    public TestNetwork pattern(IPatternDetails pattern) {
        patterns.add(pattern);
        return this;
    }

    /** Joins a node made elsewhere (a placed part's, a block entity's) to the grid. */
    public TestNetwork connect(appeng.api.networking.IGridNode node) {
        // Connections always start at the storage node, so the grid is a star with that node at
        // its centre.
        GridHelper.createConnection(storageNode.getNode(), node);
        return this;
    }

    /** Adds a node owned by {@code owner} to the grid. */
    public <T> TestNetwork join(Level level, Class<T> service, T instance) {
        var node = node(level, service, instance);
        GridHelper.createConnection(storageNode.getNode(), node.getNode());
        return this;
    }

    /** A node offering {@code service}, on a grid of its own until connected. */
    public static <T> IManagedGridNode node(Level level, Class<T> service, T instance) {
        // The instance is both the node's owner and, below, its service; the listener only uses
        // the interface's default methods.
        IManagedGridNode node = GridHelper.createManagedNode(instance, new IGridNodeListener<Object>() {});
        node.addService(service, instance);
        // Every such node sits at BlockPos.ZERO; nodes here join only through explicit
        // createConnection calls.
        node.create(level, BlockPos.ZERO);
        return node;
    }

    /** A processing pattern with its own definition item, one candidate per input. */
    public static IPatternDetails pattern(GenericStack output, GenericStack... inputs) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("pattern", ++patternSerial);
        ItemStack definition = new ItemStack(Items.PAPER);
        definition.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        AEItemKey key = AEItemKey.of(definition);
        // Each given stack becomes its own single-candidate input, e.g. pattern(stack(STICK, 4),
        // stack(OAK_PLANKS, 2)) has one input whose only candidate is two planks.
        IPatternDetails.IInput[] converted = Arrays.stream(inputs).map(TestNetwork::input).toArray(IPatternDetails.IInput[]::new);
        return new TestPattern(key, List.of(output), converted);
    }

    public static IPatternDetails.IInput input(GenericStack... candidates) {
        // A null remainder, so these inputs leave nothing behind.
        return new TestInput(candidates, null);
    }

    public static GenericStack stack(net.minecraft.world.level.ItemLike item, long amount) {
        return new GenericStack(AEItemKey.of(item), amount);
    }

    /**
     * The record components are named after the interface getters, so the generated accessors
     * getDefinition() and getOutputs() implement IPatternDetails; only getInputs is written out.
     */
    public record TestPattern(AEItemKey getDefinition, List<GenericStack> getOutputs, IPatternDetails.IInput[] inputs)
            implements IPatternDetails {
        @Override
        public IInput[] getInputs() {
            // A shallow clone, so callers cannot replace the record's array entries.
            return inputs.clone();
        }
    }

    /** An input satisfied by any of its candidates, one unit each, leaving {@code remainder} behind. */
    public record TestInput(GenericStack[] candidates, AEKey remainder) implements IPatternDetails.IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            return candidates.clone();
        }

        @Override
        public long getMultiplier() {
            // A multiplier of 1 means each candidate's amount is used as given for one firing.
            return 1;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            // Matches by key only; the amount and the level play no part.
            return Arrays.stream(candidates).anyMatch(candidate -> candidate.what().equals(input));
        }

        @Override
        public AEKey getRemainingKey(AEKey template) {
            // Returns the record's remainder whatever the template is, and null for inputs made by
            // input(...).
            return remainder;
        }
    }
}
