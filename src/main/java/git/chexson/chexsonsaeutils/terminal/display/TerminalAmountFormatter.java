/*
 * Declares compact and full text for a storage amount, either as a raw count or, given a key, in
 * that key's display units.
 */
package git.chexson.chexsonsaeutils.terminal.display;

import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;

/** 紧凑显示精确数量，并产生带千位分隔符的完整数量文本。 */
public interface TerminalAmountFormatter {
    String compact(StorageAmount amount);

    String full(StorageAmount amount);

    String compact(AEKey key, StorageAmount amount);

    String full(AEKey key, StorageAmount amount);
}
