package git.chexson.chexsonsaeutils.bootstrap.controller;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.blockentity.networking.ControllerBlockEntity;
import appeng.core.definitions.AEBlocks;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.block.controller.SelfPoweredController;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class SelfPoweredControllerTest {
    @Test
    void theBlockIsAnAe2ControllerThatThePowerMixinRecognises() {
        TestGame.withServer(server -> {
            var block = SelfPoweredControllerRegistration.BLOCK.get();
            var controllerType = AEBlocks.CONTROLLER.block().getBlockEntityType();
            assertSame(controllerType, block.getBlockEntityType());
            assertTrue(controllerType.isValid(block.defaultBlockState()), "the controller type accepts the block");

            var level = server.server().overworld();
            var pos = new BlockPos(3, 64, 3);
            level.setBlock(pos, block.defaultBlockState(), 3);
            var controller = assertInstanceOf(ControllerBlockEntity.class, level.getBlockEntity(pos));
            assertInstanceOf(SelfPoweredController.class, controller.getBlockState().getBlock(),
                    "the power mixin recognises the block entity by its block");

            var tabItems = ChexsonsaeutilsContent.MAIN_TAB.get().getDisplayItems().stream().map(ItemStack::getItem).toList();
            assertTrue(tabItems.contains(SelfPoweredControllerRegistration.ITEM.get()));
            assertTrue(tabItems.contains(ChexsonsaeutilsContent.INFINITY_CELL.get()));
        });
    }
}
