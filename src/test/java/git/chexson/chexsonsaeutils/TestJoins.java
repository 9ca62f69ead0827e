package git.chexson.chexsonsaeutils;

import appeng.client.gui.me.common.MEStorageScreen;
import appeng.client.gui.style.StyleManager;
import appeng.menu.me.common.MEStorageMenu;
import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.bootstrap.mattermass.MatterMassPatternProviderMenuRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patterntransmitter.PatternTransmitterRegistration;
import git.chexson.chexsonsaeutils.client.gui.crafting.WideAmountCraftConfirmScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.AEDirectProcessingMachineScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.ExtremeAssemblerScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.MultiLevelEmitterRuntimeScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.ParallelCraftingCPUScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternencoder.CustomPatternEncoderScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternprovider.CustomPatternProviderScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternupgrade.CustomPatternUpgradeScreen;
import git.chexson.chexsonsaeutils.client.gui.mattermassprovider.MatterMassPatternProviderScreen;
import git.chexson.chexsonsaeutils.client.gui.patterntransmitter.PatternTransmitterScreen;
import git.chexson.chexsonsaeutils.client.gui.patterntransmitter.RemotePreviewClient;
import git.chexson.chexsonsaeutils.client.gui.playersimulation.PlayerSimulationScreen;
import git.chexson.chexsonsaeutils.client.gui.playersimulation.SimulationAmountScreen;
import git.chexson.chexsonsaeutils.client.gui.terminal.BigIntCraftingTerminalScreen;
import git.chexson.chexsonsaeutils.item.mattermass.MatterMassRegistration;
import git.chexson.chexsonsaeutils.menu.crafting.WideCraftConfirmMenu;
import git.chexson.chexsonsaeutils.menu.implementations.AEDirectProcessingMachineMenu;
import git.chexson.chexsonsaeutils.menu.implementations.ExtremeAssemblerMenu;
import git.chexson.chexsonsaeutils.menu.implementations.MultiLevelEmitterScreen;
import git.chexson.chexsonsaeutils.menu.implementations.ParallelCraftingCPUMenu;
import git.chexson.chexsonsaeutils.menu.patterntransmitter.PatternTransmitterMenu;
import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.client.gui.screens.MenuScreens;

/**
 * What the mod's screen registration will do once it joins the build with the last screen it names: the screens of
 * the menus, with the multi-level emitter's client bindings and the remote preview's client binding, as
 * {@code client/ChexsonsaeutilsClientScreens} registers them. It replaces this class then. Payloads are registered by
 * the mod itself ({@code network/ChexsonsaeutilsNetwork}).
 */
final class TestJoins {
    private TestJoins() {}

    static void register() {
        RemotePreviewClient.bind();
        MenuScreens.<PatternTransmitterMenu, PatternTransmitterScreen>register(PatternTransmitterRegistration.MENU.get(),
                (menu, inv, title) -> new PatternTransmitterScreen(menu, inv, title));
        MenuScreens.register(BigIntCraftingTerminalMenu.TYPE, BigIntCraftingTerminalScreen::new);
        MultiLevelEmitterScreen.registerClientBindings(ChexsonsaeutilsContent.MULTI_LEVEL_EMITTER_MENU.get(),
                (menu, slotIndex, threshold, maxValue) -> menu.commitThreshold(slotIndex, threshold, maxValue));
        MenuScreens.register(ChexsonsaeutilsContent.SIMULATION_AMOUNT_MENU.get(), SimulationAmountScreen::new);
        MenuScreens.register(ChexsonsaeutilsContent.PLAYER_SIMULATION_PLANE_MENU.get(), PlayerSimulationScreen::new);
        MenuScreens.register(ChexsonsaeutilsContent.MULTI_LEVEL_EMITTER_MENU.get(), MultiLevelEmitterRuntimeScreen::new);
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
