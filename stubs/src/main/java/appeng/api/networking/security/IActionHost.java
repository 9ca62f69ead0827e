// Stand-in for AE2's appeng.api.networking.security.IActionHost: a machine that acts through its grid node.
package appeng.api.networking.security;

import appeng.api.networking.IGridNode;

import org.jetbrains.annotations.Nullable;

public interface IActionHost {
    @Nullable IGridNode getActionableNode();
}
