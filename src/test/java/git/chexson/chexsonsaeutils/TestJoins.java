package git.chexson.chexsonsaeutils;

import appeng.client.gui.me.common.MEStorageScreen;
import appeng.client.gui.style.StyleManager;
import appeng.menu.me.common.MEStorageMenu;
import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.bootstrap.mattermass.MatterMassPatternProviderMenuRegistration;
import git.chexson.chexsonsaeutils.client.gui.crafting.WideAmountCraftConfirmScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.AEDirectProcessingMachineScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.ExtremeAssemblerScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.ParallelCraftingCPUScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternencoder.CustomPatternEncoderScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternprovider.CustomPatternProviderScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternupgrade.CustomPatternUpgradeScreen;
import git.chexson.chexsonsaeutils.client.gui.mattermassprovider.MatterMassPatternProviderScreen;
import git.chexson.chexsonsaeutils.client.gui.terminal.BigIntCraftingTerminalScreen;
import git.chexson.chexsonsaeutils.item.mattermass.MatterMassRegistration;
import git.chexson.chexsonsaeutils.menu.crafting.WideCraftConfirmMenu;
import git.chexson.chexsonsaeutils.menu.implementations.AEDirectProcessingMachineMenu;
import git.chexson.chexsonsaeutils.menu.implementations.ExtremeAssemblerMenu;
import git.chexson.chexsonsaeutils.menu.implementations.ParallelCraftingCPUMenu;
import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.client.gui.screens.MenuScreens;

/**
 * What two registration classes of the mod will do once they join the build with the last payload
 * and screen they name: the payloads with their codecs and handlers, as {@code network/ChexsonsaeutilsNetwork}
 * registers them, and the screens of the menus, as {@code client/ChexsonsaeutilsClientScreens} registers them.
 * They replace this class then.
 * and screen they name: the terminal, wide-request and custom pattern encoder payloads with their codecs and
 * handlers, as {@code network/ChexsonsaeutilsNetwork} registers them, and the screens of the terminal's menus and
 * of the custom pattern menus, as {@code client/ChexsonsaeutilsClientScreens} registers them. They replace this class
 * then.
 */
final class TestJoins {
    private TestJoins() {}

    static void register() {
        MenuScreens.register(BigIntCraftingTerminalMenu.TYPE, BigIntCraftingTerminalScreen::new);
        MenuScreens.<CraftConfirmMenu, WideAmountCraftConfirmScreen>register(WideCraftConfirmMenu.TYPE, WideAmountCraftConfirmScreen::new);
        MenuScreens.register(MatterMassPatternProviderMenuRegistration.MATTER_MASS_PATTERN_PROVIDER_MENU.get(),
                MatterMassPatternProviderScreen::new);
        MenuScreens.<MEStorageMenu, MEStorageScreen<MEStorageMenu>>register(MatterMassRegistration.MATTER_MASS_VIEW_MENU.get(),
                (menu, inv, title) -> new MEStorageScreen<>(menu, inv, title,
                        StyleManager.loadStyleDoc("/screens/terminals/portable_item_cell.json")));
        MenuScreens.<AEDirectProcessingMachineMenu, AEDirectProcessingMachineScreen>register(
                ChexsonsaeutilsContent.AE_DIRECT_PROCESSING_MACHINE_MENU.get(),
                (menu, inv, title) -> new AEDirectProcessingMachineScreen((AEDirectProcessingMachineMenu) menu, inv, title));
        MenuScreens.<ParallelCraftingCPUMenu, ParallelCraftingCPUScreen>register(
                ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL_CPU_MENU.get(),
                (menu, inv, title) -> new ParallelCraftingCPUScreen((ParallelCraftingCPUMenu) menu, inv, title,
                        StyleManager.loadStyleDoc("/screens/chexson_parallel_cpu.json")));
        MenuScreens.<ExtremeAssemblerMenu, ExtremeAssemblerScreen>register(ChexsonsaeutilsContent.EXTREME_ASSEMBLER_MENU.get(),
                (menu, inv, title) -> new ExtremeAssemblerScreen((ExtremeAssemblerMenu) menu, inv, title));
        MenuScreens.register(ChexsonsaeutilsContent.CUSTOM_PATTERN_ENCODER_MENU.get(), CustomPatternEncoderScreen::new);
        MenuScreens.register(ChexsonsaeutilsContent.CUSTOM_PATTERN_UPGRADE_MENU.get(), CustomPatternUpgradeScreen::new);
        MenuScreens.register(ChexsonsaeutilsContent.CUSTOM_PATTERN_PROVIDER_MENU.get(), CustomPatternProviderScreen::new);
    }
}
