/*
 * Unbounded storage cell whose contents live in a data component on the item stack. Amounts are
 * BigIntegers: the exact insert and extract calls work on them whole, while the long-based AE2
 * calls wrap the exact ones and clamp what they report to Long.MAX_VALUE. Every real change bumps
 * a revision counter and is saved either through the save host or straight into the stack.
 * Snapshots expose the cell's identity, revision and amounts for exact readers.
 */
package git.chexson.chexsonsaeutils.cell;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.CellState;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import git.chexson.chexsonsaeutils.api.storage.ExactCellSnapshot;
import git.chexson.chexsonsaeutils.api.storage.ExactCellSnapshotSource;
import git.chexson.chexsonsaeutils.api.storage.ExactStorageExtraction;
import git.chexson.chexsonsaeutils.api.storage.ExactStorageInsertion;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The inventory of an infinity cell: any number of keys, each with an amount that may exceed the
 * long range. The contents live in a component of the cell's item stack; the long-based
 * storage calls report amounts clamped to Long.MAX_VALUE, while the exact calls see them whole.
 */
public class InfinityCellInventory implements StorageCell, ExactCellSnapshotSource, WideSupplySource,
        ExactStorageInsertion, ExactStorageExtraction {
    /**
     * The ceiling applied wherever an exact amount has to be shown as a long.
     */
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);

    private final ItemStack stack;
    private final @Nullable ISaveProvider host;
    /**
     * Keys are kept in insertion order, and a key is removed as soon as its amount reaches zero.
     */
    private final Map<AEKey, BigInteger> amounts = new LinkedHashMap<>();
    private final UUID identity;
    /**
     * Counts changes since the cell was created; it goes up only on a modulating insert or extract
     * that moves a positive amount.
     */
    private long revision;

    public InfinityCellInventory(ItemStack stack, @Nullable ISaveProvider host) {
        this.stack = stack;
        this.host = host;
        Contents contents = stack.get(ChexsonsaeutilsContent.INFINITY_CELL_CONTENTS.get());
        if (contents != null) {
            this.identity = contents.identity();
            this.revision = contents.revision();
            // Repeated keys in the stored entries are summed rather than overwritten.
            contents.entries().forEach(entry -> amounts.merge(entry.key(), entry.amount(), BigInteger::add));
        } else {
            // A new cell gets its identity at once, so every view of this stack names the same cell.
            this.identity = UUID.randomUUID();
            // The new identity is written with revision 0 and no entries.
            persist();
        }
    }

    @Override
    public BigInteger insertExact(AEKey what, BigInteger amount, Actionable mode, IActionSource source) {
        // A negative amount is rejected outright rather than read as the opposite operation.
        if (amount.signum() < 0) throw new IllegalArgumentException("Insert amount must not be negative: " + amount);
        if (amount.signum() > 0 && mode == Actionable.MODULATE) {
            amounts.merge(what, amount, BigInteger::add);
            changed();
        }
        // Insertion never refuses: the full amount is reported as accepted whether simulated or
        // not, and zero is accepted without a change.
        return amount;
    }

    @Override
    public BigInteger extractExact(AEKey what, BigInteger amount, Actionable mode, IActionSource source) {
        if (amount.signum() < 0) throw new IllegalArgumentException("Extract amount must not be negative: " + amount);
        // The amount taken is capped at what is stored; for example, asking 10 when 4 are stored
        // takes 4, and an absent key takes 0.
        BigInteger taken = amount.min(exactAmount(what));
        if (taken.signum() > 0 && mode == Actionable.MODULATE) {
            // The key must be present here, because a positive taken amount implies a positive
            // stored amount.
            BigInteger left = amounts.get(what).subtract(taken);
            if (left.signum() == 0) amounts.remove(what);
            else amounts.put(what, left);
            changed();
        }
        return taken;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        // The result never exceeds the long that was passed in, so the exact conversion cannot
        // overflow; zero or negative input returns 0 without calling the exact method.
        return amount <= 0 ? 0 : insertExact(what, BigInteger.valueOf(amount), mode, source).longValueExact();
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        // At most the requested long is taken, so the conversion back is exact.
        return amount <= 0 ? 0 : extractExact(what, BigInteger.valueOf(amount), mode, source).longValueExact();
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        // A key holding 2^63 or more is listed as Long.MAX_VALUE.
        amounts.forEach((key, amount) -> out.add(key, amount.min(LONG_MAX).longValueExact()));
    }

    @Override
    public BigInteger exactAmount(AEKey key) {
        return amounts.getOrDefault(key, BigInteger.ZERO);
    }

    @Override
    public long reportedAmount(AEKey key) {
        return exactAmount(key).min(LONG_MAX).longValueExact();
    }

    @Override
    public ExactCellSnapshot readExactSnapshot() {
        // The map handed to the snapshot is this cell's live map.
        return new ExactCellSnapshot(identity, revision, amounts);
    }

    @Override
    public CellState getStatus() {
        // Emptiness depends only on keys, since zero-amount keys are removed; there is no full
        // state.
        return amounts.isEmpty() ? CellState.EMPTY : CellState.NOT_EMPTY;
    }

    @Override
    public double getIdleDrain() {
        // The idle power drain is a constant 1.0, whatever the contents.
        return 1.0;
    }

    private void changed() {
        revision++;
        if (host != null) {
            // A cell with a host leaves saving to that host; one without writes itself into its
            // stack at once.
            host.saveChanges();
        } else {
            persist();
        }
    }

    /** Writes the contents into the stack's component. */
    @Override
    public void persist() {
        List<Entry> entries = new ArrayList<>();
        amounts.forEach((key, amount) -> entries.add(new Entry(key, amount)));
        // Replaces the whole component with the current identity, revision and entries in map
        // order.
        stack.set(ChexsonsaeutilsContent.INFINITY_CELL_CONTENTS.get(), new Contents(identity, revision, entries));
    }

    @Override
    public Component getDescription() {
        return stack.getHoverName();
    }

    /** What a cell's stack holds: its identity, its change count and each key's exact amount. */
    public record Contents(UUID identity, long revision, List<Entry> entries) {
        /**
         * The identity, revision and entries are each stored under a named field.
         */
        public static final Codec<Contents> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.fieldOf("identity").forGetter(Contents::identity),
                Codec.LONG.fieldOf("revision").forGetter(Contents::revision),
                Entry.CODEC.listOf().fieldOf("entries").forGetter(Contents::entries)
        ).apply(instance, Contents::new));

        public Contents {
            // The entries are copied, so later map or list changes do not alter a stored
            // component.
            entries = List.copyOf(entries);
        }
    }

    public record Entry(AEKey key, BigInteger amount) {
        /**
         * The amount is stored as a decimal string, so values beyond the long range survive round
         * trips.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                AEKey.CODEC.fieldOf("key").forGetter(Entry::key),
                Codec.STRING.xmap(BigInteger::new, BigInteger::toString).fieldOf("amount").forGetter(Entry::amount)
        ).apply(instance, Entry::new));
    }
}
