package git.chexson.chexsonsaeutils.crafting.directprocessing;

import appeng.api.stacks.AEKey;

import java.util.Objects;

/**
 * One concrete input of a recipe signature: a key and the amount one execution consumes.
 */
public record RecipeSignatureInput(AEKey key, long amount) {
    public RecipeSignatureInput {
        Objects.requireNonNull(key, "key");
        if (amount <= 0L) {
            throw new IllegalArgumentException("Signature input amount must be positive: " + amount);
        }
    }
}
