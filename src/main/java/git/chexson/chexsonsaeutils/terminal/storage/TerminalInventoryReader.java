/*
 * Contract for producing a terminal inventory snapshot from a grid on the server.
 */
package git.chexson.chexsonsaeutils.terminal.storage;

import appeng.api.networking.IGrid;

import net.minecraft.server.MinecraftServer;

public interface TerminalInventoryReader {
    TerminalInventorySnapshot read(IGrid grid, MinecraftServer server);
}
