// Stand-in for AE2's appeng.me.storage.NetworkStorage: the grid's storages by priority. Inserts go to the highest
// priority first (preferred storages of a group before the rest), extraction takes from the lowest first. Mounts
// changed while the mounts are walked are queued and applied afterwards; a storage queued for removal is skipped
// meanwhile. With NeoECOAE loaded the grid's storage is the variant NeoECOAE and this mod's NeoEcoNetworkStorageMixin
// make of it: listing it shows each mounted storage to NeoECOAE's exact amount collector, and it reads the network's
// exact supply.
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountCollector;

import git.chexson.chexsonsaeutils.api.storage.ExactNetworkSupply;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoUnboundedSupply;
import git.chexson.chexsonsaeutils.integration.terminalstorage.neoecoae.NeoEcoNetworkExactInventoryImpl;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

public class NetworkStorage implements MEStorage {
    public static NetworkStorage create() {
        return ModList.get().isLoaded("neoecoae") ? new WithNeoEcoAE() : new NetworkStorage();
    }

    private final NavigableMap<Integer, List<MEStorage>> priorityInventory = new TreeMap<>(Collections.reverseOrder());
    private final List<Runnable> queuedOperations = new ArrayList<>();
    private final List<MEStorage> queuedRemovals = new ArrayList<>();
    private boolean mountsInUse;

    public void mount(MEStorage inventory, int priority) {
        if (mountsInUse) {
            queuedOperations.add(() -> mount(inventory, priority));
            return;
        }
        priorityInventory.computeIfAbsent(priority, ignored -> new ArrayList<>()).add(inventory);
    }

    public void unmountAll() {
        if (mountsInUse) {
            priorityInventory.values().forEach(queuedRemovals::addAll);
            queuedOperations.add(this::unmountAll);
            return;
        }
        priorityInventory.clear();
    }

    private boolean isQueuedForRemoval(MEStorage storage) {
        return queuedRemovals.contains(storage);
    }

    private void flushQueuedOperations() {
        List<Runnable> operations = List.copyOf(queuedOperations);
        queuedOperations.clear();
        queuedRemovals.clear();
        operations.forEach(Runnable::run);
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (mountsInUse || amount <= 0) return 0;
        mountsInUse = true;
        long remaining = amount;
        try {
            for (List<MEStorage> group : priorityInventory.values()) {
                List<MEStorage> secondPass = new ArrayList<>();
                for (MEStorage storage : group) {
                    if (isQueuedForRemoval(storage)) continue;
                    if (storage.isPreferredStorageFor(what, source)) remaining -= storage.insert(what, remaining, mode, source);
                    else secondPass.add(storage);
                    if (remaining == 0) return amount;
                }
                for (MEStorage storage : secondPass) {
                    if (isQueuedForRemoval(storage)) continue;
                    remaining -= storage.insert(what, remaining, mode, source);
                    if (remaining == 0) return amount;
                }
            }
            return amount - remaining;
        } finally {
            mountsInUse = false;
            flushQueuedOperations();
        }
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (mountsInUse || amount <= 0) return 0;
        mountsInUse = true;
        long remaining = amount;
        try {
            for (List<MEStorage> group : priorityInventory.descendingMap().values()) {
                for (MEStorage storage : group) {
                    if (isQueuedForRemoval(storage)) continue;
                    remaining -= storage.extract(what, remaining, mode, source);
                    if (remaining == 0) return amount;
                }
            }
            return amount - remaining;
        } finally {
            mountsInUse = false;
            flushQueuedOperations();
        }
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        if (mountsInUse) return;
        mountsInUse = true;
        try {
            for (List<MEStorage> group : priorityInventory.values()) {
                for (MEStorage storage : group) storage.getAvailableStacks(out);
            }
        } finally {
            mountsInUse = false;
            flushQueuedOperations();
        }
    }

    private static final class WithNeoEcoAE extends NetworkStorage implements ExactNetworkSupply {
        @Override
        public void getAvailableStacks(KeyCounter out) {
            NetworkStorage storage = this;
            if (storage.mountsInUse) return;
            storage.mountsInUse = true;
            try {
                for (List<MEStorage> group : storage.priorityInventory.values()) {
                    for (MEStorage mounted : group) {
                        KeyCounter listed = mounted.getAvailableStacks();
                        out.addAll(listed);
                        ExactAmountCollector.observe(mounted, listed);
                    }
                }
            } finally {
                storage.mountsInUse = false;
                storage.flushQueuedOperations();
            }
        }

        @Override
        public Snapshot readExactSupply() {
            var amounts = new NeoEcoNetworkExactInventoryImpl().readFrom(this);
            var finite = new HashMap<AEKey, BigInteger>();
            var unbounded = new HashSet<AEKey>();
            amounts.forEach((key, amount) -> {
                if (amount.unbounded()) unbounded.add(key);
                else finite.put(key, amount.value());
            });
            for (var mounted : ((NetworkStorage) this).priorityInventory.values()) for (var storage : mounted) {
                unbounded.addAll(NeoEcoUnboundedSupply.read(storage));
            }
            unbounded.forEach(finite::remove);
            return new Snapshot(finite, unbounded);
        }
    }

    @Override
    public Component getDescription() {
        return Component.literal("ME Network Storage");
    }
}
