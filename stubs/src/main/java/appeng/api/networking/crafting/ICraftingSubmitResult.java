// Stand-in for AE2's appeng.api.networking.crafting.ICraftingSubmitResult: the outcome of submitting a job.
package appeng.api.networking.crafting;

import org.jetbrains.annotations.Nullable;

public interface ICraftingSubmitResult {
    default boolean successful() {
        return errorCode() == null;
    }

    @Nullable CraftingSubmitErrorCode errorCode();

    @Nullable Object errorDetail();

    @Nullable ICraftingLink link();
}
