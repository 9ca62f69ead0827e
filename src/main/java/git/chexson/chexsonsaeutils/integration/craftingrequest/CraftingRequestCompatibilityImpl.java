/*
 * Routes crafting-amount menu requests to whichever of two optional quantity extensions is loaded,
 * and falls back to plain behaviour when neither is. Each public method checks the two flags
 * before touching a nested helper. For the initial amount and for submission, the big-number path
 * is tried first. The long-based path runs only when the big-number path declines or yields
 * nothing.
 */
package git.chexson.chexsonsaeutils.integration.craftingrequest;

import appeng.api.networking.security.IActionSource;
import appeng.menu.me.crafting.CraftAmountMenu;

import com.fish_dan_.data_energistics.common.crafting.trinity.planning.CraftingQuantityMode;
import com.fish_dan_.data_energistics.common.crafting.trinity.planning.request.TrinityCraftingRequestContext;
import com.fish_dan_.data_energistics.menu.crafting.TrinityCraftAmountMenuState;
import com.moakiee.ae2lt.crafting.big.BigAmountMenu;

import git.chexson.chexsonsaeutils.crafting.request.CraftingRequestCompatibility;

import java.math.BigInteger;
import java.util.Optional;

import net.neoforged.fml.ModList;

/** 按存在的 Mod 使用对应扩展，缺失时不触碰其 Menu 实现类. */
public final class CraftingRequestCompatibilityImpl implements CraftingRequestCompatibility {
    /**
     * Both flags are read once, at construction, and never change for this instance.
     */
    private final boolean data = ModList.get().isLoaded("data_energistics");
    private final boolean ae2lt = ModList.get().isLoaded("ae2lt");

    @Override
    public IActionSource netNew(IActionSource source) {
        // With the data extension, the source is tagged with NET_NEW mode; otherwise it is
        // returned unchanged.
        return data ? Data.netNew(source) : source;
    }

    @Override
    public Optional<Boolean> finalTotal(CraftAmountMenu menu) {
        return data ? Optional.of(Data.finalTotal(menu)) : Optional.empty();
    }

    @Override
    public void finalTotal(CraftAmountMenu menu, boolean value) {
        if (data) {
            Data.finalTotal(menu, value);
        } else if (value) {
            throw new IllegalArgumentException("当前实例没有数量模式扩展");
        }
    }

    @Override
    public Optional<BigInteger> initialAmount(CraftAmountMenu menu) {
        // A non-empty big-number amount wins. An empty one falls through to the data extension,
        // which reports nothing for zero or negative values.
        if (ae2lt) {
            Optional<BigInteger> amount = Ae2lt.initial(menu);
            if (amount.isPresent()) {
                return amount;
            }
        }
        return data ? Data.initial(menu) : Optional.empty();
    }

    @Override
    public boolean submit(CraftAmountMenu menu, BigInteger amount, boolean missing, boolean autoStart) {
        // By precedence this is missing || (data && finalTotal), so the big-number path is also
        // told "missing" when the data menu is in final-total mode.
        if (ae2lt && Ae2lt.submit(menu, amount, missing || data && Data.finalTotal(menu), autoStart)) {
            return true;
        }
        // Only amounts up to Long.MAX_VALUE reach the long path, so longValueExact cannot overflow
        // here. For example, 2^63 skips it and the method returns false.
        if (data && amount.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) <= 0) {
            Data.submit(menu, amount.longValueExact(), missing, autoStart);
            return true;
        }
        return false;
    }

    private static final class Data {
        static IActionSource netNew(IActionSource source) {
            return TrinityCraftingRequestContext.attach(source, CraftingQuantityMode.NET_NEW);
        }

        static boolean finalTotal(CraftAmountMenu menu) {
            return state(menu).data_energistics$quantityMode() == CraftingQuantityMode.FINAL_TOTAL;
        }

        static void finalTotal(CraftAmountMenu menu, boolean value) {
            state(menu).data_energistics$setQuantityMode(
                    value ? CraftingQuantityMode.FINAL_TOTAL : CraftingQuantityMode.NET_NEW);
        }

        static Optional<BigInteger> initial(CraftAmountMenu menu) {
            long amount = state(menu).data_energistics$initialAmount();
            // Zero or less means no preset, so 0 gives empty and 64 gives 64.
            return amount > 0 ? Optional.of(BigInteger.valueOf(amount)) : Optional.empty();
        }

        static void submit(CraftAmountMenu menu, long amount, boolean missing, boolean autoStart) {
            state(menu).data_energistics$confirm(amount, missing, autoStart);
        }

        /**
         * The menu must also implement the extension's state type; otherwise this cast throws
         * ClassCastException.
         */
        private static TrinityCraftAmountMenuState state(CraftAmountMenu menu) {
            return (TrinityCraftAmountMenuState) menu;
        }
    }

    private static final class Ae2lt {
        static Optional<BigInteger> initial(CraftAmountMenu menu) {
            String text = state(menu).ae2lt$initialAmount();
            // Empty text means no preset. Any other text must parse as a decimal integer, or
            // BigInteger throws NumberFormatException.
            return text.isEmpty() ? Optional.empty() : Optional.of(new BigInteger(text));
        }

        static boolean submit(CraftAmountMenu menu, BigInteger amount, boolean missing, boolean autoStart) {
            // Declining here lets submit fall back to the long path.
            if (!state(menu).ae2lt$bigAvailable()) {
                return false;
            }
            state(menu).ae2lt$confirm(amount, missing, autoStart);
            return true;
        }

        private static BigAmountMenu state(CraftAmountMenu menu) {
            return (BigAmountMenu) menu;
        }
    }
}
