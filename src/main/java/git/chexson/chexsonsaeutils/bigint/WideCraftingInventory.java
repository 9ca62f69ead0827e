/*
 * Extends the crafting inventory so an amount can exceed Long.MAX_VALUE. The inherited long list
 * holds each key's count capped at Long.MAX_VALUE, and the excess map holds only what lies above
 * that cap, so amount() is the list value plus the excess. Modulating inserts that would overflow,
 * and extracts of keys that have excess, go through insertWide, extractWide and setExact. These
 * rebuild both parts and notify the change listener. NBT writes the inherited entries and adds a
 * byte-array amount to those above the cap.
 */
package git.chexson.chexsonsaeutils.bigint;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ListCraftingInventory;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public class WideCraftingInventory extends ListCraftingInventory {
    private static final String NBT_ENTRY_AMOUNT = "#";
    public static final String NBT_ENTRY_AMOUNT_WIDE = "#amountWide";

    private @Nullable Map<AEKey, BigInteger> excess;
    private final ListCraftingInventory.ChangeListener wideChangeListener;

    public WideCraftingInventory(ListCraftingInventory.ChangeListener listener) {
        super(listener);
        this.wideChangeListener = listener;
    }

    public BigInteger amount(@Nullable AEKey what) {
        if (what == null) {
            return BigInteger.ZERO;
        }

        // Negative list values count as zero here.
        BigInteger exact = BigInteger.valueOf(Math.max(0L, this.list.get(what)));
        BigInteger overflowed = this.excess == null ? null : this.excess.get(what);
        return overflowed == null ? exact : exact.add(overflowed);
    }

    public static BigInteger amount(@Nullable ListCraftingInventory inventory, @Nullable AEKey what) {
        if (inventory instanceof WideCraftingInventory wide) {
            return wide.amount(what);
        }

        return inventory == null || what == null
                ? BigInteger.ZERO
                : BigInteger.valueOf(Math.max(0L, inventory.list.get(what)));
    }

    public boolean hasOverflow() {
        return this.excess != null && !this.excess.isEmpty();
    }

    @Override
    public void insert(AEKey what, long amount, Actionable mode) {
        // Only MODULATE takes the wide path; simulations of overflowing inserts go to the
        // inherited insert.
        if (mode == Actionable.MODULATE && this.willOverflow(what, amount)) {
            this.insertWide(what, BigInteger.valueOf(amount));
            return;
        }

        super.insert(what, amount, mode);
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode) {
        if (this.excess != null && this.excess.containsKey(what)) {
            // The result is the smaller of the available amount and the long request, and
            // available is never negative. It therefore always fits in a long, and longValueExact
            // does not throw.
            return this.extractWide(what, BigInteger.valueOf(amount), mode).longValueExact();
        }

        return super.extract(what, amount, mode);
    }

    public void insertExact(AEKey what, @Nullable BigInteger amount, Actionable mode) {
        if (amount == null) {
            return;
        }

        // An amount of up to 63 bits fits a long, so the normal insert handles it, including its
        // own overflow check.
        if (amount.bitLength() <= 63) {
            this.insert(what, amount.longValueExact(), mode);
            return;
        }

        // Wider amounts are ignored unless the mode is MODULATE.
        if (mode != Actionable.MODULATE) {
            return;
        }

        this.insertWide(what, amount);
    }

    public BigInteger extractExact(AEKey what, @Nullable BigInteger amount, Actionable mode) {
        if (what == null || amount == null) {
            return BigInteger.ZERO;
        }

        // Takes the exact path even for keys without excess, so any amount can be requested.
        return this.extractWide(what, amount, mode);
    }

    @Override
    public void clear() {
        if (this.excess != null) {
            this.excess.clear();
        }

        super.clear();
    }

    @Override
    public ListTag writeToNBT(HolderLookup.Provider registries) {
        ListTag tag = super.writeToNBT(registries);
        if (!this.hasOverflow()) {
            return tag;
        }

        // Each written entry is decoded back to its key to look up its exact amount. Entries above
        // Long.MAX_VALUE get the full value as a two's-complement byte array beside the capped
        // long.
        for (int i = 0; i < tag.size(); i++) {
            if (tag.get(i) instanceof CompoundTag entry) {
                AEKey key = AEKey.fromTagGeneric(registries, entry);
                BigInteger exact = this.amount(key);
                if (exact.compareTo(WideCeilings.LONG_ACCOUNT) > 0) {
                    entry.putByteArray(NBT_ENTRY_AMOUNT_WIDE, exact.toByteArray());
                }
            }
        }

        return tag;
    }

    @Override
    public void readFromNBT(@Nullable ListTag data, HolderLookup.Provider registries) {
        if (this.excess != null) {
            this.excess.clear();
        }
        this.list.clear();
        if (data == null) {
            return;
        }

        for (int i = 0; i < data.size(); i++) {
            CompoundTag compound = data.getCompound(i);
            AEKey key = AEKey.fromTagGeneric(registries, compound);
            if (key == null) {
                continue;
            }

            // When present, the byte array holds the full amount and takes priority over the long
            // field. insertExact then splits it back into the capped list value and the excess.
            BigInteger exact = compound.contains(NBT_ENTRY_AMOUNT_WIDE, Tag.TAG_BYTE_ARRAY)
                    ? new BigInteger(compound.getByteArray(NBT_ENTRY_AMOUNT_WIDE))
                    : BigInteger.valueOf(compound.getLong(NBT_ENTRY_AMOUNT));
            this.insertExact(key, exact, Actionable.MODULATE);
        }
    }

    private boolean willOverflow(AEKey what, long amount) {
        if (this.excess != null && this.excess.containsKey(what)) {
            return true;
        }

        long current = this.list.get(what);
        long updated = current + amount;
        // This is the same sign-overflow test as the counter. Keys with excess always count as
        // overflowing, because their list value is already pinned at the cap.
        return ((current ^ updated) & (amount ^ updated)) < 0L;
    }

    private void insertWide(AEKey what, BigInteger delta) {
        BigInteger updated = this.amount(what).add(delta);
        this.setExact(what, updated);
        this.wideChangeListener.onChange(what);
    }

    private BigInteger extractWide(AEKey what, BigInteger request, Actionable mode) {
        BigInteger available = this.amount(what);
        BigInteger extracted = available.min(request);
        if (mode != Actionable.MODULATE) {
            return extracted;
        }

        this.setExact(what, available.subtract(extracted));
        this.wideChangeListener.onChange(what);
        return extracted;
    }

    private void setExact(AEKey what, BigInteger exact) {
        // Example: an exact amount of Long.MAX_VALUE plus 5 pins the list at Long.MAX_VALUE and
        // stores 5 as excess, so amount() returns the original value. Amounts at or below the cap
        // clear any excess, and zero removes the key.
        if (exact.compareTo(WideCeilings.LONG_ACCOUNT) > 0) {
            this.list.set(what, Long.MAX_VALUE);
            if (this.excess == null) {
                this.excess = new HashMap<>();
            }
            this.excess.put(what, exact.subtract(WideCeilings.LONG_ACCOUNT));
            return;
        }

        if (this.excess != null) {
            this.excess.remove(what);
        }
        if (exact.signum() == 0) {
            this.list.remove(what);
        } else {
            this.list.set(what, exact.longValueExact());
        }
    }
}
