/*
 * Brigadier subcommand `cell` that reports the exact contents of the storage cell in the player's
 * main hand. It builds the cell inventory through AE2's StorageCells with no save host, and
 * accepts only inventories that offer an exact snapshot. It then sends a header with the item name
 * and key count, and one line per stored key. The command's result is the number of keys listed,
 * or 0 on either failure.
 */
package git.chexson.chexsonsaeutils.cell;

import appeng.api.storage.StorageCells;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import git.chexson.chexsonsaeutils.api.storage.ExactCellSnapshotSource;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** {@code /chexsonsaeutils cell}: lists the exact contents of the infinity cell in the player's main hand. */
public final class CellCommand {
    private CellCommand() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        // The literal takes no arguments and runs the listing directly.
        return Commands.literal("cell").executes(context -> list(context.getSource()));
    }

    private static int list(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // A source without a player, such as the server console, is refused with a failure
        // message.
        if (player == null) {
            source.sendFailure(Component.translatable("commands.chexsonsaeutils.cell.no_player"));
            return 0;
        }
        var stack = player.getMainHandItem();
        // An empty hand, a non-cell, or a cell without exact snapshots all fail this pattern
        // match.
        if (!(StorageCells.getCellInventory(stack, null) instanceof ExactCellSnapshotSource cell)) {
            source.sendFailure(Component.translatable("commands.chexsonsaeutils.cell.not_held"));
            return 0;
        }
        var amounts = cell.readExactSnapshot().amounts();
        source.sendSuccess(() -> Component.translatable("commands.chexsonsaeutils.cell.header",
                stack.getHoverName(), amounts.size()), false);
        // Each line shows the key's id, its display name and its exact amount as text.
        amounts.forEach((key, amount) -> source.sendSuccess(
                () -> Component.literal(key.getId() + " ").append(key.getDisplayName()).append(": " + amount), false));
        // A cell that holds nothing still succeeds, but returns 0 as its command result.
        return amounts.size();
    }
}
