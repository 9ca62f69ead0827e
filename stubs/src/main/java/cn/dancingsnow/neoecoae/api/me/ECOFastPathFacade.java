// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.api.me.ECOFastPathFacade: prepares a batch of many firings of a
// pattern from a crafting inventory for a provider. Submitting it reserves its power from the account given, takes
// the inputs and pushes them in one go; a refused push puts the inputs back and refunds the power.
package cn.dancingsnow.neoecoae.api.me;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.inv.ListCraftingInventory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class ECOFastPathFacade {
    private ECOFastPathFacade() {}

    public interface Reservation {
        void commit();

        void refund();
    }

    @FunctionalInterface
    public interface EnergyAccount {
        Reservation reserve(double amount);
    }

    public interface PreparedBatch {
        boolean submit(EnergyAccount account);

        long craftCount();

        List<GenericStack> inputTotal();

        List<GenericStack> outputs();

        List<GenericStack> remainders();

        double power();
    }

    /** As many firings as were requested and the inventory holds inputs for; null when that is none. */
    public static @Nullable PreparedBatch prepare(ICraftingProvider provider, IPatternDetails pattern, KeyCounter[] perCraftInputs,
            KeyCounter perCraftOutputs, KeyCounter perCraftRemainders, ListCraftingInventory inventory, long requested,
            double singlePower, IEnergyService energyService, Level level, UUID craftingJobId) {
        KeyCounter perCraft = new KeyCounter();
        for (KeyCounter slot : perCraftInputs) perCraft.addAll(slot);
        long count = requested;
        for (var input : perCraft) count = Math.min(count, inventory.list.get(input.getKey()) / input.getLongValue());
        if (count <= 0 || provider.isBusy()) return null;
        long crafts = count;
        return new PreparedBatch() {
            @Override
            public boolean submit(EnergyAccount account) {
                Reservation reservation = account.reserve(power());
                KeyCounter[] holder = new KeyCounter[perCraftInputs.length];
                for (int slot = 0; slot < holder.length; slot++) {
                    holder[slot] = new KeyCounter();
                    for (var input : perCraftInputs[slot]) {
                        long amount = input.getLongValue() * crafts;
                        holder[slot].add(input.getKey(), inventory.extract(input.getKey(), amount, Actionable.MODULATE));
                    }
                }
                if (provider.pushPattern(pattern, holder)) {
                    reservation.commit();
                    return true;
                }
                for (KeyCounter slot : holder) for (var input : slot) inventory.insert(input.getKey(), input.getLongValue(), Actionable.MODULATE);
                reservation.refund();
                return false;
            }

            @Override
            public long craftCount() {
                return crafts;
            }

            @Override
            public List<GenericStack> inputTotal() {
                return times(perCraft, crafts);
            }

            @Override
            public List<GenericStack> outputs() {
                return times(perCraftOutputs, crafts);
            }

            @Override
            public List<GenericStack> remainders() {
                return times(perCraftRemainders, crafts);
            }

            @Override
            public double power() {
                return singlePower * crafts;
            }
        };
    }

    private static List<GenericStack> times(KeyCounter perCraft, long crafts) {
        List<GenericStack> stacks = new ArrayList<>();
        for (var entry : perCraft) {
            AEKey key = entry.getKey();
            stacks.add(new GenericStack(key, entry.getLongValue() * crafts));
        }
        return stacks;
    }
}
