// Stand-in for AE2's appeng.crafting.execution.CraftingSubmitResult: AE2's submit results.
package appeng.crafting.execution;

import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.stacks.GenericStack;

import org.jetbrains.annotations.Nullable;

public record CraftingSubmitResult(@Nullable CraftingSubmitErrorCode errorCode, @Nullable Object errorDetail,
        @Nullable ICraftingLink link) implements ICraftingSubmitResult {
    public static final ICraftingSubmitResult INCOMPLETE_PLAN = new CraftingSubmitResult(CraftingSubmitErrorCode.INCOMPLETE_PLAN, null, null);
    public static final ICraftingSubmitResult NO_CPU_FOUND = new CraftingSubmitResult(CraftingSubmitErrorCode.NO_CPU_FOUND, null, null);
    public static final ICraftingSubmitResult CPU_BUSY = new CraftingSubmitResult(CraftingSubmitErrorCode.CPU_BUSY, null, null);
    public static final ICraftingSubmitResult CPU_TOO_SMALL = new CraftingSubmitResult(CraftingSubmitErrorCode.CPU_TOO_SMALL, null, null);

    public static ICraftingSubmitResult noSuitableCpu(@Nullable Object detail) {
        return new CraftingSubmitResult(CraftingSubmitErrorCode.NO_SUITABLE_CPU_FOUND, detail, null);
    }

    public static ICraftingSubmitResult missingIngredient(GenericStack missing) {
        return new CraftingSubmitResult(CraftingSubmitErrorCode.MISSING_INGREDIENT, missing, null);
    }

    public static ICraftingSubmitResult successful(@Nullable ICraftingLink link) {
        return new CraftingSubmitResult(null, null, link);
    }
}
