/*
 * Holds the mod's deferred registers and the entries registered through them. register attaches
 * all six registers to the mod event bus. bootstrap must run after registration has finished,
 * because it calls get() on blocks and block entity types to bind each block to its block entity
 * class and server ticker. Most menu entries hand over a TYPE already built in the menu class;
 * block items and block entity types resolve their block's supplier lazily inside their factories.
 * The creative tab lists every item in ITEMS, plus items owned by other registration classes.
 */
package git.chexson.chexsonsaeutils.registration;

import appeng.items.parts.PartItem;
import appeng.menu.MenuOpener;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.locator.MenuLocators;

import git.chexson.chexsonsaeutils.block.crafting.AE2ParallelCpuToolBlock;
import git.chexson.chexsonsaeutils.block.crafting.ExtremeAssemblerBlock;
import git.chexson.chexsonsaeutils.block.directprocessing.AEDirectProcessingMachineBlock;
import git.chexson.chexsonsaeutils.blockentity.crafting.AE2ParallelCpuToolBlockEntity;
import git.chexson.chexsonsaeutils.blockentity.crafting.AbstractExtremeAssemblerHostBlockEntity;
import git.chexson.chexsonsaeutils.blockentity.crafting.ExtremeAssemblerBlockEntity;
import git.chexson.chexsonsaeutils.blockentity.custompatternprovider.CustomPatternProviderBlockEntity;
import git.chexson.chexsonsaeutils.blockentity.directprocessing.AEDirectProcessingMachineBlockEntity;
import git.chexson.chexsonsaeutils.bootstrap.controller.SelfPoweredControllerRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patternprovider.CustomPatternProviderBlockEntityRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patternprovider.CustomPatternProviderPartRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patternprovider.CustomPatternProviderRegistration;
import git.chexson.chexsonsaeutils.bootstrap.playersimulation.PlayerSimulationRegistration;
import git.chexson.chexsonsaeutils.bootstrap.terminal.BigIntTerminalRegistration;
import git.chexson.chexsonsaeutils.cell.InfinityCellInventory;
import git.chexson.chexsonsaeutils.item.mattermass.MatterMassRegistration;
import git.chexson.chexsonsaeutils.menu.custompatternencoder.CustomPatternEncoderMenu;
import git.chexson.chexsonsaeutils.menu.custompatternprovider.CustomPatternProviderMenu;
import git.chexson.chexsonsaeutils.menu.custompatternupgrade.CustomPatternUpgradeMenu;
import git.chexson.chexsonsaeutils.menu.implementations.AEDirectProcessingMachineMenu;
import git.chexson.chexsonsaeutils.menu.implementations.ExtremeAssemblerMenu;
import git.chexson.chexsonsaeutils.menu.implementations.MultiLevelEmitterMenu;
import git.chexson.chexsonsaeutils.menu.implementations.ParallelCraftingCPUMenu;
import git.chexson.chexsonsaeutils.menu.playersimulation.PlayerSimulationMenu;
import git.chexson.chexsonsaeutils.menu.playersimulation.SimulationAmountMenu;
import git.chexson.chexsonsaeutils.modid.ModIds;
import git.chexson.chexsonsaeutils.parts.automation.MultiLevelEmitterRuntimePart;
import git.chexson.chexsonsaeutils.parts.automation.model.MultiLevelEmitterDefinition;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's central registers: the blocks, items, block entities, menus and item components that
 * have no registration class of their own, and the creative tab that lists the mod's items.
 */
public final class ChexsonsaeutilsContent {
    /**
     * The specialised Blocks and Items registers provide register(name, factory) overloads
     * returning typed holders.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ModIds.MODID);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ModIds.MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ModIds.MODID);
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, ModIds.MODID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ModIds.MODID);
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, ModIds.MODID);

    /**
     * Made persistent with the Contents codec, so an infinity cell's contents are saved with the
     * item stack.
     */
    public static final Supplier<DataComponentType<InfinityCellInventory.Contents>> INFINITY_CELL_CONTENTS =
            DATA_COMPONENTS.register("infinity_cell_contents", () -> DataComponentType.<InfinityCellInventory.Contents>builder()
                    .persistent(InfinityCellInventory.Contents.CODEC)
                    .build());
    public static final Supplier<Item> INFINITY_CELL =
            ITEMS.register("infinity_cell", () -> new Item(new Item.Properties().stacksTo(1)));

