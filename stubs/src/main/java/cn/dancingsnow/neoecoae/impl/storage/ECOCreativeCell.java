// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.impl.storage.ECOCreativeCell: NeoECOAE's creative cell, endless
// supply of its configured keys, and a sink for them; it reports them to NeoECOAE as unbounded.
package cn.dancingsnow.neoecoae.impl.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import cn.dancingsnow.neoecoae.crafting.amount.ExactAmount;
import cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountSource;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;

public class ECOCreativeCell implements MEStorage, ExactAmountSource {
    private final Set<AEKey> configured;

    public ECOCreativeCell(Set<AEKey> configured) {
        this.configured = new LinkedHashSet<>(configured);
    }

    public Set<AEKey> configuredKeys() {
        return Set.copyOf(configured);
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        return configured.contains(what) ? amount : 0;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return configured.contains(what) ? amount : 0;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        for (AEKey key : configured) out.add(key, Long.MAX_VALUE);
    }

    @Override
    public void neoecoae$visitExactAmounts(BiConsumer<AEKey, ExactAmount> visitor) {
        for (AEKey key : configured) visitor.accept(key, ExactAmount.unbounded());
    }

    @Override
    public Component getDescription() {
        return Component.literal("ECO creative cell");
    }
}
