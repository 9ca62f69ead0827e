/*
 * Drives a running game with server and client through the custom pattern provider as a block and
 * as a part: placing it from an item that carries a page count, filling pattern slots through its
 * screen, adding pages in the upgrade menu, encoding patterns, pushing them to a neighbouring
 * machine, saving, reloading and breaking. Each test runs inside TestGame.withServer. Tests that
 * check persistence hand one world to two withServer calls, so the second call loads what the
 * first one saved. The helpers place, use and pattern build providers and encoded patterns.
 * Machine and EnergyMachine are block entities set beside a provider to take items or energy.
 * Tests tagged MODS_TAG check the behaviour when the optional mods are present, and their untagged
 * counterparts check it when they are absent.
 */
package git.chexson.chexsonsaeutils.blockentity.custompatternprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.AECapabilities;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.parts.IPartHost;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEItems;
import appeng.menu.MenuOpener;
import appeng.menu.SlotSemantics;
import appeng.menu.locator.MenuLocators;

import com.extendedae_plus.wireless.WirelessLink;
import com.glodblock.github.extendedae.common.ExPatternProviderItems;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.blockentity.crafting.AE2ParallelCpuToolBlockEntity;
import git.chexson.chexsonsaeutils.bootstrap.patternprovider.CustomPatternProviderPartRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patternprovider.CustomPatternProviderRegistration;
import git.chexson.chexsonsaeutils.client.gui.custompatternencoder.CustomPatternEncoderScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternprovider.CustomPatternProviderScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternupgrade.CustomPatternUpgradeScreen;
import git.chexson.chexsonsaeutils.crafting.custompattern.CustomPatternRegistration;
import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderLogicHost;
import git.chexson.chexsonsaeutils.menu.custompatternencoder.CustomPatternEncoderMenu;
import git.chexson.chexsonsaeutils.menu.custompatternupgrade.CustomPatternUpgradeMenu;
import git.chexson.chexsonsaeutils.parts.custompatternprovider.CustomPatternProviderPart;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class CustomPatternProviderTest {
    private static final AEItemKey COBBLESTONE = AEItemKey.of(Items.COBBLESTONE);
    private static final AEItemKey STONE = AEItemKey.of(Items.STONE);
    /**
     * The provider is placed against GROUND's upper face, so it lands at PROVIDER, one block
     * above; place asserts that a block entity with the right page count is there.
     */
    private static final BlockPos GROUND = new BlockPos(0, 64, 0);
    private static final BlockPos PROVIDER = GROUND.relative(Direction.UP);

    @Test
    void aPatternClickedIntoTheSecondPageOfAProviderPlacedFromAThreePageItemIsOffered() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var provider = place(server, 3);
            var network = new TestNetwork(level).connect(provider.getMainNode().getNode());
            var slots = provider.getLogic().getPatternInv();
            ItemStack pattern = pattern(List.of(new GenericStack(COBBLESTONE, 2)), List.of(new GenericStack(STONE, 2)));
            // Each page holds 36 slots, so 3 * 36 = 108 is the first slot of a fourth page; a
            // simulated insert that comes back non-empty shows that slot is closed on a three-page
            // provider.
            assertFalse(slots.insertItem(3 * 36, pattern.copy(), true).isEmpty(), "a fourth page is not open");

            // Using the provider with an empty hand opens its screen on the client, which appears
            // after one tick.
            use(server.operator(), ItemStack.EMPTY, PROVIDER, Direction.UP);
            server.tick();
            var screen = assertInstanceOf(CustomPatternProviderScreen.class, server.client().screen);
            // The page index is zero-based, so one press of ">" gives index 1, shown as "Page 2 /
            // 3".
            click(screen, "nextPage");
            screen.tick();
            assertEquals(1, screen.chexsonsaeutils$getCurrentPage());
            assertEquals("Page 2 / 3", screen.getTextContent("page").getString());
            var patternSlots = screen.getMenu().getSlots(SlotSemantics.ENCODED_PATTERN);
            TestWorld.pickUp(server, screen, pattern);
            // The screen's slot list covers only the shown page: its tenth entry (index 9) on the
            // second page maps to container slot 36 + 9 = 45.
            TestWorld.clickAt(server, screen, patternSlots.get(9));
            assertTrue(ItemStack.matches(pattern, slots.getStackInSlot(45)), "the click lands in the shown page's tenth slot");
            // Only slot 45 is filled, so the click placed the pattern in exactly one slot.
            assertEquals(List.of(45), patternSlots.stream().filter(Slot::hasItem).map(Slot::getContainerSlot).toList());
            // Placing the pattern through the screen is enough for the grid to report its output
            // as craftable.
            assertTrue(network.grid().getCraftingService().isCraftable(STONE));
            // The grid-node capability queried on the block's up side returns the provider's own
            // main node.
            assertSame(provider.getMainNode().getNode(), AECapabilities.IN_WORLD_GRID_NODE_HOST
                    .getCapability(level, PROVIDER, null, null, Direction.UP).getGridNode(Direction.UP));
        });
    }

    @Test
    void aJobBeyondLongStartedInTheTerminalGoesThroughTheProviderInBatchesTheMachineBesideTakes() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var provider = place(server, 1);
            var log = AEItemKey.of(Items.OAK_LOG);
            var planks = AEItemKey.of(Items.OAK_PLANKS);
            provider.getLogic().getPatternInv().insertItem(0, pattern(List.of(new GenericStack(log, 1)),
                    List.of(new GenericStack(planks, 4))), false);
            provider.getLogic().getPatternInv().insertItem(1, pattern(List.of(new GenericStack(planks, 2)),
                    List.of(new GenericStack(AEItemKey.of(Items.STICK), 4))), false);
            var drive = PROVIDER.relative(Direction.WEST);
            // 2^70 logs, a count beyond the range of a long, are stored in a drive west of the
            // provider.
            TestWorld.drive(server, drive, log, BigInteger.TWO.pow(70));
            level.setBlock(PROVIDER.relative(Direction.NORTH), ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL.get().defaultBlockState(), 3);
            var cpu = ((AE2ParallelCpuToolBlockEntity) level.getBlockEntity(PROVIDER.relative(Direction.NORTH))).getCluster();
            // The requested stick amount, 2^71 + 12, also exceeds a long, so the job's amounts
            // must be held as BigInteger.
            TestWorld.startWideCraft(server, drive, AEItemKey.of(Items.STICK), BigInteger.TWO.pow(71).add(BigInteger.valueOf(12)));
            var job = cpu.cpus().get(1);
            server.tick();
            // With no machine beside the provider, one tick pushes nothing and no batch is counted
            // as active.
            assertTrue(job.exactMenuAmounts().active().isEmpty(), "no machine beside takes a batch");

            var machine = machine(level, PROVIDER.relative(Direction.EAST));
            server.tick();
            // The machine's slots are summed after one tick to count the items pushed in that
            // batch.
            long pushed = Arrays.stream(machine.items).mapToLong(ItemStack::getCount).sum();
            assertTrue(pushed > 1, "a batch the machine takes");
            // Each pushed item is counted as four planks awaited, matching the log-to-four-planks
            // pattern: for example, 3 items in the machine give 12 planks.
            assertEquals(BigInteger.valueOf(4 * pushed), job.exactMenuAmounts().active().get(planks));
        });
    }

    @Test
    void thePartKeepsItsPatternAcrossARestartOffersItPushesToTheMachineItFacesAndDropsIt() {
        var world = TestGame.newWorld();
        TestGame.withServer(world, server -> {
            // The machine sits at GROUND, so the part placed against it faces that machine through
            // its DOWN side.
            machine(server.server().overworld(), GROUND);
            var part = assertInstanceOf(CustomPatternProviderPart.class,
                    TestWorld.placeAndOpen(server, CustomPatternProviderPartRegistration.CUSTOM_PATTERN_PROVIDER_PART_ITEM.get(), GROUND));
            var screen = assertInstanceOf(CustomPatternProviderScreen.class, server.client().screen);
            TestWorld.pickUp(server, screen, pattern(List.of(new GenericStack(COBBLESTONE, 1)), List.of(new GenericStack(STONE, 1))));
            TestWorld.clickAt(server, screen, screen.getMenu().getSlots(SlotSemantics.ENCODED_PATTERN).get(0));
        });
        TestGame.withServer(world, server -> {
            var level = server.server().overworld();
            // The machine is set again in the reloaded world, so its slots hold only what this
            // run's push puts there.
            var machine = machine(level, GROUND);
            var part = (CustomPatternProviderPart) ((IPartHost) level.getBlockEntity(PROVIDER)).getPart(Direction.DOWN);
            var network = new TestNetwork(level).connect(part.getGridNode());

            // The pattern placed before the restart is still offered, so the part saved and
            // decoded it again.
            IPatternDetails offered = network.grid().getCraftingService().getCraftingFor(STONE).iterator().next();
            // One cobblestone fills the 1-cobblestone input once, so exactly one item reaches the
            // machine's first slot.
            assertTrue(part.getLogic().pushPattern(offered, new KeyCounter[] {counter(COBBLESTONE, 1)}));
            assertEquals(1, machine.items[0].getCount());

            server.operator().gameMode.destroyBlock(PROVIDER);
            // Every entity in the level is cast to ItemEntity, so only the drops of the broken
            // block may exist at this point.
            List<Item> dropped = level.entities().stream().map(e -> ((ItemEntity) e).getItem().getItem()).toList();
            assertTrue(dropped.containsAll(List.of(CustomPatternProviderPartRegistration.CUSTOM_PATTERN_PROVIDER_PART_ITEM.get(),
                    CustomPatternRegistration.CUSTOM_PATTERN_ITEM.get())), dropped.toString());
        });
    }

    @Test
    void withoutExtendedAeTheUpgradeSlotTakesNoExtendedPatternProvider() {
        TestGame.withServer(server -> {
            var provider = place(server, 1);
            ServerPlayer player = server.operator();
            MenuOpener.open(CustomPatternUpgradeMenu.TYPE, player, MenuLocators.forBlockEntity(provider));
            var slot = ((CustomPatternUpgradeMenu) player.containerMenu).getUpgradeHost().getInventory();
            // All 5 items come back from the insert, so none were taken, and the page count stays
            // at 1.
            assertEquals(5, slot.insertItem(0, new ItemStack(ExPatternProviderItems.EX_PATTERN_PROVIDER, 5), false).getCount());
            assertEquals(1, provider.getPages());
        });
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void theUpgradeSlotTurnsExtendedPatternProvidersIntoPagesUpToTheMostAndRefusesAnythingElse() {
        TestGame.withServer(server -> {
            var provider = place(server, 1);
            ServerPlayer player = server.operator();
            MenuOpener.open(CustomPatternUpgradeMenu.TYPE, player, MenuLocators.forBlockEntity(provider));
            server.tick();
            var screen = assertInstanceOf(CustomPatternUpgradeScreen.class, server.client().screen);
            var upgradeSlot = screen.getMenu().getSlots(SlotSemantics.UPGRADE).get(0);
            TestWorld.pickUp(server, screen, new ItemStack(Items.STICK));
            TestWorld.clickAt(server, screen, upgradeSlot);
            // A refused item stays on the cursor after the click.
            assertTrue(player.containerMenu.getCarried().is(Items.STICK), "a stick is refused");
            TestWorld.pickUp(server, screen, new ItemStack(ExPatternProviderItems.EX_PATTERN_PROVIDER, 5));
            TestWorld.clickAt(server, screen, upgradeSlot);
            // All 5 items leave the cursor: 3 become pages (1 + 3 = 4, the most) and 2 stay in the
            // slot.
            assertTrue(player.containerMenu.getCarried().isEmpty());
            assertEquals(4, provider.getPages(), "three more pages, up to the configured four");
            var slot = ((CustomPatternUpgradeMenu) player.containerMenu).getUpgradeHost().getInventory();
            // At the page limit the slot takes nothing more.
            assertFalse(slot.insertItem(0, new ItemStack(ExPatternProviderItems.EX_PATTERN_PROVIDER), false).isEmpty(),
                    "the slot closes at the most pages");
            server.tick();
            screen.tick();
            assertEquals("Pattern pages: 4 / 4", screen.getTextContent("pages").getString());
            player.closeContainer();
            // Closing the menu returns the 2 items left in the slot to the player's inventory.
            assertEquals(2, player.getInventory().items.stream().filter(s -> s.is(ExPatternProviderItems.EX_PATTERN_PROVIDER))
                    .mapToInt(ItemStack::getCount).sum(), "what was left in the slot goes back");
            MenuOpener.open(CustomPatternUpgradeMenu.TYPE, player, MenuLocators.forBlockEntity(provider));
            ((CustomPatternUpgradeMenu) player.containerMenu).getUpgradeHost().getInventory()
                    .setItemDirect(0, new ItemStack(ExPatternProviderItems.EX_PATTERN_PROVIDER, 2));
            // Every empty main-inventory slot is filled with cobblestone, so the 2 returned items
            // have no room.
            for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) {
                if (player.getInventory().getItem(i).isEmpty()) player.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE));
            }
            player.closeContainer();
            assertTrue(player.serverLevel().entities().stream().anyMatch(e -> e instanceof ItemEntity item
                    && item.getItem().is(ExPatternProviderItems.EX_PATTERN_PROVIDER) && item.getItem().getCount() == 2),
                    "with a full inventory it drops at the player's feet");
        });
    }

    /** A provider that has ticked, then is set to a master's frequency, offers its pattern on the master's grid. */
    private static boolean offeredOnTheWirelessMastersGrid(StandInLauncher.Server server) {
        var provider = place(server, 1);
        provider.getLogic().getPatternInv().insertItem(0,
                pattern(List.of(new GenericStack(COBBLESTONE, 1)), List.of(new GenericStack(STONE, 1))), false);
        var master = new TestNetwork(server.server().overworld());
        // Frequency 7 is registered to the master network's pivot node; the same number is given
        // to the provider below.
        WirelessLink.setMaster(7, master.grid().getPivot());
        server.tick();
        provider.getLogic().eap$getWirelessLink().setFrequency(7);
        server.tick();
        // The result is whether the master grid now offers the provider's stone pattern; the
        // tagged test expects true and the untagged one false.
        return master.grid().getCraftingService().isCraftable(STONE);
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void withExtendedAePlusTheProviderJoinsTheGridOfTheWirelessMasterOnItsFrequency() {
        TestGame.withServer(server -> assertTrue(offeredOnTheWirelessMastersGrid(server)));
    }

    @Test
    void withoutExtendedAePlusTheProviderHasNoWirelessLink() {
        TestGame.withServer(server -> assertFalse(offeredOnTheWirelessMastersGrid(server)));
    }

    @Test
    @Tag(TestGame.MODS_TAG)
    void appfluxsInductionCardGoesIntoTheBlockAndThePartWhereASpeedCardIsRefusedAndThePartFillsTheMachineItFaces() {
        TestGame.withServer(server -> {
            // The card is looked up by registry id, with no compile-time reference to the mod that
            // defines it.
            var card = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("appflux", "induction_card"));
            var provider = place(server, 1);
            use(server.operator(), ItemStack.EMPTY, PROVIDER, Direction.UP);
            server.tick();
            var screen = assertInstanceOf(CustomPatternProviderScreen.class, server.client().screen);
            TestWorld.pickUp(server, screen, new ItemStack(card));
            TestWorld.clickAt(server, screen, screen.getMenu().getSlots(SlotSemantics.UPGRADE).get(0));
            // The card installs in the block's upgrade inventory.
            assertEquals(1, provider.getUpgrades().getInstalledUpgrades(card));

            var level = server.server().overworld();
            // The part's machine stands at x = 3, away from the block placed at PROVIDER.
            var ground = new BlockPos(3, 64, 0);
            var machine = new EnergyMachine(ground);
            level.setBlockEntity(machine);
            // Registering the energy capability lets the part find the EnergyMachine as energy
            // storage; the entity itself serves as the handler for every side.
            new RegisterCapabilitiesEvent().registerBlockEntity(Capabilities.EnergyStorage.BLOCK, EnergyMachine.TYPE,
                    (entity, side) -> entity);
            var part = (CustomPatternProviderPart) TestWorld.placeAndOpen(server,
                    CustomPatternProviderPartRegistration.CUSTOM_PATTERN_PROVIDER_PART_ITEM.get(), ground);
            new TestNetwork(level).connect(part.getGridNode());
            server.tick();
            // After a tick without a card, the part sends no energy.
            assertEquals(0, machine.energy, "no card, no energy");
            screen = (CustomPatternProviderScreen) server.client().screen;
            var upgradeSlot = screen.getMenu().getSlots(SlotSemantics.UPGRADE).get(0);
            TestWorld.pickUp(server, screen, new ItemStack(AEItems.SPEED_CARD));
            TestWorld.clickAt(server, screen, upgradeSlot);
            // The part's upgrade slot refuses a speed card, which stays on the cursor.
            assertTrue(server.operator().containerMenu.getCarried().is(AEItems.SPEED_CARD.asItem()), "a speed card is refused");
            TestWorld.pickUp(server, screen, new ItemStack(card));
            TestWorld.clickAt(server, screen, upgradeSlot);
            assertEquals(1, part.getUpgrades().getInstalledUpgrades(card));
            server.tick();
            // With the card installed, one tick fills the machine to its whole 1000-unit capacity.
            assertEquals(EnergyMachine.CAPACITY, machine.energy);
        });
    }

    @Test
    void theEncoderEncodesTheSlotsTheClientSetsIntoAPatternTheProviderTakes() {
        TestGame.withServer(server -> {
            ServerPlayer player = server.operator();
            // The encoder menu is opened without any block behind it, through a plain menu
            // provider.
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> CustomPatternEncoderMenu.TYPE.create(id, inventory),
                    Component.empty()));
            server.tick();
            var screen = assertInstanceOf(CustomPatternEncoderScreen.class, server.client().screen);
            var menu = screen.getMenu();
            var inputs = menu.getSlots(SlotSemantics.PROCESSING_INPUTS);
            var outputs = menu.getSlots(SlotSemantics.PROCESSING_OUTPUTS);
            TestWorld.pickUp(server, screen, new ItemStack(Items.COBBLESTONE));
            TestWorld.clickAt(server, screen, inputs.get(0));
            // Cobblestone in both an input slot and an output slot makes the pattern recursive,
            // and the screen shows a warning.
            TestWorld.clickAt(server, screen, outputs.get(0));
            screen.tick();
            assertEquals("An output is also an input.", screen.getTextContent("recursive").getString());
            TestWorld.pickUp(server, screen, new ItemStack(Items.STONE));
            // Stone clicked into the first output replaces the cobblestone there, which ends the
            // recursion; the cursor keeps its stone, as the escape step later shows.
            TestWorld.clickAt(server, screen, outputs.get(0));
            // Index INPUT_SLOTS reads the first output, so in the menu's stack indices the outputs
            // follow the inputs.
            assertEquals(new GenericStack(STONE, 1), menu.getStack(CustomPatternEncoderMenu.INPUT_SLOTS));
            assertFalse(menu.isRecursive());

            click(screen, "encode");
            server.tick();
            ItemStack encoded = player.getInventory().items.stream()
                    .filter(s -> s.is(CustomPatternRegistration.CUSTOM_PATTERN_ITEM.get())).findFirst().orElseThrow();
            IPatternDetails details = PatternDetailsHelper.decodePattern(encoded, player.level());
            // Only the first possible input of each pattern input is compared.
            assertEquals(List.of(new GenericStack(COBBLESTONE, 1)),
                    Arrays.stream(details.getInputs()).map(input -> input.getPossibleInputs()[0]).toList());
            assertEquals(List.of(new GenericStack(STONE, 1)), details.getOutputs());

            // Escape closes the screen; the stone still on the cursor must go back to the
            // inventory rather than be lost.
            screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            server.tick();
            assertTrue(player.getInventory().items.stream().anyMatch(s -> s.is(Items.STONE)), "the cursor's stone goes back");

            var provider = place(server, 1);
            assertTrue(provider.getLogic().getPatternInv().insertItem(0, encoded, false).isEmpty());
            // The provider offers exactly the decoded pattern, equal to the one decoded from the
            // stack.
            assertEquals(List.of(details), provider.getLogic().getAvailablePatterns());
        });
    }

    @Test
    void pagesAndPatternsSurviveAReloadAndDropWhenTheBlockBreaks() {
        var world = TestGame.newWorld();
        ItemStack pattern = pattern(List.of(new GenericStack(COBBLESTONE, 1)), List.of(new GenericStack(STONE, 1)));
        TestGame.withServer(world, server -> {
            var provider = place(server, 3);
            // Slot 80 lies on the third page (slots 72 to 107), so it exists only when the item
            // carries 3 pages.
            provider.getLogic().getPatternInv().insertItem(80, pattern.copy(), false);
        });
        TestGame.withServer(world, server -> {
            var level = server.server().overworld();
            var provider = (CustomPatternProviderBlockEntity) level.getBlockEntity(PROVIDER);
            assertEquals(3, provider.getPages());
            // 3 * 36 - 1 = 107 is the last slot of page 3; a simulated insert that succeeds shows
            // the page is still open after reloading.
            assertTrue(provider.getLogic().getPatternInv().insertItem(3 * 36 - 1, pattern.copy(), true).isEmpty(), "page 3 is open");
            assertTrue(ItemStack.matches(pattern, provider.getLogic().getPatternInv().getStackInSlot(80)));
            assertEquals(1, provider.getLogic().getAvailablePatterns().size(), "decoded again once loaded");

            server.operator().gameMode.destroyBlock(PROVIDER);
            List<Item> dropped = level.entities().stream().map(e -> ((ItemEntity) e).getItem().getItem()).toList();
            // Comparing as sets checks that the drops are exactly the provider item and the
            // pattern item, with nothing else.
            assertEquals(Set.of(CustomPatternProviderRegistration.CUSTOM_PATTERN_PROVIDER_ITEM.get(),
                    CustomPatternRegistration.CUSTOM_PATTERN_ITEM.get()), Set.copyOf(dropped));
        });
    }

    /** The operator places the provider from an item carrying the pages on the ground. */
    private static CustomPatternProviderBlockEntity place(StandInLauncher.Server server, int pages) {
        ItemStack item = new ItemStack(CustomPatternProviderRegistration.CUSTOM_PATTERN_PROVIDER_ITEM.get());
        // The page count rides on the item as a data component and moves to the block entity when
        // the block is placed.
        item.set(CustomPatternRegistration.CUSTOM_PATTERN_PAGES.get(), pages);
        // Using the item on GROUND's up face places the block at PROVIDER.
        use(server.operator(), item, GROUND, Direction.UP);
        var provider = (CustomPatternProviderBlockEntity) server.server().overworld().getBlockEntity(PROVIDER);
        assertEquals(pages, ((CustomPatternProviderLogicHost) provider).getPages());
        return provider;
    }

    private static void use(ServerPlayer player, ItemStack stack, BlockPos pos, Direction face) {
        // The stack goes into the selected hotbar slot, so useItemOn acts with what the main hand
        // holds.
        player.getInventory().setItem(player.getInventory().selected, stack);
        // The hit is aimed at the centre of pos on the given face, and it is not marked as inside
        // the block.
        player.gameMode.useItemOn(player, player.serverLevel(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    private static ItemStack pattern(List<GenericStack> inputs, List<GenericStack> outputs) {
        return CustomPatternRegistration.CUSTOM_PATTERN_ITEM.get().encode(inputs, outputs);
    }

    private static KeyCounter counter(AEItemKey key, long amount) {
        var counter = new KeyCounter();
        counter.add(key, amount);
        return counter;
    }

    private static void click(Screen screen, String widget) {
        // The widget name maps to a button label: "nextPage" maps to ">", and any other name maps
        // to "Encode"; orElseThrow fails the test if no child carries that label.
        var button = screen.children().stream().filter(w -> w.getMessage().getString().equals(switch (widget) {
            case "nextPage" -> ">";
            default -> "Encode";
        })).findFirst().orElseThrow();
        // The click lands one pixel inside the button's top-left corner, with the left mouse
        // button (0).
        screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
    }

    /** A machine that takes items into nine slots. */
    private static Machine machine(ServerLevel level, BlockPos pos) {
        var machine = new Machine(pos);
        // Setting the block entity directly puts the machine into the level without placing a
        // block for it.
        level.setBlockEntity(machine);
        return machine;
    }

    private static final class Machine extends BlockEntity implements Container {
        private static final BlockEntityType<Machine> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(), null);
        private final ItemStack[] items = new ItemStack[9];

        Machine(BlockPos pos) {
            super(TYPE, pos, Blocks.STONE.defaultBlockState());
            // The array starts as nulls, so every slot is set to EMPTY before getItem can return
            // it.
            Arrays.fill(items, ItemStack.EMPTY);
        }

        @Override
        public int getContainerSize() {
            return items.length;
        }

        @Override
        public ItemStack getItem(int slot) {
            return items[slot];
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            items[slot] = stack;
        }
    }

    /** Another mod's machine with an energy buffer, given as NeoForge's energy capability. */
    private static final class EnergyMachine extends BlockEntity implements IEnergyStorage {
        private static final BlockEntityType<EnergyMachine> TYPE = new BlockEntityType<>((pos, state) -> null, Set.of(), null);
        private static final int CAPACITY = 1000;
        private int energy;

        EnergyMachine(BlockPos pos) {
            super(TYPE, pos, Blocks.STONE.defaultBlockState());
        }

        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            // The amount accepted is capped at the room left: with 900 stored, an offer of 300
            // takes 100.
            int received = Math.min(toReceive, CAPACITY - energy);
            // A simulated call reports the amount it would accept but leaves the stored energy
            // unchanged.
            if (!simulate) energy += received;
            return received;
        }
    }
}
