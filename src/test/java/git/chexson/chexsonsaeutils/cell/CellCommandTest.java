/*
 * Drives the /chexsonsaeutils cell command as the server operator. With an empty main hand it
 * expects a single error line. It then fills an infinity cell with 2^70 diamonds and puts it in
 * the selected hotbar slot. Finally it expects the command to succeed and to print the stored
 * amount in full.
 */
package git.chexson.chexsonsaeutils.cell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.StorageCells;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class CellCommandTest {
    @Test
    void theCommandListsTheHeldCellAndFailsOnAnEmptyHand() {
        TestGame.withServer(server -> {
            var player = server.operator();
            // server.run returns the lines the command printed; the operator's hand is still empty
            // at this point.
            assertEquals(List.of("Hold an infinity cell in your main hand."), server.run("/chexsonsaeutils cell"));

            var stack = new ItemStack(ChexsonsaeutilsContent.INFINITY_CELL.get());
            // 2^70 = 1,180,591,620,717,411,303,424, far above Long.MAX_VALUE (about 9.2 × 10^18).
            // The printed line therefore matches only if the command keeps the full BigInteger.
            var amount = BigInteger.TWO.pow(70);
            ((InfinityCellInventory) StorageCells.getCellInventory(stack, null))
                    .insertExact(AEItemKey.of(Items.DIAMOND), amount, Actionable.MODULATE, IActionSource.empty());
            // The selected index is the hotbar slot the main hand holds, which is what the command
            // reads.
            player.getInventory().setItem(player.getInventory().selected, stack);

            // The command's int result is expected to be 1 once the listing succeeds.
            int listed = server.server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/chexsonsaeutils cell");
            assertEquals(1, listed);
            // The listing is read as the last two chat messages. The first is a header, of which
            // the test only checks that it contains "1". The second is the key id, the translation
            // key and the exact amount.
            var lines = lastMessages(player.receivedMessages(), 2);
            assertTrue(lines.get(0).contains("1"), lines.get(0));
            assertEquals("minecraft:diamond item.minecraft.diamond: " + amount, lines.get(1));
        });
    }

    /**
     * Returns the text of the last count messages, oldest first. subList throws if fewer than
     * count messages were received, because its start index would be negative.
     */
    private static List<String> lastMessages(List<Component> messages, int count) {
        return messages.subList(messages.size() - count, messages.size()).stream().map(Component::getString).toList();
    }
}
