/*
 * Client-side wiring that tells the game which screen to build for each of the mod's menu types,
 * driven by NeoForge's RegisterMenuScreensEvent. The register method first binds the remote
 * preview client. It then maps each menu type to a lambda that builds its screen, and along the
 * way registers the multi-level emitter's threshold callback. Nothing is instantiated and no state
 * is kept beyond a logger, so the class is just a static entry point for the client event bus.
 */
package git.chexson.chexsonsaeutils.client;

import appeng.client.gui.me.common.MEStorageScreen;
import appeng.client.gui.style.StyleManager;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bootstrap.mattermass.MatterMassPatternProviderMenuRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patterntransmitter.PatternTransmitterRegistration;
import git.chexson.chexsonsaeutils.bootstrap.terminal.BigIntTerminalRegistration;
import git.chexson.chexsonsaeutils.client.gui.crafting.WideAmountCraftConfirmScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternencoder.CustomPatternEncoderScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternprovider.CustomPatternProviderScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternupgrade.CustomPatternUpgradeScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.AEDirectProcessingMachineScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.ExtremeAssemblerScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.MultiLevelEmitterRuntimeScreen;
import git.chexson.chexsonsaeutils.client.gui.implementations.ParallelCraftingCPUScreen;
import git.chexson.chexsonsaeutils.client.gui.mattermassprovider.MatterMassPatternProviderScreen;
import git.chexson.chexsonsaeutils.client.gui.patterntransmitter.PatternTransmitterScreen;
import git.chexson.chexsonsaeutils.client.gui.patterntransmitter.RemotePreviewClient;
import git.chexson.chexsonsaeutils.client.gui.playersimulation.PlayerSimulationScreen;
import git.chexson.chexsonsaeutils.client.gui.playersimulation.SimulationAmountScreen;
import git.chexson.chexsonsaeutils.client.gui.terminal.BigIntCraftingTerminalScreen;
import git.chexson.chexsonsaeutils.item.mattermass.MatterMassRegistration;
import git.chexson.chexsonsaeutils.menu.implementations.MultiLevelEmitterScreen;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.slf4j.Logger;

/**
 * Registers all chexsonsaeutils 自定义 {@link net.minecraft.world.inventory.MenuType} 与 GUI 的对应关系。
 */
public final class ChexsonsaeutilsClientScreens {
    /**
     * Used only to report the state of the multi-level emitter bindings after they are registered.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The private constructor keeps this a static-only holder, since register is reached through
     * the event rather than an instance.
     */
    private ChexsonsaeutilsClientScreens() {
    }

    /**
     * Maps each MenuType to a screen factory. Every factory takes the menu as one concrete class,
     * so a MenuType whose server factory builds a different class throws ClassCastException when
     * that screen opens.
     */
    public static void register(RegisterMenuScreensEvent event) {
        // Called inside the client-only screen registration event, so the preview client is bound
        // on the client side and never on a dedicated server.
        RemotePreviewClient.bind();
        event.register(
                PatternTransmitterRegistration.MENU.get(),
                (menu, inv, title) -> new PatternTransmitterScreen(menu, inv, title));
        event.register(
                BigIntTerminalRegistration.MENU.get(),
                (menu, inv, title) -> new BigIntCraftingTerminalScreen(menu, inv, title));
        // The menu is a CraftConfirmMenu (the wide one); only the screen class differs from AE's own
        // confirm screen.
        event.register(
                BigIntTerminalRegistration.WIDE_CONFIRM.get(),
                (menu, inv, title) -> new WideAmountCraftConfirmScreen(menu, inv, title));
        // Uses the same MULTI_LEVEL_EMITTER_MENU type that gets its screen factory further down,
        // and runs inside this same event call.
        registerMultiLevelEmitterClientBindings();
        event.register(ChexsonsaeutilsContent.SIMULATION_AMOUNT_MENU.get(),
                (menu, inv, title) -> new SimulationAmountScreen(menu, inv, title));
        event.register(ChexsonsaeutilsContent.PLAYER_SIMULATION_PLANE_MENU.get(),
                (menu, inv, title) -> new PlayerSimulationScreen(menu, inv, title));
        event.register(ChexsonsaeutilsContent.EXTREME_ASSEMBLER_MENU.get(),
                (menu, inv, title) -> new ExtremeAssemblerScreen(menu, inv, title));
        event.register(ChexsonsaeutilsContent.AE_DIRECT_PROCESSING_MACHINE_MENU.get(),
                (menu, inv, title) -> new AEDirectProcessingMachineScreen(menu, inv,
                        title));
        // StyleManager.loadStyleDoc runs inside the lambda, so the JSON style is read each time
        // this screen opens. A wrong path therefore fails when the player opens the CPU screen,
        // not during registration.
        event.register(ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL_CPU_MENU.get(),
                (menu, inv, title) -> new ParallelCraftingCPUScreen(menu, inv, title,
                        StyleManager.loadStyleDoc("/screens/chexson_parallel_cpu.json")));
        event.register(ChexsonsaeutilsContent.MULTI_LEVEL_EMITTER_MENU.get(),
                (menu, inv, title) -> new MultiLevelEmitterRuntimeScreen(menu, inv, title));
        event.register(ChexsonsaeutilsContent.CUSTOM_PATTERN_ENCODER_MENU.get(),
                (menu, inv, title) -> new CustomPatternEncoderScreen(menu, inv, title));
        event.register(ChexsonsaeutilsContent.CUSTOM_PATTERN_UPGRADE_MENU.get(),
                (menu, inv, title) -> new CustomPatternUpgradeScreen(menu, inv, title));
        event.register(ChexsonsaeutilsContent.CUSTOM_PATTERN_PROVIDER_MENU.get(),
                (menu, inv, title) -> new CustomPatternProviderScreen(menu, inv, title));
        event.register(MatterMassPatternProviderMenuRegistration.MATTER_MASS_PATTERN_PROVIDER_MENU.get(),
                (menu, inv, title) -> new MatterMassPatternProviderScreen(menu, inv,
                        title));
        // The matter mass view needs no dedicated screen class: it reuses AE's generic
        // MEStorageScreen with the portable item cell terminal layout. Like the parallel CPU
        // screen, its style is loaded when the screen opens.
        event.register(MatterMassRegistration.MATTER_MASS_VIEW_MENU.get(),
                (menu, inv, title) -> new MEStorageScreen(menu, inv, title,
                        StyleManager.loadStyleDoc("/screens/terminals/portable_item_cell.json")));
    }

    /**
     * Hands MultiLevelEmitterScreen the emitter menu type and a callback. The callback forwards a
     * slot index, threshold and max value straight to menu.commitThreshold on the menu instance it
     * receives, so the screen side commits thresholds without knowing the menu's method. It then
     * logs whether the binding took effect.
     */
    private static void registerMultiLevelEmitterClientBindings() {
        MultiLevelEmitterScreen.registerClientBindings(
                ChexsonsaeutilsContent.MULTI_LEVEL_EMITTER_MENU.get(),
                (menu, slotIndex, threshold, maxValue) -> menu.commitThreshold(slotIndex, threshold, maxValue));
        // Logs the screen's registration key and its readiness flag, which are read back after
        // registering. A false readiness value in the startup log shows that the bindings did not
        // stick.
        LOGGER.info(
                "Registered MultiLevelEmitter client bindings: screenKey={}, clientBindingsReady={}",
                MultiLevelEmitterScreen.registrationKey(),
                MultiLevelEmitterScreen.hasClientBindingsRegistered());
    }
}
