package git.chexson.chexsonsaeutils.crafting.request;

import java.math.BigInteger;
import java.util.Optional;

/** An amount typed in display units, read as an exact count of base units, with no upper bound. */
public interface CraftingAmountExpression {
    /** The positive whole base-unit amount the text denotes, or empty when it denotes none. */
    Optional<BigInteger> parse(String text, int amountPerUnit);

    /** The text that parses back to the amount. */
    String format(BigInteger amount, int amountPerUnit);
}
