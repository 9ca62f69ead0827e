// Stand-in for AE2's appeng.api.AECapabilities: AE2's block capabilities.
package appeng.api;

import appeng.api.networking.IInWorldGridNodeHost;
import appeng.core.AppEng;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/**
 * AE2 declares more block capabilities; this stub declares only this one.
 */
public final class AECapabilities {
    public static final BlockCapability<IInWorldGridNodeHost, @Nullable Direction> IN_WORLD_GRID_NODE_HOST =
            BlockCapability.createSided(AppEng.makeId("inworld_gridnode_host"), IInWorldGridNodeHost.class);

    private AECapabilities() {}
}
