// Stand-in for AE2's appeng.api.AECapabilities: the block capabilities AE2 looks up in the world.
package appeng.api;

import appeng.api.networking.IInWorldGridNodeHost;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class AECapabilities {
    /** The grid node host of a block, asked for the side a neighbour touches. */
    public static final BlockCapability<IInWorldGridNodeHost, Direction> IN_WORLD_GRID_NODE_HOST = BlockCapability.create(
            ResourceLocation.fromNamespaceAndPath("ae2", "inworld_gridnode_host"), IInWorldGridNodeHost.class, Direction.class);

    private AECapabilities() {}
}
