/*
 * Builds the crafting-plan dialog title and tooltip from exact, arbitrary-size values that the
 * menu syncs. On each frame, updateBeforeRender runs the parent update and then rewrites the
 * title. While a planning phase is set, the title shows progress; otherwise it shows the exact
 * byte count, plus provenance when a solver name is known. Next it decodes the synced wide-amount
 * ledger string, but only when that string has changed. The decoded snapshot is cached in two
 * fields and read back through the WideAmountSource accessor. renderTooltip adds the requested and
 * delivery amounts over the top strip of the panel.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

import appeng.client.gui.me.crafting.CraftConfirmScreen;
import appeng.client.gui.style.StyleManager;
import appeng.core.localization.GuiText;
import appeng.menu.me.crafting.CraftConfirmMenu;
import appeng.menu.me.crafting.CraftingPlanSummary;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.WideAmountMenuSource;
import git.chexson.chexsonsaeutils.bigint.WideLedgerSnapshot;
import git.chexson.chexsonsaeutils.bigint.WidePlanLedgerCodec;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressMenu;
import git.chexson.chexsonsaeutils.crafting.solve.MenuProvenanceHost;
import git.chexson.chexsonsaeutils.crafting.solve.PlanningProvenance;
import git.chexson.chexsonsaeutils.crafting.status.EnhancedCraftingPlanSummary;
import git.chexson.chexsonsaeutils.crafting.status.PlanSummaryBytes;
import git.chexson.chexsonsaeutils.menu.crafting.WideCraftConfirmMenu;

import java.math.BigInteger;
import java.text.NumberFormat;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Craft confirm screen that shows exact plan bytes and planning provenance in the
 * dialog title and exposes the decoded wide-amount snapshot from the synced menu data.
 */
public final class WideAmountCraftConfirmScreen extends CraftConfirmScreen implements WideAmountSource {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Last raw ledger string that was decoded; it is compared with the newly synced string so an
     * unchanged string is not decoded again.
     */
    @Nullable
    private String cachedRaw;
    @Nullable
    private WideLedgerSnapshot cachedSnapshot;
    /**
     * refreshTitle runs every frame, so this flag keeps the missing-provenance debug message to
     * one per screen instance.
     */
    private boolean loggedMissingProvenance = false;

