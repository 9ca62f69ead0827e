/*
 * Extends a remote endpoint with a ticked lifecycle: filter, priority and pause settings, NBT
 * persistence, unloading that may drop state, and order status lines with retry and cancel
 * controls.
 */
package git.chexson.chexsonsaeutils.helpers.remote;

import appeng.util.ConfigInventory;

import git.chexson.chexsonsaeutils.crafting.remote.RemoteEndpoint;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface RemoteTransmitter extends RemoteEndpoint {
    void tick();

    ConfigInventory filter();

    void priority(int value);

    void pause(boolean value);

    boolean paused();

    void write(CompoundTag tag, HolderLookup.Provider registries);

    void read(CompoundTag tag, HolderLookup.Provider registries);

    void unload(boolean dropState);

    List<String> orderLines();

    void retry();

    void cancel();
}
