/*
 * Client-only hub screen offering two choices: the standard NeoForge configuration screen for
 * general settings and the planning order screen. Each child opens with this hub as its parent, so
 * leaving the child returns here. Closing the hub restores the screen it was opened from. The
 * bridge is not used here except to be passed on to the planning order screen.
 */
package git.chexson.chexsonsaeutils.client.gui.config;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

@OnlyIn(Dist.CLIENT)
public final class ChexsonsaeutilsConfigHomeScreen extends Screen {
    private static final int BUTTON_WIDTH = 220;
    private final Screen parent;
    private final ModContainer modContainer;
    private final PlanningAlgorithmOrderClientBridge orderBridge;

    public ChexsonsaeutilsConfigHomeScreen(Screen parent, ModContainer modContainer,
                                           PlanningAlgorithmOrderClientBridge orderBridge) {
        super(Component.translatable("gui.chexsonsaeutils.config_home.title"));
        this.parent = parent;
        // The container and bridge are required because they are handed to child screens later.
        // Parent is not checked and is passed to setScreen as given.
        this.modContainer = Objects.requireNonNull(modContainer, "modContainer");
        this.orderBridge = Objects.requireNonNull(orderBridge, "orderBridge");
    }

    @Override
    protected void init() {
        // Centers both option buttons horizontally just above the vertical middle. With a height
        // of 240, top is 86 and the second button sits at 114, which leaves an 8 pixel gap below
        // the 20 pixel first button.
        int left = (width - BUTTON_WIDTH) / 2;
        int top = height / 2 - 34;
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.chexsonsaeutils.config_home.general"),
                        button -> openGeneralConfig())
                .bounds(left, top, BUTTON_WIDTH, 20).build());
        addRenderableWidget(Button.builder(
                        Component.translatable("gui.chexsonsaeutils.config_home.planning_order"),
                        button -> openOrderScreen())
                .bounds(left, top + 28, BUTTON_WIDTH, 20).build());
        // The narrower Done button is centered 28 pixels above the bottom edge. It goes through
        // onClose, the same path the Escape key takes, so both return to the parent.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds((width - 120) / 2, height - 28, 120, 20).build());
    }

    private void openGeneralConfig() {
        Minecraft.getInstance().setScreen(new ConfigurationScreen(modContainer, this));
    }

    private void openOrderScreen() {
        Minecraft.getInstance().setScreen(new PlanningAlgorithmOrderScreen(this, orderBridge));
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, and the title and prompt text are then drawn over them at fixed
        // offsets from the top.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 24, 0xFFFFFF);
        guiGraphics.drawCenteredString(font,
                Component.translatable("gui.chexsonsaeutils.config_home.choose"),
                width / 2, 42, 0xA0A0A0);
    }
}