    public WideAmountCraftConfirmScreen(CraftConfirmMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, StyleManager.loadStyleDoc("/screens/craft_confirm.json"));
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        // Runs after the parent update, so whenever this returns without writing, the title the
        // parent set stays in place.
        chexsonsaeutils$refreshTitle();
        chexsonsaeutils$refreshWideSnapshot();
    }

    /**
     * Shows the planning progress while planning runs; otherwise shows the exact
     * used bytes and, when available, the planning provenance (duration, bytes, solver).
     */
    private void chexsonsaeutils$refreshTitle() {
        CraftingPlanSummary summary = this.getMenu().getPlan();

        // A non-empty phase means planning is still running, so the progress title is shown and
        // the method returns before the plan summary is checked; this works even while the summary
        // is null.
        if (getMenu() instanceof PlanningProgressMenu progress
                && !progress.planningPhase().isEmpty()) {
            final Component phase = Component.translatable(
                    "gui.chexsonsaeutils.planning.phase."
                            + progress.planningPhase().toLowerCase(java.util.Locale.ROOT));
            final Component status;

            // These two phases report only elapsed time; every other phase also shows a step
            // count. The phase is lowercased for the key, so "NATIVE" becomes
            // "gui.chexsonsaeutils.planning.phase.native".
            if (progress.planningPhase().equals("EXTERNAL")
                    || progress.planningPhase().equals("NATIVE")) {
                status = Component.translatable(
                        "gui.chexsonsaeutils.planning.indeterminate",
                        phase,
                        NumberFormat.getInstance().format(progress.planningElapsedMillis()));
            } else {
                status = Component.translatable(
                        "gui.chexsonsaeutils.planning.progress",
                        phase,
                        NumberFormat.getInstance().format(progress.planningSteps()),
                        NumberFormat.getInstance().format(progress.planningElapsedMillis()));
            }

            this.setTextContent("dialog_title", GuiText.CraftingPlan.text(status));
            return;
        }

        if (summary == null) {
            return;
        }

        // Uses the menu's synced exact byte string when the menu provides one, and passes an empty
        // string otherwise.
        final BigInteger bytes = PlanSummaryBytes.resolve(summary,
                getMenu() instanceof git.chexson.chexsonsaeutils.bigint.WideAmountMenuSource src
                        ? src.chexsonsaeutils$syncedExactBytes() : "");
        // An empty solver marks missing provenance; the -1 is clamped to 0 before display.
        long millis = -1;
        String solver = "";

        // Provenance carried by the menu takes priority over provenance carried by the summary.
        if (this.getMenu() instanceof MenuProvenanceHost host
                && !host.chexsonsaeutils$menuProvenanceSolver().isEmpty()) {
            millis = host.chexsonsaeutils$menuProvenanceMillis();
            solver = host.chexsonsaeutils$menuProvenanceSolver();
        } else if (summary instanceof EnhancedCraftingPlanSummary enh
                && !enh.chexsonsaeutils$solver().isEmpty()) {
            millis = enh.chexsonsaeutils$planningMillis();
            solver = enh.chexsonsaeutils$solver();
        }

        if (solver.isEmpty()) {
            if (!this.loggedMissingProvenance) {
                this.loggedMissingProvenance = true;
                LOGGER.debug("Craft confirm summary carries no planning provenance; keeping AE2 title");
            }

            // With no provenance, the title is rewritten only when the exact byte count differs
            // from the summary's long getUsedBytes value.
            if (!bytes.equals(BigInteger.valueOf(summary.getUsedBytes()))) {
                this.setTextContent("dialog_title", GuiText.CraftingPlan.text(
                        GuiText.BytesUsed.text(NumberFormat.getInstance().format(bytes))));
            }
            return;
        }

        final Component solverName = Component.translatable(PlanningProvenance.solverTranslationKey(solver));

        // Math.max turns the -1 default, or any other negative value, into 0 for display.
        final Component provenance = Component.translatable(
                "gui.chexsonsaeutils.crafting_plan.provenance",
                NumberFormat.getInstance().format(Math.max(0L, millis)),
                chexsonsaeutils$formatBytes(bytes),
                solverName);

        this.setTextContent("dialog_title", GuiText.CraftingPlan.text(provenance));
    }

    /**
     * Formats a byte count with a metric suffix; values below 1000 are shown
     * exactly, larger ones rounded to four significant digits.
     */
    private static String chexsonsaeutils$formatBytes(BigInteger bytes) {
        // Divides by 1000 per step until the value is below 1000 or the last unit is reached. For
        // 1234567 that is 1234.567, then 1.234567 at index 2, which rounds to "1.235M B".
        final String[] units = {"", "K", "M", "G", "T", "P", "E", "Z", "Y", "R", "Q"};
        var value = new java.math.BigDecimal(bytes);
        int index = 0;

        while (value.compareTo(java.math.BigDecimal.valueOf(1000)) >= 0 && index < units.length - 1) {
            value = value.movePointLeft(3);
            index++;
        }

        // Index 0 prints the exact integer, so 999 gives "999 B" with no rounding applied.
        final String text = index == 0
                ? bytes.toString()
                : value.round(new java.math.MathContext(4)).toString();

        return text + units[index] + " B";
    }

    @Override
    protected void renderTooltip(net.minecraft.client.gui.GuiGraphics guiGraphics, int mouseX, int mouseY) {
        super.renderTooltip(guiGraphics, mouseX, mouseY);
        // The tooltip appears only when a requested amount was synced and the cursor is inside the
        // panel's width and its top 17 pixels.
        if (getMenu() instanceof WideCraftConfirmMenu exactMenu
                && !exactMenu.requestedAmount.isEmpty()
                && mouseX >= leftPos
                && mouseX < leftPos + imageWidth
                && mouseY >= topPos
                && mouseY < topPos + 17) {
            var lines = new java.util.ArrayList<Component>();
            lines.add(Component.translatable("gui.chexsonsaeutils.wide_request.order_amount", exactMenu.requestedAmount));
            if (!exactMenu.deliveryAmount.isEmpty()) {
                lines.add(Component.translatable("gui.chexsonsaeutils.wide_request.delivery_amount", exactMenu.deliveryAmount));
            }
            guiGraphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        }
    }

    @Override
    @Nullable
    public WideLedgerSnapshot chexsonsaeutils$wideSnapshot() {
        // An empty snapshot is reported as null, so callers only need a null check.
        return cachedSnapshot != null && !cachedSnapshot.isEmpty() ? cachedSnapshot : null;
    }

    private void chexsonsaeutils$refreshWideSnapshot() {
        if (getMenu() instanceof WideAmountMenuSource source) {
            String raw = source.chexsonsaeutils$syncedWideAmounts();
            // A null synced string is treated the same as an empty one, which clears the cache.
            if (raw == null) {
                raw = "";
            }
            if (raw.isEmpty()) {
                cachedRaw = raw;
                cachedSnapshot = null;
                return;
            }
            // Skips decoding when the string is unchanged and an earlier decode is still cached.
            if (raw.equals(cachedRaw) && cachedSnapshot != null) {
                return;
            }
            RegistryAccess registries = chexsonsaeutils$registries();
            // With no level loaded there are no registries; cachedRaw stays unchanged, so a later
            // frame tries the decode again.
            if (registries == null) {
                return;
            }
            cachedSnapshot = WidePlanLedgerCodec.decode(raw, registries);
            cachedRaw = raw;
        } else {
            // A menu that does not sync wide amounts never has a snapshot.
            cachedRaw = null;
            cachedSnapshot = null;
        }
    }

    @Nullable
    private RegistryAccess chexsonsaeutils$registries() {
        return minecraft != null && minecraft.level != null ? minecraft.level.registryAccess() : null;
    }
}
