/*
 * Carries one inventory row in a frame, identified by a numeric id; the final field may be null.
 */
package git.chexson.chexsonsaeutils.terminal.sync;

import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;

public record TerminalEntry(int id, AEKey key, StorageAmount amount, boolean craftable, Long unverified) {
}
