// Stand-in for NeoECOAE's storage cells: they hold exact BigInteger amounts, report them to NeoECOAE and take
// BigInteger inserts; AE2 sees amounts beyond long as Long.MAX_VALUE.
package cn.dancingsnow.neoecoae.impl.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import cn.dancingsnow.neoecoae.api.storage.ECOBigIntegerStorage;
import cn.dancingsnow.neoecoae.crafting.amount.ExactAmount;
import cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountSource;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;

public class ECOStorageCell implements MEStorage, ExactAmountSource, ECOBigIntegerStorage {
    private final Map<AEKey, BigInteger> amounts = new LinkedHashMap<>();

    @Override
    public BigInteger insertBigInteger(AEKey what, BigInteger amount, Actionable mode, IActionSource source) {
        if (amount.signum() <= 0) return BigInteger.ZERO;
        if (mode == Actionable.MODULATE) amounts.merge(what, amount, BigInteger::add);
        return amount;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        return insertBigInteger(what, BigInteger.valueOf(amount), mode, source).longValue();
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long extracted = amounts.getOrDefault(what, BigInteger.ZERO).min(BigInteger.valueOf(Math.max(0, amount))).longValue();
        if (mode == Actionable.MODULATE && extracted > 0) {
            BigInteger left = amounts.get(what).subtract(BigInteger.valueOf(extracted));
            if (left.signum() > 0) amounts.put(what, left);
            else amounts.remove(what);
        }
        return extracted;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        amounts.forEach((key, amount) -> out.add(key, amount.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue()));
    }

    @Override
    public void neoecoae$visitExactAmounts(BiConsumer<AEKey, ExactAmount> visitor) {
        amounts.forEach((key, amount) -> visitor.accept(key, ExactAmount.finite(amount)));
    }

    @Override
    public Component getDescription() {
        return Component.literal("ECO storage cell");
    }
}
