/*
 * Checks that the BigInt crafting terminal streams exact amounts beyond the long range to its
 * client. Clicks on the screen must reach the server: taking a stack lowers the amount, and
 * placing a carried stack into an empty slot adds a new entry. Infinity cells from ExtendedAE Plus
 * must show totals larger than a long. A plain AE2 crafting terminal must get the same data
 * through NativeTerminalRouter. There the client binds a chunk handler and subscribes with a
 * request payload, then rebuilds the frame with TerminalFrameAssembler and decodes it with
 * TerminalFrameCodec.
 */
package git.chexson.chexsonsaeutils.menu.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.client.gui.me.common.RepoSlot;
import appeng.core.definitions.AEParts;
import appeng.menu.me.items.CraftingTermMenu;

import com.extendedae_plus.ExtendedAEPlus;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.bootstrap.terminal.BigIntTerminalRegistration;
import git.chexson.chexsonsaeutils.client.gui.terminal.BigIntCraftingTerminalScreen;
import git.chexson.chexsonsaeutils.network.terminal.NativeTerminalRouter;
import git.chexson.chexsonsaeutils.network.terminal.TerminalRequestPayload;
import git.chexson.chexsonsaeutils.parts.terminal.BigIntCraftingTerminalPart;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalEntry;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalFrameAssembler;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalFrameCodec;

import io.netty.buffer.Unpooled;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

class BigIntTerminalTest {
    private static final BigInteger BEYOND_LONG = BigInteger.TWO.pow(70);
    private static final AEItemKey STONE = AEItemKey.of(Items.STONE);

    @Test
    void theTerminalStreamsExactAmountsToItsClientAndAClickReachesTheServer() {
        TestGame.withServer(server -> {
            TestWorld.drive(server, BlockPos.ZERO, STONE, BEYOND_LONG);
            assertInstanceOf(BigIntCraftingTerminalPart.class, TestWorld.placeAndOpen(server, BigIntTerminalRegistration.ITEM.get(), BlockPos.ZERO));
            var client = server.client();
            var clientMenu = assertInstanceOf(BigIntCraftingTerminalMenu.class, client.player.containerMenu);
            var screen = assertInstanceOf(BigIntCraftingTerminalScreen.class, client.screen);
            server.tick();
            server.tick();
            TerminalEntry stone = clientMenu.view().entries().stream().filter(e -> e.key().equals(STONE)).findFirst().orElseThrow();
            assertEquals(BEYOND_LONG, stone.amount().value());

            // Picks the repo slot whose entry is stone; slots with a null entry are empty.
            Slot slot = clientMenu.slots.stream().filter(s -> s instanceof RepoSlot repo && repo.getEntry() != null
                    && repo.getEntry().getWhat().equals(STONE)).findFirst().orElseThrow();
            screen.mouseClicked(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
            server.tick();
            // The click takes one full stack of 64 stone into the carried slot.
            assertEquals(64, server.operator().containerMenu.getCarried().getCount());
            for (int tick = 0; tick < 5; tick++) server.tick(); // the session samples the grid every five ticks
            // After the next sample the client must show 2^70 - 64.
            assertEquals(BEYOND_LONG.subtract(BigInteger.valueOf(64)), clientMenu.view().entries().stream()
                    .filter(e -> e.key().equals(STONE)).findFirst().orElseThrow().amount().value());

            // Ten cobblestone become the carried stack, and clicking an empty repo slot inserts
            // them as a new entry.
            TestWorld.pickUp(server, screen, new ItemStack(Items.COBBLESTONE, 10));
            TestWorld.clickAt(server, screen, clientMenu.slots.stream()
                    .filter(s -> s instanceof RepoSlot repo && repo.getEntry() == null).findFirst().orElseThrow());
            for (int tick = 0; tick < 5; tick++) server.tick();
            assertEquals(BigInteger.TEN, clientMenu.view().entries().stream()
                    .filter(e -> e.key().equals(AEItemKey.of(Items.COBBLESTONE))).findFirst().orElseThrow().amount().value());
            // Slot 9 is the first main-inventory slot after the hotbar (0 to 8), where the test
            // expects the taken stone to have gone.
            assertTrue(server.operator().getInventory().getItem(9).is(Items.STONE), "the stone taken went to the inventory");
        });
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void extendedAePlusInfinityCellsShowTheirExactAmounts() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            level.setBlock(BlockPos.ZERO, AEBlocks.DRIVE.block().defaultBlockState(), 3);
            var drive = (DriveBlockEntity) level.getBlockEntity(BlockPos.ZERO);
            drive.setCell(0, new ItemStack(ExtendedAEPlus.INFINITY_CELL));
            // Two inserts of Long.MAX_VALUE total 2 * (2^63 - 1) = 2^64 - 2, which a long cannot
            // hold, so the terminal must show the exact BigInteger sum.
            for (int i = 0; i < 2; i++) {
                drive.getOriginalCellInventory(0).insert(STONE, Long.MAX_VALUE, Actionable.MODULATE, IActionSource.empty());
            }
            TestWorld.placeAndOpen(server, BigIntTerminalRegistration.ITEM.get(), BlockPos.ZERO);
            server.tick();
            server.tick();
            var clientMenu = (BigIntCraftingTerminalMenu) server.client().player.containerMenu;
            assertEquals(BigInteger.valueOf(Long.MAX_VALUE).shiftLeft(1), clientMenu.view().entries().stream()
                    .filter(e -> e.key().equals(STONE)).findFirst().orElseThrow().amount().value());
        });
    }

    @Test
    void aPlainTerminalGetsTheSameExactAmountsThroughTheRouter() {
        TestGame.withServer(server -> {
            TestWorld.drive(server, BlockPos.ZERO, STONE, BEYOND_LONG);
            TestWorld.placeAndOpen(server, AEParts.CRAFTING_TERMINAL, BlockPos.ZERO);
            var clientMenu = assertInstanceOf(CraftingTermMenu.class, server.client().player.containerMenu);
            // The assembler collects chunks by revision, index and count and returns null until a
            // frame is complete; the last complete frame is kept in the array.
            var assembler = new TerminalFrameAssembler();
            byte[][] frame = new byte[1][];
            NativeTerminalRouter.bindClient((player, chunk) -> {
                byte[] complete = assembler.accept(chunk.revision(), chunk.index(), chunk.count(), chunk.data());
                if (complete != null) frame[0] = complete;
            });

            // The payload names the client menu's containerId, which subscribes that plain
            // terminal to the exact-amount stream.
            PacketDistributor.sendToServer(new TerminalRequestPayload(clientMenu.containerId, UUID.randomUUID()));
            server.tick();
            server.tick();
            assertNotNull(frame[0], "the subscription streamed a frame");
            // The frame is decoded with the client's registry access, and its changes must carry
            // stone at the exact 2^70.
            var read = TerminalFrameCodec.read(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(frame[0]),
                    server.client().player.registryAccess()));
            assertEquals(BEYOND_LONG, read.changes().stream().filter(e -> e.key().equals(STONE)).findFirst()
                    .orElseThrow().amount().value());
        });
    }
}
