/*
 * Edits the server's planning algorithm order on the client. A working FixedPlanningAlgorithmOrder
 * is built from the latest server snapshot, changed locally by moves or restoreDefaults, and sent
 * back by save with that snapshot's revision. The bridge answers requests through callbacks, which
 * are moved onto the client thread and handed to applySnapshot; it replaces both the snapshot and
 * the working order. While a request is pending, busy blocks editing. canEdit combines loaded,
 * busy, the connection and the snapshot's editable flag, and drives the buttons and the list after
 * each state change.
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

/**
 * Client-only component editor for the server-owned planning algorithm order.
 */
@OnlyIn(Dist.CLIENT)
public final class PlanningAlgorithmOrderScreen extends Screen {

    private final Screen parent;
    private final PlanningAlgorithmOrderClientBridge bridge;

    /**
     * Starts as the disconnected snapshot (revision 0, not editable, default order) until the
     * first reply is applied.
     */
    private PlanningAlgorithmOrderSnapshot serverSnapshot =
            PlanningAlgorithmOrderSnapshot.disconnected();
    private FixedPlanningAlgorithmOrder order = FixedPlanningAlgorithmOrder.defaults();
    private PlanningAlgorithmOrderList orderList;
    private Button saveButton;
    private Button restoreButton;
    private Button refreshButton;
    /**
     * Set by the first applySnapshot, including the disconnected case in refresh, and never
     * cleared. This keeps init from fetching again when the screen is re-initialised.
     */
    private boolean loaded;
    private boolean busy;
    private Component status = Component.translatable(
            "gui.chexsonsaeutils.planning_order.status.loading");

    public PlanningAlgorithmOrderScreen(Screen parent,
            PlanningAlgorithmOrderClientBridge bridge) {
        super(Component.translatable("gui.chexsonsaeutils.planning_order.title"));
        this.parent = parent;
        this.bridge = Objects.requireNonNull(bridge, "bridge");
    }

