/*
 * Callback that opens the simulation panel's menu for a server-side player and the given part.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import net.minecraft.server.level.ServerPlayer;

/** 为玩家打开模拟面板菜单。 */
@FunctionalInterface
public interface SimulationMenuOpener {
    void open(ServerPlayer player, PlayerSimulationPart part);
}
