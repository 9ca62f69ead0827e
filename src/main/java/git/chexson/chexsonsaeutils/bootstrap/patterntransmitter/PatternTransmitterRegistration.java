/*
 * Declares the mod's deferred registers for blocks, items, block entity types and menus, and fills
 * them with the pattern transmitter block, its item, a remote pattern item, the block entity type
 * and the menu type. `register` attaches the four registers to the mod event bus. `bootstrap`
 * calls `get()` on the suppliers, so it only works after the registries are populated. It wires
 * the server-side ticker, the block-entity item link, pattern encoding and decoding, and the
 * server handler for remote preview requests. `capabilities` exposes the block entity to AE as an
 * in-world grid node host.
 */
package git.chexson.chexsonsaeutils.bootstrap.patterntransmitter;

import appeng.api.AECapabilities;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.blockentity.AEBaseBlockEntity;

import git.chexson.chexsonsaeutils.block.patterntransmitter.PatternTransmitterBlock;
import git.chexson.chexsonsaeutils.blockentity.patterntransmitter.PatternTransmitterBlockEntity;
import git.chexson.chexsonsaeutils.crafting.remote.RemotePatternItem;
import git.chexson.chexsonsaeutils.helpers.remote.RemoteTransmitterImpl;
import git.chexson.chexsonsaeutils.menu.patterntransmitter.PatternTransmitterMenu;
import git.chexson.chexsonsaeutils.network.crafting.remote.RemotePreviewPayload;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** 样板传输方块、物品、方块实体和菜单的所有注册都集中在这里。 */
public final class PatternTransmitterRegistration {

    /**
     * Namespace shared by all four registers, so every entry id here is prefixed with it.
     */
    private static final String MOD = "chexsonsaeutils";

    private PatternTransmitterRegistration() {
    }

    // DeferredRegister.Blocks 是事件总线上的注册端口。
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD);
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD);
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD);
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, MOD);

    // register 返回带类型的 Supplier，类型由工厂函数确定。
    public static final Supplier<PatternTransmitterBlock> BLOCK =
            BLOCKS.register("pattern_transmitter", PatternTransmitterBlock::new);
    /**
     * The block item stacks to at most one per slot.
     */
    public static final Supplier<Item> ITEM =
            ITEMS.register("pattern_transmitter", () -> new BlockItem(BLOCK.get(), new Item.Properties().stacksTo(1)));
    public static final Supplier<RemotePatternItem> PATTERN =
            ITEMS.register("remote_pattern", () -> new RemotePatternItem(new net.minecraft.world.item.Item.Properties()));
    /**
     * The factory runs lazily and reads `BLOCK.get()`, so the block entry must already be
     * registered when the type is built.
     */
    public static final Supplier<BlockEntityType<PatternTransmitterBlockEntity>> ENTITY =
            ENTITIES.register(
                    "pattern_transmitter",
                    () -> BlockEntityType.Builder.of(PatternTransmitterBlockEntity::new, BLOCK.get()).build(null));
    /**
     * Registers the existing `PatternTransmitterMenu.TYPE` instance rather than building a new
     * menu type.
     */
    public static final Supplier<MenuType<PatternTransmitterMenu>> MENU =
            MENUS.register("pattern_transmitter", () -> PatternTransmitterMenu.TYPE);

    /**
     * Must run while the mod event bus is still accepting listeners, before the registry events
     * fire.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
    }

    /**
     * 注册表填充完成后执行的启动步骤。
     */
    public static void bootstrap() {
        // 无客户端 Tick；服务端 Tick 时驱动传输器。
        BLOCK.get().setBlockEntity(
                PatternTransmitterBlockEntity.class,
                ENTITY.get(),
                null,
                (level, pos, state, entity) -> entity.transmitter().tick());
        // Links the block entity type to the transmitter item through AE's block entity item
        // mapping.
        AEBaseBlockEntity.registerBlockEntityItem(ENTITY.get(), ITEM.get());
        // `PATTERN.get()` is evaluated here, once, so the bound encoder is tied to the registered
        // remote pattern item instance.
        RemoteTransmitterImpl.bindEncoding(PATTERN.get()::encode);
        PatternDetailsHelper.registerDecoder(RemotePatternItem.DECODER);
        // Server requests for the remote preview are answered by `RemotePreviewAssembly.request`.
        RemotePreviewPayload.bindServer(RemotePreviewAssembly::request);
    }

    public static void capabilities(RegisterCapabilitiesEvent event) {
        // The lambda returns the block entity itself as the capability, so each transmitter acts
        // as its own grid node host.
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, ENTITY.get(),
                (entity, context) -> entity);
    }
}
