/*
 * Cell inventory that exposes its exact contents to NeoEco through two interfaces. Big-integer
 * insertion goes to the inherited insertExact with all arguments unchanged. The exact-amount
 * visitor reads one snapshot and reports every entry as a finite ExactAmount.
 */
package git.chexson.chexsonsaeutils.integration.terminalstorage.neoecoae;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.cells.ISaveProvider;

import cn.dancingsnow.neoecoae.api.storage.ECOBigIntegerStorage;
import cn.dancingsnow.neoecoae.crafting.amount.ExactAmount;
import cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountSource;

import git.chexson.chexsonsaeutils.cell.InfinityCellInventory;

import java.math.BigInteger;
import java.util.function.BiConsumer;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class NeoEcoInfinityCellInventory extends InfinityCellInventory implements
        ExactAmountSource, ECOBigIntegerStorage {
    public NeoEcoInfinityCellInventory(ItemStack stack, @Nullable ISaveProvider host) {
        super(stack, host);
    }

    public BigInteger insertBigInteger(
            AEKey what,
            BigInteger amount,
            Actionable mode,
            IActionSource source
    ) {
        // Returns whatever insertExact returns; mode decides whether this is a simulation or a
        // real insertion.
        return insertExact(what, amount, mode, source);
    }

    @Override
    public void neoecoae$visitExactAmounts(BiConsumer<AEKey, ExactAmount> visitor) {
        // Each visit reads a fresh snapshot. This cell never reports infinite amounts.
        readExactSnapshot().amounts().forEach((key, amount) -> visitor.accept(key, ExactAmount.finite(amount)));
    }
}
