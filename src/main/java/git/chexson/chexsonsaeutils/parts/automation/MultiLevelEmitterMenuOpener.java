/*
 * Single-method callback, so a lambda can supply it, that opens a part's menu for a server-side
 * player.
 */
package git.chexson.chexsonsaeutils.parts.automation;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface MultiLevelEmitterMenuOpener {
    void openMenu(ServerPlayer player, MultiLevelEmitterRuntimePart part);
}
