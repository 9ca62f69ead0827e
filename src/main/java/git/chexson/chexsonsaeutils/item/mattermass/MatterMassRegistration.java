/*
 * Declares deferred registers in the chexsonsaeutils namespace for the Matter_Mass item, its UUID
 * data component and its storage view menu. register attaches all three to the mod event bus. The
 * suppliers below resolve only after the registry events fire, so register must run during mod
 * setup before they are read.
 */
package git.chexson.chexsonsaeutils.item.mattermass;

import appeng.menu.me.common.MEStorageMenu;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Matter_Mass 物品、数据组件和菜单的注册归口。
 */
public final class MatterMassRegistration {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("chexsonsaeutils");
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(Registries.MENU,
            "chexsonsaeutils");
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENT_TYPES = DeferredRegister.create(
            Registries.DATA_COMPONENT_TYPE,
            "chexsonsaeutils");

    /**
     * A stack size of 1 keeps one item per stack, so each stack holds its own UUID component.
     */
    public static final Supplier<MatterMassItem> MATTER_MASS_ITEM = ITEMS.register("matter_mass",
            () -> new MatterMassItem(new Item.Properties().stacksTo(1)));

    /**
     * The persistent codec saves the UUID with the item, and the stream codec sends it to clients.
     */
    public static final Supplier<DataComponentType<UUID>> MATTER_MASS_UUID = DATA_COMPONENT_TYPES.register(
            "matter_mass_uuid",
            () -> DataComponentType.<UUID>builder()
                    .persistent(UUIDUtil.CODEC)
                    .networkSynchronized(UUIDUtil.STREAM_CODEC)
                    .build());

    /**
     * Registers the shared MatterMassViewMenuHost.TYPE instance rather than building a new menu
     * type.
     */
    public static final Supplier<MenuType<MEStorageMenu>> MATTER_MASS_VIEW_MENU = MENU_TYPES.register(
            "matter_mass_view",
            () -> MatterMassViewMenuHost.TYPE);

    private MatterMassRegistration() {
    }

    /**
     * 注册 Matter_Mass 所需事件总线条目。
     */
    public static void register(IEventBus modEventBus) {
        // A register left unattached would leave its entries unregistered, so all three are bound
        // here.
        ITEMS.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        DATA_COMPONENT_TYPES.register(modEventBus);
    }
}
