/*
 * One storage source on the grid: an identity used for de-duplication, the raw inventory, and the
 * inventory the grid actually sees.
 */
package git.chexson.chexsonsaeutils.terminal.storage;

import appeng.api.storage.MEStorage;

import java.util.Objects;

public record StorageMount(
        Object identity,
        MEStorage original,
        MEStorage visible
) {
    public StorageMount {
        Objects.requireNonNull(identity);
        Objects.requireNonNull(original);
        Objects.requireNonNull(visible);
    }
}
