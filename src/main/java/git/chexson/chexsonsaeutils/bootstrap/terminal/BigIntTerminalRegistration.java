/*
 * Registers the bigint crafting terminal item and its two menu types under the "chexsonsaeutils"
 * namespace through NeoForge deferred registers. It also binds static hooks for wide craft
 * requests, crafting request compatibility and terminal inventory reading. register must be given
 * the mod event bus so the deferred entries are created. registerModels and bootstrap are separate
 * steps for callers to run at their own stages.
 */
package git.chexson.chexsonsaeutils.bootstrap.terminal;

import appeng.api.parts.PartModels;
import appeng.items.parts.PartItem;

import git.chexson.chexsonsaeutils.crafting.request.CraftingRequestCompatibilityAccess;
import git.chexson.chexsonsaeutils.integration.craftingrequest.CraftingRequestCompatibilityImpl;
import git.chexson.chexsonsaeutils.menu.crafting.WideCraftConfirmMenu;
import git.chexson.chexsonsaeutils.menu.crafting.WideCraftRequestHandler;
import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;
import git.chexson.chexsonsaeutils.network.crafting.WideCraftRequestPayload;
import git.chexson.chexsonsaeutils.parts.terminal.BigIntCraftingTerminalPart;
import git.chexson.chexsonsaeutils.terminal.storage.TerminalInventoryAccess;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BigIntTerminalRegistration {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("chexsonsaeutils");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU,
            "chexsonsaeutils");
    /**
     * The supplier resolves to the registered item only once the item register has been fired on
     * the bus.
     */
    public static final Supplier<Item> ITEM = ITEMS.register("bigint_crafting_terminal",
            () -> new PartItem<>(new Item.Properties(), BigIntCraftingTerminalPart.class,
                    BigIntCraftingTerminalPart::new));
    public static final Supplier<MenuType<BigIntCraftingTerminalMenu>> MENU =
            MENUS.register("bigint_crafting_terminal", () -> BigIntCraftingTerminalMenu.TYPE);
    public static final Supplier<MenuType<WideCraftConfirmMenu>> WIDE_CONFIRM =
            MENUS.register("wide_craft_confirm", () -> WideCraftConfirmMenu.TYPE);

    private BigIntTerminalRegistration() {}

    public static void register(IEventBus bus) {
        // Both registers must be attached before the registry events fire; without this call
        // neither the item nor the menus are registered.
        ITEMS.register(bus);
        MENUS.register(bus);
    }

    public static void registerModels() {
        PartModels.registerModels(BigIntCraftingTerminalPart.MODELS);
    }

    public static void bootstrap() {
        // Each bind installs a static implementation that other code looks up. The reader comes
        // from TerminalStorageAssembly, so if it has not been built yet, this call builds it and
        // posts the storage registration event at this point.
        WideCraftRequestPayload.bind(WideCraftRequestHandler::handle);
        CraftingRequestCompatibilityAccess.bind(new CraftingRequestCompatibilityImpl());
        TerminalInventoryAccess.bind(TerminalStorageAssembly.reader());
    }
}
