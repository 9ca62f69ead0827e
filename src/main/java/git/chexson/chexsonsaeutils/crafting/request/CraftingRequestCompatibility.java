package git.chexson.chexsonsaeutils.crafting.request;

import appeng.api.networking.security.IActionSource;
import appeng.menu.me.crafting.CraftAmountMenu;

import java.math.BigInteger;
import java.util.Optional;

/**
 * What other mods add to AE2's craft amount menu: a quantity mode (new output or final total), a
 * preset amount, and their own submission of a request.
 */
public interface CraftingRequestCompatibility {
    /** The source for a request of new output, marked so where a mod reads the mode. */
    IActionSource netNew(IActionSource source);

    /** Whether the menu asks for a final total; empty when no mod adds the mode. */
    Optional<Boolean> finalTotal(CraftAmountMenu menu);

    void finalTotal(CraftAmountMenu menu, boolean value);

    /** The amount a mod preset for the menu, if any. */
    Optional<BigInteger> initialAmount(CraftAmountMenu menu);

    /** True when a mod took the request over. */
    boolean submit(CraftAmountMenu menu, BigInteger amount, boolean missing, boolean autoStart);
}
