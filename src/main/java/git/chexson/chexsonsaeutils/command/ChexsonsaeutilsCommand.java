/*
 * Registers the "chexsonsaeutils" root command, with the subtrees from CellCommand.command() and
 * ReplayCommand.command() as children so both run under one prefix.
 */
package git.chexson.chexsonsaeutils.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import git.chexson.chexsonsaeutils.cell.CellCommand;
import git.chexson.chexsonsaeutils.crafting.graphplan.replay.ReplayCommand;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class ChexsonsaeutilsCommand {
    /**
     * Private so the class is only used through the static register method.
     */
    private ChexsonsaeutilsCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("chexsonsaeutils")
                .then(CellCommand.command())
                .then(ReplayCommand.command()));
    }
}
