/*
 * Checks in a running server that the mod's self-powered controller block yields an AE2 controller
 * block entity that starts full and hands out power, while a plain AE2 controller placed beside it
 * holds none. It also checks that the self-powered controller's item appears among the stacks its
 * registration lists for display.
 */
package git.chexson.chexsonsaeutils.bootstrap.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.blockentity.networking.ControllerBlockEntity;
import appeng.core.definitions.AEBlocks;

import git.chexson.chexsonsaeutils.TestGame;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class SelfPoweredControllerTest {
    @Test
    void theSelfPoweredControllerReadsFullAndGivesThePowerAskedWhereAPlainControllerDoesNot() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            // Flag 3 is Minecraft's usual mask for updating neighbours and sending the change to
            // clients. The positions (3,64,3) and (5,64,3) leave one block between the two
            // controllers, so they are not adjacent.
            level.setBlock(new BlockPos(3, 64, 3), SelfPoweredControllerRegistration.BLOCK.get().defaultBlockState(), 3);
            level.setBlock(new BlockPos(5, 64, 3), AEBlocks.CONTROLLER.block().defaultBlockState(), 3);
            var selfPowered = assertInstanceOf(ControllerBlockEntity.class, level.getBlockEntity(new BlockPos(3, 64, 3)));
            var plain = assertInstanceOf(ControllerBlockEntity.class, level.getBlockEntity(new BlockPos(5, 64, 3)));

            assertEquals(selfPowered.getAEMaxPower(), selfPowered.getAECurrentPower());
            // MODULATE really takes the power, so getting 500 back shows the whole request was
            // met, not only simulated.
            assertEquals(500, selfPowered.extractAEPower(500, Actionable.MODULATE, PowerMultiplier.ONE));
            assertEquals(0, plain.getAECurrentPower());
            // A freshly placed plain controller with no energy source stores nothing, so the same
            // request returns 0.
            assertEquals(0, plain.extractAEPower(500, Actionable.MODULATE, PowerMultiplier.ONE));

            var tabItems = new ArrayList<ItemStack>();
            // The lambda keeps each stack passed to it and ignores the visibility argument; the
            // assertion then looks for the controller's item among them.
            SelfPoweredControllerRegistration.displayItems((stack, visibility) -> tabItems.add(stack));
            assertTrue(tabItems.stream().anyMatch(stack -> stack.is(SelfPoweredControllerRegistration.ITEM.get())));
        });
    }
}
