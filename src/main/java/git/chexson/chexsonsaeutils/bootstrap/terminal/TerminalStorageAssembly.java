/*
 * Builds, once, the terminal inventory reader from storage mount discoveries, exact storage
 * adapters and an optional network-wide inventory. The first call to reader assembles the built-in
 * pieces and adds adapters for optional mods only when those mods are loaded. It then posts a
 * registration event so listeners can append more, seals the event and caches the result. Later
 * calls return the cached reader, so anything registered after the first call is never picked up.
 */
package git.chexson.chexsonsaeutils.bootstrap.terminal;

import appeng.api.networking.IGridNode;

import git.chexson.chexsonsaeutils.blockentity.crafting.AE2ParallelCpuToolBlockEntity;
import git.chexson.chexsonsaeutils.integration.terminalstorage.extendedaeplus.PlusExactStorageAdapterImpl;
import git.chexson.chexsonsaeutils.integration.terminalstorage.neoecoae.NeoEcoExactStorageAdapterImpl;
import git.chexson.chexsonsaeutils.integration.terminalstorage.neoecoae.NeoEcoNetworkExactInventoryImpl;
import git.chexson.chexsonsaeutils.terminal.storage.Ae2StorageMountDiscoveryImpl;
import git.chexson.chexsonsaeutils.terminal.storage.CellExactStorageAdapterImpl;
import git.chexson.chexsonsaeutils.terminal.storage.ExactStorageAdapter;
import git.chexson.chexsonsaeutils.terminal.storage.NetworkExactInventory;
import git.chexson.chexsonsaeutils.terminal.storage.StorageMount;
import git.chexson.chexsonsaeutils.terminal.storage.StorageMountDiscovery;
import git.chexson.chexsonsaeutils.terminal.storage.TerminalInventoryReader;
import git.chexson.chexsonsaeutils.terminal.storage.TerminalInventoryReaderImpl;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

public final class TerminalStorageAssembly {
    /**
     * Null until the first reader call; after that it is set once and never reset, even when the
     * server stops.
     */
    private static TerminalInventoryReader reader;

    private TerminalStorageAssembly() {}

    /**
     * Synchronized so that concurrent first calls build a single reader and post the registration
     * event only once.
     */
    public static synchronized TerminalInventoryReader reader() {
        if (reader == null) {
            List<ExactStorageAdapter> adapters = new ArrayList<>();
            List<StorageMountDiscovery> discoveries = new ArrayList<>();
            // Built-in discoveries and cell adapter come first, optional mod adapters next, then
            // whatever listeners add through the event.
            discoveries.add(new Ae2StorageMountDiscoveryImpl());
            // The parallel CPU's returns storage keeps nothing of its own, so its node has no mounts.
            discoveries.add(new StorageMountDiscovery() {
                @Override
                public boolean supports(IGridNode node) {
                    return node.getOwner() instanceof AE2ParallelCpuToolBlockEntity;
                }

                @Override
                public List<StorageMount> discover(IGridNode node) {
                    return List.of();
                }
            });
            adapters.add(new CellExactStorageAdapterImpl());
            if (ModList.get().isLoaded("extendedae_plus")) {
                adapters.add(new PlusExactStorageAdapterImpl());
            }
            // Stays null unless neoecoae is loaded, in which case the reader is built with no
            // network-wide inventory.
            NetworkExactInventory network = null;
            if (ModList.get().isLoaded("neoecoae")) {
                adapters.add(new NeoEcoExactStorageAdapterImpl());
                network = new NeoEcoNetworkExactInventoryImpl();
            }
            // The event wraps these same lists, so each listener registration lands directly in
            // them, after the built-in entries.
            TerminalStorageRegistrationEvent event = new TerminalStorageRegistrationEvent(adapters, discoveries);
            NeoForge.EVENT_BUS.post(event);
            // Sealing blocks any registration made after posting, such as from a listener that
            // kept the event, because these same lists are handed to the reader next.
            event.seal();
            reader = new TerminalInventoryReaderImpl(discoveries, adapters, network);
        }
        return reader;
    }
}
