package git.chexson.chexsonsaeutils;

import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.client.gui.crafting.WideAmountCraftConfirmScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternencoder.CustomPatternEncoderScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternprovider.CustomPatternProviderScreen;
import git.chexson.chexsonsaeutils.client.gui.custompatternupgrade.CustomPatternUpgradeScreen;
import git.chexson.chexsonsaeutils.client.gui.terminal.BigIntCraftingTerminalScreen;
import git.chexson.chexsonsaeutils.menu.crafting.WideCraftConfirmMenu;
import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;
import git.chexson.chexsonsaeutils.network.crafting.CraftingAmountRestorePayload;
import git.chexson.chexsonsaeutils.network.crafting.WideCraftRequestPayload;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanChunkPayload;
import git.chexson.chexsonsaeutils.network.custompatternencoder.CustomPatternEncoderUpdatePayload;
import git.chexson.chexsonsaeutils.network.custompatternencoder.CustomPatternSlotChangePacket;
import git.chexson.chexsonsaeutils.network.terminal.TerminalChunkPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalInteractionPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalRequestPayload;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.client.gui.screens.MenuScreens;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * What two registration classes of the mod will do once they join the build with the last payload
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
        new RegisterPayloadHandlersEvent().registrar("1")
                .playToClient(WidePlanChunkPayload.TYPE, WidePlanChunkPayload.STREAM_CODEC, WidePlanChunkPayload::handle)
                .playToServer(WideCraftRequestPayload.TYPE, WideCraftRequestPayload.STREAM_CODEC, WideCraftRequestPayload::handle)
                .playToClient(CraftingAmountRestorePayload.TYPE, CraftingAmountRestorePayload.STREAM_CODEC,
                        CraftingAmountRestorePayload::handle)
                .playToClient(TerminalChunkPayload.TYPE, TerminalChunkPayload.STREAM_CODEC, TerminalChunkPayload::handle)
                .playToServer(TerminalRequestPayload.TYPE, TerminalRequestPayload.STREAM_CODEC, TerminalRequestPayload::handle)
                .playToServer(TerminalInteractionPayload.TYPE, TerminalInteractionPayload.STREAM_CODEC,
                        TerminalInteractionPayload::handle);
        MenuScreens.register(ChexsonsaeutilsContent.CUSTOM_PATTERN_ENCODER_MENU.get(), CustomPatternEncoderScreen::new);
        MenuScreens.register(ChexsonsaeutilsContent.CUSTOM_PATTERN_UPGRADE_MENU.get(), CustomPatternUpgradeScreen::new);
        MenuScreens.register(ChexsonsaeutilsContent.CUSTOM_PATTERN_PROVIDER_MENU.get(), CustomPatternProviderScreen::new);
        new RegisterPayloadHandlersEvent().registrar("1").playToServer(
                CustomPatternSlotChangePacket.TYPE,
                CustomPatternSlotChangePacket.STREAM_CODEC,
                (payload, context) -> payload.handleOnServer(context));
        new RegisterPayloadHandlersEvent().registrar("1").playToClient(
                CustomPatternEncoderUpdatePayload.TYPE, CustomPatternEncoderUpdatePayload.STREAM_CODEC,
                (payload, context) -> CustomPatternEncoderUpdatePayload.handle(payload, context));
    }
}
