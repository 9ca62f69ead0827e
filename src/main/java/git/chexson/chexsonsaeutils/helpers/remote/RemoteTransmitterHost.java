/*
 * Supplies a remote transmitter with its source and receiver grid nodes, its world, a label and a
 * save callback.
 */
package git.chexson.chexsonsaeutils.helpers.remote;

import appeng.api.networking.IManagedGridNode;

import net.minecraft.world.level.Level;

public interface RemoteTransmitterHost {
    IManagedGridNode sourceNode();

    IManagedGridNode receiverNode();

    Level world();

    String remoteLabel();

    void saveRemoteChanges();
}
