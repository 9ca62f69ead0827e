/*
 * Posted once while the terminal inventory reader is built, letting listeners append exact storage
 * adapters and mount discoveries to the lists the reader will use. Registration works only until
 * the package-private seal is called by the assembler. After that, both register methods throw
 * IllegalStateException.
 */
package git.chexson.chexsonsaeutils.bootstrap.terminal;

import git.chexson.chexsonsaeutils.terminal.storage.ExactStorageAdapter;
import git.chexson.chexsonsaeutils.terminal.storage.StorageMountDiscovery;

import java.util.List;
import java.util.Objects;

import net.neoforged.bus.api.Event;

public final class TerminalStorageRegistrationEvent extends Event {
    private final List<ExactStorageAdapter> adapters;
    private final List<StorageMountDiscovery> discoveries;
    private boolean open = true;

    TerminalStorageRegistrationEvent(List<ExactStorageAdapter> adapters,
            List<StorageMountDiscovery> discoveries) {
        this.adapters = adapters;
        this.discoveries = discoveries;
    }

    public void registerAdapter(ExactStorageAdapter adapter) {
        requireOpen();
        // The open check runs first. A null adapter is then rejected with NullPointerException
        // before anything is added, and the same applies to discoveries.
        adapters.add(Objects.requireNonNull(adapter));
    }

    public void registerDiscovery(StorageMountDiscovery discovery) {
        requireOpen();
        discoveries.add(Objects.requireNonNull(discovery));
    }

    void seal() {
        open = false;
    }

    private void requireOpen() {
        if (!open) {
            throw new IllegalStateException("精确存储注册事件已结束");
        }
    }
}