    public static final Supplier<AE2ParallelCpuToolBlock> AE2_PARALLEL_CPU_TOOL =
            BLOCKS.register("ae2_parallel_cpu_tool", AE2ParallelCpuToolBlock::new);
    /**
     * The block is fetched inside the factory. Blocks are registered before items, so get()
     * succeeds by the time this runs.
     */
    public static final Supplier<Item> AE2_PARALLEL_CPU_TOOL_ITEM =
            ITEMS.register("ae2_parallel_cpu_tool", () -> new BlockItem(AE2_PARALLEL_CPU_TOOL.get(), new Item.Properties()));
    /**
     * build(null) passes no data-fixer type. The type is tied to this one block.
     */
    public static final Supplier<BlockEntityType<AE2ParallelCpuToolBlockEntity>> AE2_PARALLEL_CPU_TOOL_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("ae2_parallel_cpu_tool",
                    () -> BlockEntityType.Builder.of(AE2ParallelCpuToolBlockEntity::new, AE2_PARALLEL_CPU_TOOL.get()).build(null));
    /**
     * MenuTypeBuilder creates the menu from a host of class AE2ParallelCpuToolBlockEntity.
     * buildUnregistered gives the type an id equal to this entry's name, and MENUS does the actual
     * registration.
     */
    public static final Supplier<MenuType<ParallelCraftingCPUMenu>> AE2_PARALLEL_CPU_TOOL_CPU_MENU =
            MENUS.register("ae2_parallel_cpu_tool_cpu", () -> MenuTypeBuilder
                    .create(ParallelCraftingCPUMenu::create, AE2ParallelCpuToolBlockEntity.class)
                    .buildUnregistered(ResourceLocation.fromNamespaceAndPath(ModIds.MODID, "ae2_parallel_cpu_tool_cpu")));
    public static final Supplier<AEDirectProcessingMachineBlock> AE_DIRECT_PROCESSING_MACHINE =
            BLOCKS.register("ae_direct_processing_machine", AEDirectProcessingMachineBlock::new);
    public static final Supplier<Item> AE_DIRECT_PROCESSING_MACHINE_ITEM = ITEMS.register("ae_direct_processing_machine",
            () -> new BlockItem(AE_DIRECT_PROCESSING_MACHINE.get(), new Item.Properties()));
    public static final Supplier<BlockEntityType<AEDirectProcessingMachineBlockEntity>> AE_DIRECT_PROCESSING_MACHINE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("ae_direct_processing_machine", () -> BlockEntityType.Builder
                    .of(AEDirectProcessingMachineBlockEntity::new, AE_DIRECT_PROCESSING_MACHINE.get()).build(null));
    /**
     * The supplier returns the menu class's own static TYPE instead of building a new one; the
     * next menu entries below follow the same pattern.
     */
    public static final Supplier<MenuType<AEDirectProcessingMachineMenu>> AE_DIRECT_PROCESSING_MACHINE_MENU =
            MENUS.register("ae_direct_processing_machine", () -> AEDirectProcessingMachineMenu.TYPE);
    public static final Supplier<MenuType<CustomPatternProviderMenu>> CUSTOM_PATTERN_PROVIDER_MENU =
            MENUS.register("custom_pattern_provider", () -> CustomPatternProviderMenu.TYPE);
    public static final Supplier<MenuType<CustomPatternUpgradeMenu>> CUSTOM_PATTERN_UPGRADE_MENU =
            MENUS.register("custom_pattern_upgrade", () -> CustomPatternUpgradeMenu.TYPE);
    public static final Supplier<MenuType<CustomPatternEncoderMenu>> CUSTOM_PATTERN_ENCODER_MENU =
            MENUS.register("custom_pattern_encoder", () -> CustomPatternEncoderMenu.TYPE);

    public static final Supplier<ExtremeAssemblerBlock> EXTREME_ASSEMBLER =
            BLOCKS.register("extreme_assembler", ExtremeAssemblerBlock::new);
    public static final Supplier<Item> EXTREME_ASSEMBLER_ITEM =
            ITEMS.register("extreme_assembler", () -> new BlockItem(EXTREME_ASSEMBLER.get(), new Item.Properties()));
    public static final Supplier<BlockEntityType<ExtremeAssemblerBlockEntity>> EXTREME_ASSEMBLER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("extreme_assembler", () -> BlockEntityType.Builder
                    .of(ExtremeAssemblerBlockEntity::new, EXTREME_ASSEMBLER.get()).build(null));
    public static final Supplier<MenuType<ExtremeAssemblerMenu>> EXTREME_ASSEMBLER_MENU =
            MENUS.register("extreme_assembler", () -> ExtremeAssemblerMenu.TYPE);

