package git.chexson.chexsonsaeutils.client.gui.crafting;

import git.chexson.chexsonsaeutils.bigint.WideLedgerSnapshot;

import org.jetbrains.annotations.Nullable;

/**
 * Screen-side access to the decoded exact wide-amount ledger snapshot.
 */
public interface WideAmountSource {

    /**
     * @return the decoded exact wide-amount snapshot for the current plan, or {@code null} if there
     *     is none or it is empty.
     */
    @Nullable WideLedgerSnapshot chexsonsaeutils$wideSnapshot();
}
