/*
 * Declares a cross-network endpoint: identity, label, source and receiver grids, offered outputs,
 * readiness, priority, load, accepting an amount of a key, a plan preview seeded with stock,
 * status text and world.
 */
package git.chexson.chexsonsaeutils.crafting.remote;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import java.math.BigInteger;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;

/** 跨网端点的查询与接单接口。 */
public interface RemoteEndpoint {
    UUID identity();

    String label();

    IGrid sourceGrid();

    IGrid receiverGrid();

    Set<AEKey> outputs();

    boolean ready();

    int priority();

    BigInteger load();

    boolean accept(AEKey key, BigInteger amount);

    ICraftingPlan preview(AEKey request, BigInteger amount, KeyCounter seed);

    String status();

    Level world();
}
