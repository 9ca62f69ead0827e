/*
 * Gives MEInventoryHandler, which gates and filters a delegate storage, several exact-amount
 * interfaces. insertBigInteger applies the handler's own insertion switch and partition filter
 * before passing a BigInteger amount to the delegate. insertNativeExact goes through
 * ECOBigIntegerStorage with the handler itself. Unbounded supply keys and exact amounts are read
 * from the delegate, but each key is kept only where this handler's own extract or
 * available-stacks view still shows it.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import appeng.api.config.Actionable;
import appeng.api.config.IncludeExclude;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.me.storage.DelegatingMEInventory;
import appeng.me.storage.MEInventoryHandler;
import appeng.util.prioritylist.IPartitionList;

import cn.dancingsnow.neoecoae.api.storage.ECOBigIntegerStorage;
import cn.dancingsnow.neoecoae.crafting.amount.ExactAmount;
import cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountSource;

import git.chexson.chexsonsaeutils.api.storage.ExactStorageInsertion;
import git.chexson.chexsonsaeutils.api.storage.NativeExactStorageInsertion;
import git.chexson.chexsonsaeutils.api.storage.UnboundedStorageSupply;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoExactStorageActivity;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoUnboundedSupply;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = MEInventoryHandler.class, remap = false)
public abstract class NeoEcoInventoryHandlerMixin extends DelegatingMEInventory implements
        ECOBigIntegerStorage,
        ExactStorageInsertion,
        ExactAmountSource,
        UnboundedStorageSupply,
        NativeExactStorageInsertion {

    /**
     * Shadows of the insertion switch, the overflow-voiding flag and the partition filter, which
     * insertBigInteger applies by itself instead of through the delegate.
     */
    @Shadow private boolean allowInsertion;
    @Shadow private boolean voidOverflow;
    @Shadow private IPartitionList partitionList;
    @Shadow private IncludeExclude partitionListMode;

    protected NeoEcoInventoryHandlerMixin(MEStorage delegate) {
        super(delegate);
    }

    @Override
    public BigInteger insertNativeExact(AEKey what, BigInteger amount, Actionable mode, IActionSource source) {
        // Hands this handler, not its delegate, to ECOBigIntegerStorage.insert, unlike
        // insertBigInteger, which goes straight to the delegate.
        return ECOBigIntegerStorage.insert((MEStorage) (Object) this, what, amount, mode, source);
    }

    @Override
    public Set<AEKey> unboundedSupplyKeys() {
        var result = new HashSet<AEKey>();
        // Candidate keys come from the delegate via NeoEcoUnboundedSupply.read. Each key is kept
        // only if a simulated extract of one unit through this handler returns exactly 1, which
        // drops keys the handler filters out or cannot extract.
        for (var key : NeoEcoUnboundedSupply.read(this.getDelegate())) {
            if (((MEStorage) (Object) this).extract(key, 1L, Actionable.SIMULATE, IActionSource.empty()) == 1L) {
                result.add(key);
            }
        }
        // Returned as an unmodifiable copy of the collected keys.
        return Set.copyOf(result);
    }

    @Override
    public void neoecoae$visitExactAmounts(BiConsumer<AEKey, ExactAmount> visitor) {
        // 只转发经本 handler 过滤后仍可见的键。
        KeyCounter visible = ((MEStorage) (Object) this).getAvailableStacks();
        // A delegate that supplies exact amounts has them forwarded unchanged, but only for keys
        // this handler shows with a positive long count.
        if (this.getDelegate() instanceof ExactAmountSource exact) {
            exact.neoecoae$visitExactAmounts((key, amount) -> {
                if (visible.get(key) > 0L) {
                    visitor.accept(key, amount);
                }
            });
        } else {
            // 没有精确来源时，把可见的 long 数量转成有限精确量。
            for (Object2LongMap.Entry<AEKey> entry : visible) {
                // For example, a visible count of 64 is forwarded as ExactAmount.finite(64).
                visitor.accept(
                    entry.getKey(),
                    ExactAmount.finite(BigInteger.valueOf(entry.getLongValue()))
                );
            }
        }
    }

    public BigInteger insertBigInteger(AEKey what, BigInteger amount, Actionable mode, IActionSource source) {
        // A negative amount throws; zero passes through to the checks below.
        if (amount.signum() < 0) {
            throw new IllegalArgumentException("存储插入量不得为负");
        }
        // When insertion is disabled or the key fails the partition filter, ZERO is returned
        // before the delegate is touched, even with voidOverflow set.
        if (!this.allowInsertion || !this.partitionList.matchesFilter(what, this.partitionListMode)) {
            return BigInteger.ZERO;
        }

        var inserted = ECOBigIntegerStorage.insert(this.getDelegate(), what, amount, mode, source);
        // 实际接纳了数量时，通知外层检查存储单元状态变化。
        if (mode == Actionable.MODULATE
            && inserted.signum() > 0
            && this instanceof NeoEcoExactStorageActivity activity) {
            activity.exactStorageInserted();
        }
        // With voidOverflow set, the whole requested amount is reported as taken. For example,
        // offering 100 when the delegate accepts 60 returns 100.
        return this.voidOverflow ? amount : inserted;
    }
}
