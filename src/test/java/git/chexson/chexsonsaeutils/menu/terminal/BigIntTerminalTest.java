package git.chexson.chexsonsaeutils.menu.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.stacks.AEItemKey;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEParts;
import appeng.helpers.InventoryAction;
import appeng.menu.me.items.CraftingTermMenu;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.bootstrap.terminal.BigIntTerminalRegistration;
import git.chexson.chexsonsaeutils.cell.InfinityCellInventory;
import git.chexson.chexsonsaeutils.network.terminal.NativeTerminalRouter;
import git.chexson.chexsonsaeutils.network.terminal.TerminalRequestPayload;
import git.chexson.chexsonsaeutils.parts.terminal.BigIntCraftingTerminalPart;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalEntry;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalFrameAssembler;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalFrameCodec;

import io.netty.buffer.Unpooled;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class BigIntTerminalTest {
    private static final BigInteger BEYOND_LONG = BigInteger.TWO.pow(70);
    private static final AEItemKey STONE = AEItemKey.of(Items.STONE);

    @Test
    void theTerminalStreamsExactAmountsToItsClientAndAClickReachesTheServer() {
        TestGame.withServer(server -> {
            TestWorld.drive(server, BlockPos.ZERO, STONE, BEYOND_LONG);
            assertInstanceOf(BigIntCraftingTerminalPart.class, TestWorld.placeAndOpen(server, BigIntTerminalRegistration.ITEM.get(), BlockPos.ZERO));
            var clientMenu = assertInstanceOf(BigIntCraftingTerminalMenu.class, server.client().player.containerMenu);

            clientMenu.requestSnapshot();
            server.tick();
            server.tick();
            TerminalEntry stone = clientMenu.view().entries().stream().filter(e -> e.key().equals(STONE)).findFirst().orElseThrow();
            assertEquals(BEYOND_LONG, stone.amount().value());

            clientMenu.interact(stone.id(), InventoryAction.PICKUP_OR_SET_DOWN);
            server.tick();
            assertEquals(64, server.operator().containerMenu.getCarried().getCount());
            for (int tick = 0; tick < 5; tick++) server.tick(); // the session samples the grid every five ticks
            assertEquals(BEYOND_LONG.subtract(BigInteger.valueOf(64)), clientMenu.view().entries().stream()
                    .filter(e -> e.key().equals(STONE)).findFirst().orElseThrow().amount().value());
        });
    }

    @Test
    void aPlainTerminalGetsTheSameExactAmountsThroughTheRouter() {
        TestGame.withServer(server -> {
            TestWorld.drive(server, BlockPos.ZERO, STONE, BEYOND_LONG);
            TestWorld.placeAndOpen(server, AEParts.CRAFTING_TERMINAL, BlockPos.ZERO);
            var clientMenu = assertInstanceOf(CraftingTermMenu.class, server.client().player.containerMenu);
            var assembler = new TerminalFrameAssembler();
            byte[][] frame = new byte[1][];
            NativeTerminalRouter.bindClient((player, chunk) -> {
                byte[] complete = assembler.accept(chunk.revision(), chunk.index(), chunk.count(), chunk.data());
                if (complete != null) frame[0] = complete;
            });

            PacketDistributor.sendToServer(new TerminalRequestPayload(clientMenu.containerId, UUID.randomUUID()));
            server.tick();
            server.tick();
            assertNotNull(frame[0], "the subscription streamed a frame");
            var read = TerminalFrameCodec.read(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(frame[0]),
                    server.client().player.registryAccess()));
            assertEquals(BEYOND_LONG, read.changes().stream().filter(e -> e.key().equals(STONE)).findFirst()
                    .orElseThrow().amount().value());
        });
    }
}
