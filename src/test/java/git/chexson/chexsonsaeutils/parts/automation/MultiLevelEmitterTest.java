package git.chexson.chexsonsaeutils.parts.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.client.gui.implementations.MultiLevelEmitterRuntimeScreen;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The multi-level emitter on a cable bus, giving its signal to the block above. */
class MultiLevelEmitterTest {
    private static final AEItemKey DIAMOND = AEItemKey.of(Items.DIAMOND);
    private static final AEItemKey IRON = AEItemKey.of(Items.IRON_INGOT);

    @Test
    void theSignalFollowsTheNetworksAmountsAcrossEveryThresholdAndTheScreenCommitsOne() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var network = new TestNetwork(level);
            var part = assertInstanceOf(MultiLevelEmitterRuntimePart.class,
                    TestWorld.placeOnBus(server, network, ChexsonsaeutilsContent.MULTI_LEVEL_EMITTER.get(), BlockPos.ZERO));
            part.getConfig().setStack(0, new GenericStack(DIAMOND, 0));
            part.getConfig().setStack(1, new GenericStack(IRON, 0));
            part.setThreshold(0, 10);
            part.setThreshold(1, 5);
            var above = BlockPos.ZERO.relative(Direction.UP);

            network.stock(DIAMOND, 10);
            server.tick();
            assertFalse(level.hasNeighborSignal(above), "the iron is still short");
            network.stock(IRON, 5);
            server.tick();
            assertTrue(level.hasNeighborSignal(above));
            network.grid().getStorageService().getInventory().extract(DIAMOND, 1, Actionable.MODULATE, IActionSource.empty());
            server.tick();
            assertFalse(level.hasNeighborSignal(above));

            var player = server.operator();
            player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(BlockPos.ZERO), Direction.UP, BlockPos.ZERO, false));
            server.tick();
            var screen = assertInstanceOf(MultiLevelEmitterRuntimeScreen.class, server.client().screen);
            screen.tick();
            var field = (EditBox) screen.children().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
            assertEquals("10", field.getValue());
            screen.mouseClicked(field.getX(), field.getY(), 0);
            screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
            screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
            screen.charTyped('9', 0);
            screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
            server.tick();
            assertEquals(9, part.getThreshold(0));
            server.tick();
            assertTrue(level.hasNeighborSignal(above), "nine diamonds now reach the committed threshold");
        });
    }
}
