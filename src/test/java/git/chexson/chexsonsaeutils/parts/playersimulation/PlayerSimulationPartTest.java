/*
 * Tests the player simulation part, placed on a cable bus at the origin, against the block one
 * above it. Each test builds a TestNetwork with stock or a pattern, places the part through place
 * and sets config slot 0 to the stack it should hold. It then checks what the part's fake player
 * did after server ticks: placing a crafting terminal on the target bus, mining stone, returning
 * surplus to the network, or requesting a crafting job. install fills empty upgrade slots with
 * cards, which change how often the part acts and whether it may request crafts.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import static git.chexson.chexsonsaeutils.TestNetwork.pattern;
import static git.chexson.chexsonsaeutils.TestNetwork.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.parts.IPartHost;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.core.definitions.AEParts;
import appeng.parts.reporting.CraftingTerminalPart;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.math.BigInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

/** The player simulation panel, placed on a cable bus, acting on the block above it with items from its network. */
class PlayerSimulationPartTest {
    /**
     * The part sits at BUS and acts on TARGET, the block directly above it.
     */
    private static final BlockPos BUS = BlockPos.ZERO;
    private static final BlockPos TARGET = BUS.relative(Direction.UP);
    private static final AEItemKey TERMINAL = AEItemKey.of(AEParts.CRAFTING_TERMINAL);
    private static final AEItemKey DIAMOND = AEItemKey.of(Items.DIAMOND);

    @Test
    void onItsTickThePanelTakesItsItemAndRightClicksTheBlockItFacesAsOftenAsItsSpeedCardsAllow() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var network = new TestNetwork(level).stock(TERMINAL, 5);
            var part = place(server, network);
            // The target is made a cable bus, so a placed terminal can be read back from its DOWN
            // face, the side facing the part.
            level.setBlock(TARGET, AEBlocks.CABLE_BUS.block().defaultBlockState(), 3);
            var target = (IPartHost) level.getBlockEntity(TARGET);
            // Asking for one terminal makes the part take one from the five stocked.
            part.getConfig().setStack(0, new GenericStack(TERMINAL, 1));

            server.tick();
            // The fake player used the terminal from the buffer on the face of the bus it clicked.
            assertInstanceOf(CraftingTerminalPart.class, target.getPart(Direction.DOWN));
            // Five stocked minus the one taken leaves 4 in the network.
            assertEquals(BigInteger.valueOf(4), network.stored(TERMINAL));
            // The terminal is removed after each check, so a new one on this face can only come
            // from a new action.
            target.removePartFromSide(Direction.DOWN);
            server.tick();
            assertNull(target.getPart(Direction.DOWN), "without speed cards the next action waits 20 ticks");

            // With four speed cards a terminal appears on each of the next two ticks; each is
            // removed so the next placement can be seen.
            install(part, AEItems.SPEED_CARD, 4);
            for (int tick = 0; tick < 2; tick++) {
                server.tick();
                assertInstanceOf(CraftingTerminalPart.class, target.getPart(Direction.DOWN), "four speed cards act every tick");
                target.removePartFromSide(Direction.DOWN);
            }
            // Two more terminals were taken, bringing the network from 4 to 2.
            assertEquals(BigInteger.valueOf(2), network.stored(TERMINAL));
        });
    }

    @Test
    void aLeftClickMinesTheBlockAndWhatTheConfigNoLongerWantsGoesBackToTheNetwork() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var network = new TestNetwork(level).stock(DIAMOND, 10);
            var part = place(server, network);
            level.setBlock(TARGET, Blocks.STONE.defaultBlockState(), 3);
            // cycle("click") changes the part's click setting; the next assertion shows that the
            // fake player then mines the block.
            part.cycle("click");
            // Asking for 5 of the 10 stocked diamonds leaves 5 buffered in the part and 5 in the
            // network.
            part.getConfig().setStack(0, new GenericStack(DIAMOND, 5));

            server.tick();
            assertTrue(level.getBlockState(TARGET).isAir(), "the fake player mined the block with a diamond in hand");
            assertEquals(5, part.bufferedAmount(0));
            assertEquals(BigInteger.valueOf(5), network.stored(DIAMOND));

            // Lowering the config to 2 makes 3 surplus: the buffer drops to 2 and the network
            // rises from 5 to 8.
            part.getConfig().setStack(0, new GenericStack(DIAMOND, 2));
            server.tick();
            assertEquals(2, part.bufferedAmount(0));
            assertEquals(BigInteger.valueOf(8), network.stored(DIAMOND));
        });
    }

    @Test
    void withNoneInTheNetworkACraftingCardRequestsTheItem() {
        var gold = AEItemKey.of(Items.GOLD_INGOT);
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            // No gold is stocked, only a pattern built from one gold ingot and one iron ingot,
            // plus three iron ingots, so gold can only come from crafting.
            var network = new TestNetwork(level).pattern(pattern(stack(Items.GOLD_INGOT, 1), stack(Items.IRON_INGOT, 1)))
                    .stock(AEItemKey.of(Items.IRON_INGOT), 3);
            var part = place(server, network);
            // The crafting storage block east of the bus provides the CPU whose job is read back
            // at the end.
            level.setBlock(BUS.relative(Direction.EAST), AEBlocks.CRAFTING_STORAGE_1K.block().defaultBlockState(), 3);
            part.getConfig().setStack(0, new GenericStack(gold, 3));
            // Speed cards make the part act every tick; without a crafting card the first tick
            // still requests nothing.
            install(part, AEItems.SPEED_CARD, 4);
            server.tick();
            assertTrue(part.getRequestedJobs().isEmpty(), "without a crafting card nothing is requested");

            install(part, AEItems.CRAFTING_CARD, 1);
            // The loop ticks up to 200 times, sleeping 5 ms between ticks, and stops once a job
            // appears, so the request need not land on the first tick; if none appears the size
            // check fails.
            for (int tick = 0; tick < 200 && part.getRequestedJobs().isEmpty(); tick++) {
                server.tick();
                sleep();
            }
            assertEquals(1, part.getRequestedJobs().size());
            var cpu = ((CraftingBlockEntity) level.getBlockEntity(BUS.relative(Direction.EAST))).getCluster();
            // The CPU's job is for the whole configured amount, 3 gold ingots.
            assertEquals(new GenericStack(gold, 3), cpu.getJob().finalOutput());
        });
    }

    private static PlayerSimulationPart place(StandInLauncher.Server server, TestNetwork network) {
        return assertInstanceOf(PlayerSimulationPart.class,
                TestWorld.placeOnBus(server, network, ChexsonsaeutilsContent.PLAYER_SIMULATION_PLANE.get(), BUS));
    }

    private static void install(PlayerSimulationPart part, ItemLike card, int count) {
        var upgrades = part.getUpgrades();
        // Slots are walked in order and only empty ones are filled, stopping after count cards;
        // with too few empty slots fewer cards go in.
        for (int slot = 0, installed = 0; slot < upgrades.size() && installed < count; slot++) {
            if (upgrades.getStackInSlot(slot).isEmpty()) {
                upgrades.insertItem(slot, new ItemStack(card), false);
                installed++;
            }
        }
    }

    /**
     * An interrupt during the sleep is not swallowed: the thread's interrupt flag is set again.
     */
    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
