/*
 * Exercises the AE direct processing machine against a test grid. Machines are bound by clicks in
 * its screen's matrix, and the machine then offers patterns drawn from vanilla or data-pack
 * recipes. Pushed patterns run on a timer and their outputs go into storage, and running tasks are
 * saved and reloaded. Pack rules arrive from KubeJS scripts and from server snapshots, and JEI
 * imports are split into batches. A static listener passes the KubeJS event to whatever consumer
 * SCRIPT holds, so a test installs its script before triggering recipe loading, and restore resets
 * the switch and rules after each test.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.GridHelper;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import dev.latvian.mods.kubejs.recipe.RecipesKubeEvent;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestNetwork;
import git.chexson.chexsonsaeutils.TestWorld;
import git.chexson.chexsonsaeutils.blockentity.directprocessing.AEDirectProcessingMachineBlockEntity;
import git.chexson.chexsonsaeutils.client.gui.implementations.AEDirectProcessingMachineScreen;
import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.integration.kubejs.ChexsonsaeutilsKubeJSPlugin;
import git.chexson.chexsonsaeutils.integration.kubejs.DirectProcessingKubeEvent;
import git.chexson.chexsonsaeutils.menu.implementations.AEDirectProcessingMachineMenu;
import git.chexson.chexsonsaeutils.network.directprocessing.DirectProcessingJeiImportPayload;
import git.chexson.chexsonsaeutils.network.directprocessing.rules.DirectProcessingPackRulesPayload;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DirectProcessingMachineTest {
    /**
     * Holds the script body run by the static listener; tests swap it before loading recipes, and
     * the initial body does nothing.
     */
    private static final AtomicReference<Consumer<DirectProcessingKubeEvent>> SCRIPT = new AtomicReference<>(event -> {});
    private static final ResourceLocation FURNACE = ResourceLocation.parse("minecraft:furnace");
    private static final AEItemKey COBBLESTONE = AEItemKey.of(Items.COBBLESTONE);
    private static final AEItemKey STONE = AEItemKey.of(Items.STONE);
    private static final AEItemKey LOG = AEItemKey.of(Items.OAK_LOG);
    private static final AEItemKey PLANKS = AEItemKey.of(Items.OAK_PLANKS);
    private static final BlockPos POS = new BlockPos(1, 64, 1);
    /**
     * Two iron ingots plus 500 water make one gold ingot and 250 lava, on the furnace only; the
     * storage and pattern tests depend on these exact amounts.
     */
    private static final String GOLD_RECIPE = """
            {"type": "chexsonsaeutils:direct_processing", "machines": ["minecraft:furnace"],
             "item_inputs": [{"ingredient": {"item": "minecraft:iron_ingot"}, "count": 2}],
             "fluid_inputs": [{"ingredient": {"fluid": "minecraft:water"}, "amount": 500}],
             "item_outputs": [{"id": "minecraft:gold_ingot", "count": 1}],
             "fluid_outputs": [{"id": "minecraft:lava", "amount": 250}]}""";

    static {
        // Registered once when the class loads; each event is cast and handed to whichever script
        // SCRIPT holds at that moment.
        ChexsonsaeutilsKubeJSPlugin.DIRECT_PROCESSING.listen(event -> SCRIPT.get().accept((DirectProcessingKubeEvent) event));
    }

    @AfterEach
    void restore() {
        // Turns generic discovery off and resets both the server rules and the client snapshot to
        // an empty rule set, so rules set by one test do not carry into the next.
        ChexsonsaeutilsCompatibilityConfig.AE_DIRECT_PROCESSING_MACHINE_GENERIC_DISCOVERY_ENABLED.set(false);
        DirectProcessingPackRulesRegistry.reset();
        DirectProcessingPackRulesRegistry.applyClientSnapshot(new DirectProcessingPackRulesBuilder().build().toJson());
    }

    @Test
    void aBoundFurnaceOffersItsSmeltingAsPatternsAndAPushedBatchReachesStorageAfterItsTime() {
        withFurnace((server, level, network, machine) -> {
            // bind reports true only when the clicked item has left the cursor.
            assertFalse(bind(server, POS, Items.STICK), "a stick runs no recipe, so the binding cell refuses it");
            assertTrue(bind(server, POS, Items.CRAFTING_TABLE), "it runs the shapeless planks");
            // Generic discovery turns the furnace's smelting recipe into exactly one pattern for
            // stone, with one cobblestone as its only input.
            IPatternDetails pattern = single(network.grid().getCraftingService().getCraftingFor(STONE));
            assertEquals(List.of(new GenericStack(COBBLESTONE, 1)), Arrays.asList(pattern.getInputs()[0].getPossibleInputs()));

            // Three cobblestone pushed into a one-cobblestone pattern become a single task of
            // three smelts.
            assertTrue(machine.pushPattern(pattern, new KeyCounter[] {counter(COBBLESTONE, 3)}));
            assertFalse(machine.pushPattern(pattern, new KeyCounter[] {counter(COBBLESTONE, 1)}), "the furnace runs one task");
            assertTrue(machine.pushPattern(single(network.grid().getCraftingService().getCraftingFor(PLANKS)),
                    new KeyCounter[] {counter(LOG, 1)}), "while the idle crafting table takes one");
            assertTrue(machine.isBusy(), "both machines run");
            // 599 ticks is one short of 3 × 200 = 600, so nothing has arrived yet; the next tick
            // delivers all three stone together with the four planks.
            tick(level, 599);
            assertEquals(0, stored(network, STONE), "three smelts take three times 200 ticks");
            tick(level, 1);
            assertEquals(3, stored(network, STONE));
            assertEquals(4, stored(network, PLANKS));
        });
    }

    @Test
    void aPackRecipeIsIndexedForTheMachineItNamesAndNoOther() {
        // The gold recipe is written as a file in the world's data pack before the server starts.
        var world = TestGame.worldWithRecipes("pack:gold", GOLD_RECIPE);
        TestGame.withServer(world, server -> {
            var level = server.server().overworld();
            var machine = machine(level, POS, new TestNetwork(level));
            assertFalse(bind(server, POS, Items.CRAFTING_TABLE), "the recipe names the furnace only");
            assertTrue(bind(server, POS, Items.FURNACE));
            // Inputs come out as items followed by fluids, matching the recipe's item_inputs and
            // then fluid_inputs.
            IPatternDetails pattern = single(machine.getAvailablePatterns());
            assertEquals(List.of(new GenericStack(AEItemKey.of(Items.IRON_INGOT), 2), new GenericStack(AEFluidKey.of(Fluids.WATER), 500)),
                    Arrays.stream(pattern.getInputs()).map(input -> input.getPossibleInputs()[0]).toList());
            assertEquals(List.of(new GenericStack(AEItemKey.of(Items.GOLD_INGOT), 1), new GenericStack(AEFluidKey.of(Fluids.LAVA), 250)),
                    pattern.getOutputs());

            try {
                // Deleting the file, reloading the packs and then posting a sync event makes the
                // machine re-index; a null player in the sync event means every player.
                Files.delete(world.resolve("datapacks/test/data/pack/recipe/gold.json"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            level.getRecipeManager().loadPacks(world.resolve("datapacks"), level.registryAccess());
            NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(null));
            assertEquals(List.of(), machine.getAvailablePatterns(), "a data-pack reload re-indexes the machine");
        });
    }

    @Test
    void aFinishedTaskWaitsWhileStorageTakesEachOutputAloneButNotAllOfThem() {
        TestGame.withServer(TestGame.worldWithRecipes("pack:gold", GOLD_RECIPE), server -> {
            var level = server.server().overworld();
            var storage = new SmallStorage(250); // room for the gold or for the lava, not for both
            level.setBlock(POS, ChexsonsaeutilsContent.AE_DIRECT_PROCESSING_MACHINE.get().defaultBlockState(), 3);
            var machine = assertInstanceOf(AEDirectProcessingMachineBlockEntity.class, level.getBlockEntity(POS));
            // A node that mounts only the small storage, so the machine's outputs have nowhere
            // else to go.
            var node = TestNetwork.node(level, IStorageProvider.class, mounts -> mounts.mount(storage));
            GridHelper.createConnection(node.getNode(), machine.getMainNode().getNode());
            assertTrue(bind(server, POS, Items.FURNACE));
            assertTrue(machine.pushPattern(single(machine.getAvailablePatterns()), new KeyCounter[] {
                    counter(AEItemKey.of(Items.IRON_INGOT), 2), counter(AEFluidKey.of(Fluids.WATER), 500)}));
            // The task has finished by now, but gold (1) plus lava (250) make 251 units against
            // room for 250, so the machine inserts neither output and keeps the task.
            tick(level, 1000);
            assertEquals(0, storage.getAvailableStacks().get(AEItemKey.of(Items.GOLD_INGOT)), "storage keeps none of a part payload");
            assertEquals(0, storage.getAvailableStacks().get(AEFluidKey.of(Fluids.LAVA)));
            assertTrue(machine.isBusy(), "the finished task waits");

            // With a capacity of 251 both outputs fit exactly, so the next tick empties the task.
            storage.capacity = 251;
            tick(level, 1);
            assertEquals(1, storage.getAvailableStacks().get(AEItemKey.of(Items.GOLD_INGOT)));
            assertEquals(250, storage.getAvailableStacks().get(AEFluidKey.of(Fluids.LAVA)));
            assertFalse(machine.isBusy());
        });
    }

    @Test
    void scriptedPackRulesRemoveDisabledMachinesAndTypesAndAFailingScriptKeepsTheLastRules() {
        withFurnace((server, level, network, machine) -> {
            // beforeRecipeLoading is called directly with an empty recipe map; the assertions show
            // that it runs the current script and rebuilds the rules from it.
            var plugin = new ChexsonsaeutilsKubeJSPlugin();
            Consumer<Consumer<DirectProcessingKubeEvent>> load = script -> {
                SCRIPT.set(script);
                plugin.beforeRecipeLoading(new RecipesKubeEvent(), level.getRecipeManager(), Map.of());
            };
            // Disabling the smelting type, or the furnace as a machine, each leave no patterns,
            // and an empty script brings the single smelting pattern back.
            load.accept(event -> event.disableType("minecraft:smelting"));
            assertEquals(List.of(), machine.getAvailablePatterns());
            load.accept(event -> event.disableMachine("minecraft:furnace"));
            assertEquals(List.of(), machine.getAvailablePatterns());
            load.accept(event -> {});
            assertEquals(1, machine.getAvailablePatterns().size());

            // Kept to check by identity that a throwing script leaves the registry's current rules
            // object in place, even though that script disabled the furnace before it threw.
            var rules = DirectProcessingPackRulesRegistry.current();
            assertThrows(IllegalStateException.class, () -> load.accept(event -> {
                event.disableMachine("minecraft:furnace");
                throw new IllegalStateException("script bug");
            }));
            assertSame(rules, DirectProcessingPackRulesRegistry.current());
            assertEquals(1, machine.getAvailablePatterns().size());
        });
    }

    @Test
    void aPlayerOpeningTheMachineGetsThePackRulesOnTheClientAndItsScreenShowsTheBindingMatrix() {
        TestGame.withServer(server -> {
            var level = server.server().overworld();
            var machine = machine(level, POS, new TestNetwork(level));
            var table = ResourceLocation.parse("minecraft:crafting_table");
            // The server rules mark the furnace as a custom marker for smelting and disable the
            // crafting table; the client is expected to hold them once the menu opens.
            DirectProcessingPackRulesRegistry.replace(new DirectProcessingPackRulesBuilder()
                    .marker(FURNACE, List.of(ResourceLocation.parse("minecraft:smelting"))).disableMachine(table).build());
            assertTrue(bind(server, POS, Items.FURNACE), "a pack marker may be bound");

            var player = server.operator();
            // bind leaves the machine's screen open on the client, so it can be read from there.
            var screen = assertInstanceOf(AEDirectProcessingMachineScreen.class, server.client().screen);
            assertFalse(DirectProcessingPackRulesRegistry.clientCurrent().allowsMachine(new MachineIdentity(table, table)));
            assertTrue(DirectProcessingPackRulesRegistry.clientCurrent().isCustomMarker(FURNACE));
            var graphics = new GuiGraphics();
            // Cell 0 sits at (9, 19) from the GUI corner, so hovering there must show the bound
            // furnace's name as the only tooltip and the count line as the only text.
            screen.render(graphics, screen.getGuiLeft() + 9, screen.getGuiTop() + 19, 0);
            assertEquals(List.of("Machines bound: 1 / 36"), graphics.drawnText());
            assertEquals(List.of(new ItemStack(Items.FURNACE).getHoverName()), graphics.tooltip(), "the first cell holds the furnace");
            // Clicking the bound cell with an empty cursor moves the furnace onto the cursor, and
            // the label then drops to 0 / 36.
            screen.mouseClicked(screen.getGuiLeft() + 9, screen.getGuiTop() + 19, 0);
            server.tick();
            assertTrue(player.containerMenu.getCarried().is(Items.FURNACE), "a click on the bound cell takes it out");
            assertTrue(machine.getMachineBindingInventory().getStackInSlot(0).isEmpty());
            assertEquals("Machines bound: 0 / 36", screen.getTextContent("bound").getString());

            // An empty rule set sent for containerId + 1, a menu the player does not have open,
            // must leave the client rules unchanged.
            DirectProcessingPackRulesPayload.handle(new DirectProcessingPackRulesPayload(screen.getMenu().containerId + 1,
                    new DirectProcessingPackRulesBuilder().build().toJson()), context(server.client().player));
            assertTrue(DirectProcessingPackRulesRegistry.clientCurrent().isCustomMarker(FURNACE), "a snapshot for another menu is dropped");
        });
    }

    @Test
    void aJeiImportOfManyTypesIsSplitWithinTheLimitsAndImportedWhileAForbiddenTypeIsRefused() {
        withFurnace((server, level, network, machine) -> {
            // The player on the server, who receives the refusal message checked at the end of the
            // test.
            var player = (ServerPlayer) level.getServer().getPlayers().getFirst();
            var menu = open(player, machine);
            var grinding = ResourceLocation.parse("examplemod:grinding");
            var pressing = ResourceLocation.parse("examplemod:pressing");
            var forbidden = ResourceLocation.parse("examplemod:forbidden");
            DirectProcessingPackRulesRegistry.replace(new DirectProcessingPackRulesBuilder().disableImportType(forbidden).build());

            List<MachineRecipeImportedSignature> signatures = new ArrayList<>();
            // 300 grinding signatures that differ only in amount, so each one becomes a distinct
            // pattern, plus a single pressing signature.
            for (int amount = 1; amount <= 300; amount++) {
                signatures.add(imported(grinding, COBBLESTONE, amount));
            }
            signatures.add(imported(pressing, AEItemKey.of(Items.IRON_INGOT), 1));
            // Each batch holds one type, and each batch must stay within 128 signatures and 30000
            // JSON characters; 300 grinding signatures take three batches, since two batches hold
            // at most 256.
            var batches = MachineRecipeImportBatches.split(level.registryAccess(), request(List.of(grinding, pressing), signatures, level));
            assertEquals(List.of(grinding, grinding, grinding, pressing), batches.stream().map(batch -> batch.recipeTypeIds().getFirst()).toList());
            for (var batch : batches) {
                assertTrue(batch.signatureHintsJson().length() <= 30000);
                assertTrue(MachineRecipeImportedSignature.parseJson(level.registryAccess(), batch.signatureHintsJson()).size() <= 128);
                // Each batch goes through the payload codec and the handler, just as a packet sent
                // from the client would.
                send(player, menu, batch);
            }
            assertEquals(1 + 301, machine.getAvailablePatterns().size(), "smelting plus every imported signature");

            // The forbidden type is refused as a whole: the pattern count stays at 302 and the
            // player gets a chat message naming the type.
            send(player, menu, request(List.of(forbidden), List.of(imported(forbidden, COBBLESTONE, 1)), level));
            assertEquals(302, machine.getAvailablePatterns().size());
            assertEquals("The machine refused the recipe import of examplemod:forbidden.",
                    player.receivedMessages().getLast().getString());
        });
    }

    @Test
    void aRunningTaskSurvivesASaveAndReloadButAnOldPipelineSaveIsRefused() {
        withFurnace((server, level, network, machine) -> {
            // One cobblestone is a single smelt of 200 ticks.
            assertTrue(machine.pushPattern(single(machine.getAvailablePatterns()), new KeyCounter[] {counter(COBBLESTONE, 1)}));
            tick(level, 50);
            // Saved 50 ticks in, with 150 left; removing the block first ensures that only the new
            // machine loaded below can finish the task.
            var saved = machine.saveWithoutMetadata(level.registryAccess());
            level.setBlock(POS, Blocks.AIR.defaultBlockState(), 3);

            // A new machine one block up on the same network loads the save, and 149 ticks later
            // it is one tick from done.
            machine(level, POS.relative(Direction.UP), network).loadWithComponents(saved, level.registryAccess());
            tick(level, 149);
            assertEquals(0, stored(network, STONE));
            tick(level, 1);
            assertEquals(1, stored(network, STONE), "the reloaded machine finishes the remaining 150 ticks");

            // The save is edited only after its first load, so the reload above is unaffected; a
            // task with an empty pipelineSteps list must make the load throw.
            saved.getList("tasks", Tag.TAG_COMPOUND).getCompound(0).put("pipelineSteps", new ListTag());
            var fresh = machine(level, POS.relative(Direction.DOWN), network);
            assertThrows(IllegalStateException.class, () -> fresh.loadWithComponents(saved, level.registryAccess()));
        });
    }

    /** Storage that holds at most {@code capacity} units of all its keys together. */
    private static final class SmallStorage implements MEStorage {
        /**
         * Every stored key and amount; their sum is the space in use.
         */
        private final KeyCounter stored = new KeyCounter();
        /**
         * Not final, so a test can raise the capacity while a task waits.
         */
        private long capacity;

        private SmallStorage(long capacity) {
            this.capacity = capacity;
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            // Used space is recounted on every call across all keys, so items and fluids share one
            // capacity; with 250 lava stored and a capacity of 250, a gold insert is offered 0.
            long used = 0;
            for (var entry : stored) {
                used += entry.getLongValue();
            }
            // Simulate and modulate return the same amount, and only modulate stores it, so
            // storage may accept part of a request.
            long accepted = Math.min(amount, capacity - used);
            if (mode == Actionable.MODULATE) {
                stored.add(what, accepted);
            }
            return accepted;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            // Never takes more than is held, and removeZeros drops keys that fall to zero so they
            // no longer show among the stacks.
            long taken = Math.min(amount, stored.get(what));
            if (mode == Actionable.MODULATE) {
                stored.remove(what, taken);
                stored.removeZeros();
            }
            return taken;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            // Adds into the caller's counter rather than replacing its contents.
            out.addAll(stored);
        }

        @Override
        public Component getDescription() {
            return Component.literal("small storage");
        }
    }

    /**
     * Callback for withFurnace, giving each test the server, level, network and a machine with the
     * furnace already bound.
     */
    private interface FurnaceTest {
        void run(StandInLauncher.Server server, ServerLevel level, TestNetwork network, AEDirectProcessingMachineBlockEntity machine);
    }

    /**
     * A machine on a grid with a furnace bound, found by generic discovery through a cobblestone smelting recipe; a
     * crafting table would run the shapeless planks. Both recipes are read from data-pack files.
     */
    private static void withFurnace(FurnaceTest test) {
        TestGame.game(); // booting loads the config, so the switch is set after it
        ChexsonsaeutilsCompatibilityConfig.AE_DIRECT_PROCESSING_MACHINE_GENERIC_DISCOVERY_ENABLED.set(true);
        TestGame.withServer(TestGame.worldWithRecipes("minecraft:stone", """
                {"type": "minecraft:smelting", "ingredient": {"item": "minecraft:cobblestone"}, "result": {"id": "minecraft:stone"}}""",
                "minecraft:oak_planks", """
                {"type": "minecraft:crafting_shapeless", "ingredients": [{"item": "minecraft:oak_log"}],
                 "result": {"id": "minecraft:oak_planks", "count": 4}}"""), server -> {
            var level = server.server().overworld();
            var network = new TestNetwork(level);
            // The machine is placed and on the grid before binding, because bind clicks into its
            // open screen.
            var machine = machine(level, POS, network);
            assertTrue(bind(server, POS, Items.FURNACE));
            test.run(server, level, network, machine);
        });
    }

    private static AEDirectProcessingMachineBlockEntity machine(ServerLevel level, BlockPos pos, TestNetwork network) {
        // Flag 3 notifies neighbours and sends the change to clients; the block entity created
        // with the block is then read back.
        level.setBlock(pos, ChexsonsaeutilsContent.AE_DIRECT_PROCESSING_MACHINE.get().defaultBlockState(), 3);
        var machine = assertInstanceOf(AEDirectProcessingMachineBlockEntity.class, level.getBlockEntity(pos));
        // Connecting to the grid's pivot lets the machine's patterns reach the crafting service
        // and its outputs reach grid storage.
        GridHelper.createConnection(network.grid().getPivot(), machine.getMainNode().getNode());
        return machine;
    }

    /** Opens the machine's screen, picks the item up from the inventory and clicks it into its first free cell; false when refused. */
    private static boolean bind(StandInLauncher.Server server, BlockPos pos, Item item) {
        var player = server.operator();
        // Using the block with an empty hand opens its screen, and the tick brings the screen to
        // the client.
        assertEquals(InteractionResult.SUCCESS, player.gameMode.useItemOn(player, server.server().overworld(), ItemStack.EMPTY,
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        server.tick();
        var screen = assertInstanceOf(AEDirectProcessingMachineScreen.class, server.client().screen);
        // The next free cell is taken to be the count of filled cells, which relies on bound cells
        // filling from the first one.
        int cell = screen.getMenu().matrixView().getNonEmptySlots();
        TestWorld.pickUp(server, screen, new ItemStack(item));
        // Cells sit in rows of nine, 18 pixels apart, starting at (9, 19); cell 10, for example,
        // is clicked at (9 + 18, 19 + 18) = (27, 37).
        screen.mouseClicked(screen.getGuiLeft() + 9 + cell % 9 * 18, screen.getGuiTop() + 19 + cell / 9 * 18, 0);
        server.tick();
        // An accepted item leaves the cursor, while a refused one stays carried.
        return player.containerMenu.getCarried().isEmpty();
    }

    private static AEDirectProcessingMachineMenu open(ServerPlayer player, AEDirectProcessingMachineBlockEntity machine) {
        // Opens the menu on the server side only, which is all the import handler needs.
        assertTrue(MenuOpener.open(AEDirectProcessingMachineMenu.TYPE, player, MenuLocators.forBlockEntity(machine)));
        return assertInstanceOf(AEDirectProcessingMachineMenu.class, player.containerMenu);
    }

    private static MachineRecipeImportedSignature imported(ResourceLocation type, AEKey input, long amount) {
        // A null first argument and a single stone output, so signatures differ only in type,
        // input and amount.
        return new MachineRecipeImportedSignature(type, new RecipeSignature(null,
                List.of(new RecipeSignatureInput(input, amount)), List.of(new GenericStack(STONE, 1))));
    }

    private static MachineRecipeConfigImportRequest request(List<ResourceLocation> types, List<MachineRecipeImportedSignature> signatures,
            ServerLevel level) {
        // Serialises the signatures as one JSON array string, the form in which the request
        // carries them.
        String json = signatures.stream().map(signature -> signature.toJsonObject(level.registryAccess()).toString())
                .collect(Collectors.joining(",", "[", "]"));
        // The furnace's id is given for both identity fields; the remaining arguments are the same
        // for every request in these tests.
        return new MachineRecipeConfigImportRequest(FURNACE, FURNACE, types, 40, "items", List.of(), true, json);
    }

    private static void send(ServerPlayer player, AEDirectProcessingMachineMenu menu, MachineRecipeConfigImportRequest request) {
        // The request is encoded and decoded first, so anything the codec would drop is missing by
        // the time the handler runs.
        DirectProcessingJeiImportPayload.handle(roundTrip(DirectProcessingJeiImportPayload.STREAM_CODEC,
                new DirectProcessingJeiImportPayload(menu.containerId, request)), context(player));
    }

    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        codec.encode(buffer, payload);
        T decoded = codec.decode(buffer);
        // A leftover byte would mean that encode wrote something decode never read.
        assertFalse(buffer.isReadable(), "the codec reads back all it wrote");
        return decoded;
    }

    /** The receiving side, running its queued work at once. */
    private static IPayloadContext context(Player player) {
        // Only player and enqueueWork are overridden; running work at once makes the handler's
        // effect visible before the call returns.
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        };
    }

    private static IPatternDetails single(java.util.Collection<IPatternDetails> patterns) {
        // Fails with the whole collection in its message when there is not exactly one pattern.
        assertEquals(1, patterns.size(), "patterns: " + patterns);
        return patterns.iterator().next();
    }

    private static KeyCounter counter(AEKey key, long amount) {
        var counter = new KeyCounter();
        counter.add(key, amount);
        return counter;
    }

    private static long stored(TestNetwork network, AEKey key) {
        // Reads the grid's whole inventory, so an output counts as soon as any storage on the grid
        // holds it.
        return network.grid().getStorageService().getInventory().getAvailableStacks().get(key);
    }

    private static void tick(ServerLevel level, int ticks) {
        // Ticks the level directly, exactly the given number of times, so the timing tests can
        // count ticks one by one.
        for (int i = 0; i < ticks; i++) {
            level.tick();
        }
    }
}
