package git.chexson.chexsonsaeutils.bigint;

import java.math.BigInteger;

/**
 * Canonical ceiling constants for the wide/account path. Inventory overflow
 * accounting promotes values above {@link #LONG_ACCOUNT} into exact extras.
 */
public final class WideCeilings {
    /**
     * Long.MAX_VALUE; only amounts strictly above this are held as excess.
     */
    public static final BigInteger LONG_ACCOUNT = BigInteger.valueOf(Long.MAX_VALUE);

    private WideCeilings() {
    }
}