    @Override
    protected void init() {
        // The list runs from y 48 down to 62 pixels above the bottom, with the bottom kept at 76
        // or more so it stays at least 28 tall. A height of 240 gives a bottom of 178 and a list
        // 130 tall.
        int listBottom = Math.max(76, this.height - 62);
        this.orderList = addRenderableWidget(new PlanningAlgorithmOrderList(
                Minecraft.getInstance(), this.width, listBottom - 48, 48, this));

        int buttonWidth = 74;
        int gap = 4;
        // Four 74-pixel buttons with three 4-pixel gaps make 308 pixels, centred on the screen.
        int totalWidth = buttonWidth * 4 + gap * 3;
        int left = (this.width - totalWidth) / 2;
        int buttonY = this.height - 28;

        this.saveButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.chexsonsaeutils.planning_order.save"),
                        button -> save())
                .bounds(left, buttonY, buttonWidth, 20).build());
        left += buttonWidth + gap;

        this.restoreButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.chexsonsaeutils.planning_order.restore"),
                        button -> restoreDefaults())
                .bounds(left, buttonY, buttonWidth, 20).build());
        left += buttonWidth + gap;
        this.refreshButton = addRenderableWidget(Button.builder(
                        Component.translatable("gui.chexsonsaeutils.planning_order.refresh"),
                        button -> refresh())
                .bounds(left, buttonY, buttonWidth, 20).build());
        left += buttonWidth + gap;
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(left, buttonY, buttonWidth, 20).build());

        // init recreates every widget, so the new list and buttons are filled from the current
        // state before any fetch.
        rebuildOrderList();
        updateButtons();
        // Fetches only when nothing is loaded and no request is pending, so re-initialisation
        // keeps the current state and any unsaved edits.
        if (!loaded && !busy) {
            refresh();
        }
    }

    private void refresh() {
        // Without a connection, applying the disconnected snapshot discards local edits and marks
        // the screen loaded.
        if (!bridge.hasActiveConnection()) {
            applySnapshot(PlanningAlgorithmOrderSnapshot.disconnected(),
                    "gui.chexsonsaeutils.planning_order.status.disconnected");
            return;
        }
        busy = true;
        status = Component.translatable(
                "gui.chexsonsaeutils.planning_order.status.loading");
        updateButtons();
        // The callback may run on another thread, so its work is queued onto the client thread.
        bridge.requestState(result -> runOnClientThread(() -> {
            busy = false;
            applySnapshot(result.snapshot(), result.messageKey());
        }));
    }

    private void save() {
        // Does nothing when editing is unavailable or the order matches the server's.
        if (!canEdit() || !hasChanges()) {
            return;
        }
        busy = true;
        status = Component.translatable(
                "gui.chexsonsaeutils.planning_order.status.saving");
        updateButtons();

        // The submitted snapshot carries the revision of the server snapshot the edits started
        // from.
        PlanningAlgorithmOrderSnapshot submitted = order.snapshot(serverSnapshot.revision(), true);
        bridge.save(submitted, result -> runOnClientThread(() -> {
            busy = false;
            applySnapshot(result.snapshot(), result.messageKey());
        }));
    }

    private void restoreDefaults() {
        if (!canEdit()) {
            return;
        }
        // Changes only the local order; the server is untouched until Save succeeds.
        order.restoreDefaults();
        status = Component.translatable(
                "gui.chexsonsaeutils.planning_order.status.defaults_pending");
        rebuildOrderList();
        updateButtons();
    }

    private void applySnapshot(PlanningAlgorithmOrderSnapshot snapshot, String messageKey) {
        this.serverSnapshot = snapshot;
        // Any unsaved local edits are replaced by the snapshot's order.
        this.order = FixedPlanningAlgorithmOrder.from(snapshot);
        this.loaded = true;
        // A null or blank message key falls back to a description built from the snapshot's
        // editable flag and revision.
        this.status = messageKey == null || messageKey.isBlank()
                ? describeSnapshot(snapshot)
                : Component.translatable(messageKey);
        rebuildOrderList();
        updateButtons();
    }

    private Component describeSnapshot(PlanningAlgorithmOrderSnapshot snapshot) {
        return Component.translatable(snapshot.editable()
                        ? "gui.chexsonsaeutils.planning_order.status.loaded_editable"
                        : "gui.chexsonsaeutils.planning_order.status.loaded_read_only",
                snapshot.revision());
    }

    private void runOnClientThread(Runnable action) {
        Minecraft.getInstance().execute(() -> {
            // The queued action runs only when this screen's minecraft field is set.
            if (this.minecraft != null) {
                action.run();
            }
        });
    }

    /**
     * Returns whether the order changed; markChanged runs only on success, so the status and list
     * stay as they were otherwise.
     */
    boolean moveUp(PlanningAlgorithm algorithm) {
        if (canEdit() && order.moveUp(algorithm)) {
            markChanged();
            return true;
        }
        return false;
    }

    boolean moveDown(PlanningAlgorithm algorithm) {
        if (canEdit() && order.moveDown(algorithm)) {
            markChanged();
            return true;
        }
        return false;
    }

    boolean moveByDrag(int fromIndex, int toIndex) {
        if (canEdit() && order.move(fromIndex, toIndex)) {
            markChanged();
            return true;
        }
        return false;
    }

    /**
     * Rebuilding recreates the rows, so their indices and labels match the new order.
     */
    private void markChanged() {
        this.status = Component.translatable(
                "gui.chexsonsaeutils.planning_order.status.changed");
        rebuildOrderList();
        updateButtons();
    }

    boolean canMoveUp(PlanningAlgorithm algorithm) {
        return canEdit() && order.canMoveUp(algorithm);
    }

    boolean canMoveDown(PlanningAlgorithm algorithm) {
        return canEdit() && order.canMoveDown(algorithm);
    }

    private boolean canEdit() {
        // Every condition must hold: a read-only snapshot disables editing even while connected,
        // and so does a pending request.
        return loaded && !busy && bridge.hasActiveConnection() && serverSnapshot.editable();
    }

    private boolean hasChanges() {
        // Compares the working order with the server snapshot's order, so moving a row back to its
        // old place makes Save inactive again.
        return loaded && !order.hasSameOrder(serverSnapshot);
    }

    private void rebuildOrderList() {
        if (orderList != null) {
            orderList.rebuild(order, canEdit());
        }
    }

    private void updateButtons() {
        // The buttons exist only after init has run.
        if (saveButton == null) {
            return;
        }
        saveButton.active = canEdit() && hasChanges();
        // Restore is active only when the working order is not already the default.
        restoreButton.active = canEdit() && !order.isDefault();
        // Refresh ignores the editable flag, so a read-only snapshot can still be reloaded.
        refreshButton.active = !busy && bridge.hasActiveConnection();
        if (orderList != null) {
            orderList.setEditable(canEdit());
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, this.width / 2, 14, 0xFFFFFF);
        // The status turns orange whenever editing is unavailable: loading, saving, disconnected
        // or read-only.
        int statusColor = canEdit() ? 0xA0A0A0 : 0xFFAA55;
        guiGraphics.drawCenteredString(font, status, this.width / 2, 30, statusColor);
    }
}
