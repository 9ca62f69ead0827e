/*
 * Client hooks for a remote crafting preview. bind routes incoming preview payloads to the preview
 * screen, and values are ignored unless that screen is open. A screen-init listener adds a button
 * to each crafting confirm screen that opens the preview.
 */
package git.chexson.chexsonsaeutils.client.gui.patterntransmitter;

import appeng.client.gui.me.crafting.CraftConfirmScreen;

import git.chexson.chexsonsaeutils.network.crafting.remote.RemotePreviewPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "chexsonsaeutils", value = Dist.CLIENT)
public final class RemotePreviewClient {
    private RemotePreviewClient() {
    }

    public static void bind() {
        // bind must be called before payloads can reach the screen, and a value goes only to a
        // RemotePreviewScreen that is open at that moment.
        RemotePreviewPayload.bindClient(value -> {
            Screen current = Minecraft.getInstance().screen;
            if (current instanceof RemotePreviewScreen screen) {
                screen.accept(value);
            }
        });
    }

    @SubscribeEvent
    public static void init(ScreenEvent.Init.Post event) {
        // The Post event fires after the confirm screen has built its own widgets, and every other
        // screen is skipped.
        if (!(event.getScreen() instanceof CraftConfirmScreen screen)) return;
        // Fit the button into the space left of the confirm screen
        int width = Math.max(20, Math.min(70, screen.getGuiLeft() - 4));
        event.addListener(Button.builder(Component.literal(width >= 60 ? "远程预览" : "远"),
                        button -> Minecraft.getInstance().setScreen(new RemotePreviewScreen(screen, screen.getMenu().containerId)))
                .bounds(Math.max(0, screen.getGuiLeft() - width - 4), screen.getGuiTop() + 120, width, 20)
                .tooltip(Tooltip.create(Component.literal("查看本次远程需求、来源材料与 CPU")))
                .build());
    }
}