    public static final Supplier<Item> PLAYER_SIMULATION_PLANE =
            ITEMS.register("player_simulation_plane", PlayerSimulationRegistration::createItem);
    public static final Supplier<MenuType<PlayerSimulationMenu>> PLAYER_SIMULATION_PLANE_MENU =
            MENUS.register("player_simulation_plane", () -> PlayerSimulationMenu.TYPE);
    public static final Supplier<MenuType<SimulationAmountMenu>> SIMULATION_AMOUNT_MENU =
            MENUS.register("simulation_amount", () -> SimulationAmountMenu.TYPE);
    /**
     * REGISTRY_PATH names both this menu and the emitter part item.
     */
    public static final Supplier<MenuType<MultiLevelEmitterMenu.RuntimeMenu>> MULTI_LEVEL_EMITTER_MENU =
            MENUS.register(MultiLevelEmitterDefinition.REGISTRY_PATH, () -> MultiLevelEmitterMenu.TYPE);
    /**
     * The PartItem factory gives each new emitter an opener. The opener resolves
     * MULTI_LEVEL_EMITTER_MENU at click time and locates the menu by that part.
     */
    public static final Supplier<Item> MULTI_LEVEL_EMITTER = ITEMS.register(MultiLevelEmitterDefinition.REGISTRY_PATH,
            () -> new PartItem<>(new Item.Properties(), MultiLevelEmitterRuntimePart.class,
                    item -> new MultiLevelEmitterRuntimePart(item, (player, part) -> MenuOpener.open(
                            MULTI_LEVEL_EMITTER_MENU.get(), player, MenuLocators.forPart(part)))));

    /**
     * The icon is the first entry in ITEMS, or an empty stack if ITEMS has none. The contents are
     * filled by displayItems.
     */
    public static final Supplier<CreativeModeTab> MAIN_TAB = CREATIVE_MODE_TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.chexsonsaeutils"))
                    .icon(() -> ITEMS.getEntries().isEmpty() ? ItemStack.EMPTY : new ItemStack(ITEMS.getEntries().iterator().next().get()))
                    .displayItems((parameters, output) -> displayItems(output))
                    .build());

    /**
     * Static holder only; never instantiated.
     */
    private ChexsonsaeutilsContent() {
    }

    /** Attaches every register to the mod bus; call from the mod constructor. */
    public static void register(IEventBus bus) {
        // Each register must be attached before the mod bus fires its registry events. Until then,
        // calling get() on the suppliers fails.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITY_TYPES.register(bus);
        MENUS.register(bus);
        CREATIVE_MODE_TABS.register(bus);
        DATA_COMPONENTS.register(bus);
    }

    /** Binds the blocks to their block entity types and tickers; call once registration has finished. */
    public static void bootstrap() {
        // The null client ticker means this block entity ticks only on the server, where it calls
        // the host's serverTick.
        AE2_PARALLEL_CPU_TOOL.get().setBlockEntity(AE2ParallelCpuToolBlockEntity.class,
                AE2_PARALLEL_CPU_TOOL_BLOCK_ENTITY.get(), null, (level, pos, state, host) -> host.serverTick());
        AE_DIRECT_PROCESSING_MACHINE.get().setBlockEntity(AEDirectProcessingMachineBlockEntity.class,
                AE_DIRECT_PROCESSING_MACHINE_BLOCK_ENTITY.get(), null, AEDirectProcessingMachineBlockEntity::serverTick);
        // The block and its block entity type come from separate registration classes, but are
        // bound here like the rest.
        CustomPatternProviderRegistration.CUSTOM_PATTERN_PROVIDER_BLOCK.get().setBlockEntity(CustomPatternProviderBlockEntity.class,
                CustomPatternProviderBlockEntityRegistration.CUSTOM_PATTERN_PROVIDER_BLOCK_ENTITY.get(), null,
                (level, pos, state, host) -> host.serverTick());
        EXTREME_ASSEMBLER.get().setBlockEntity(ExtremeAssemblerBlockEntity.class, EXTREME_ASSEMBLER_BLOCK_ENTITY.get(), null,
                AbstractExtremeAssemblerHostBlockEntity::serverTick);
        // The player simulation item is wired by its own registration class once it exists.
        PlayerSimulationRegistration.bootstrap(PLAYER_SIMULATION_PLANE.get());
    }

    private static void displayItems(CreativeModeTab.Output output) {
        // Entries from ITEMS come first, including the block items and the emitter part. The items
        // registered in other classes follow in the order accepted below.
        ITEMS.getEntries().forEach(item -> output.accept(item.get()));
        SelfPoweredControllerRegistration.displayItems(output);
        output.accept(BigIntTerminalRegistration.ITEM.get());
        output.accept(MatterMassRegistration.MATTER_MASS_ITEM.get());
        output.accept(CustomPatternProviderRegistration.CUSTOM_PATTERN_PROVIDER_ITEM.get());
        output.accept(CustomPatternProviderPartRegistration.CUSTOM_PATTERN_PROVIDER_PART_ITEM.get());
    }
}
