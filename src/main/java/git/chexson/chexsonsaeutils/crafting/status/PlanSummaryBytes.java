/*
 * Carries a plan's exact byte usage as a BigInteger alongside the standard summary and across the
 * network. The exact value is stored on summaries that are EnhancedCraftingPlanSummary. It is sent
 * as a decimal string, where an empty string means none. resolve picks the best value available.
 */
package git.chexson.chexsonsaeutils.crafting.status;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.menu.me.crafting.CraftingPlanSummary;

import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;

import java.math.BigInteger;

import net.minecraft.network.FriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

public final class PlanSummaryBytes {
    private PlanSummaryBytes() {
    }

    public static void attach(CraftingPlanSummary summary, ICraftingPlan plan) {
        if (summary instanceof EnhancedCraftingPlanSummary enhanced) {
            enhanced.chexsonsaeutils$setExactBytes(
                    WideAmountPlanCarrier.resolveBytes(plan).exactValue());
        }
    }

    /**
     * Precedence: the exact value on the summary, then a non-empty menu string, then the summary's
     * long used-bytes figure.
     */
    public static BigInteger resolve(CraftingPlanSummary summary, String menuBytes) {
        if (summary instanceof EnhancedCraftingPlanSummary enhanced
                && enhanced.chexsonsaeutils$exactBytes() != null) {
            return enhanced.chexsonsaeutils$exactBytes();
        }
        return menuBytes.isEmpty()
                ? BigInteger.valueOf(summary.getUsedBytes())
                : new BigInteger(menuBytes);
    }

    public static void write(FriendlyByteBuf buffer, @Nullable BigInteger bytes) {
        buffer.writeUtf(bytes == null ? "" : bytes.toString());
    }

    @Nullable
    public static BigInteger read(FriendlyByteBuf buffer) {
        // A non-numeric string makes the BigInteger constructor throw NumberFormatException;
        // negative values are rejected explicitly.
        var encoded = buffer.readUtf();
        if (encoded.isEmpty()) {
            return null;
        }
        var bytes = new BigInteger(encoded);
        if (bytes.signum() < 0) {
            throw new IllegalArgumentException("计划字节不能为负数");
        }
        return bytes;
    }
}
