package git.chexson.chexsonsaeutils.crafting.directprocessing;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;

import org.jetbrains.annotations.Nullable;

/**
 * A recipe type a machine may run, where the finding came from, and the ticks one execution takes when the recipe
 * names none. An adapter may leave the id null; it is then looked up in the recipe type registry.
 */
public record RecipeTypeCandidate(ResourceLocation typeId, RecipeType<?> type, MachineRecipeCandidateSource source, int defaultTicks) {
    public RecipeTypeCandidate(@Nullable ResourceLocation typeId, RecipeType<?> type, MachineRecipeCandidateSource source, int defaultTicks) {
        this.type = Objects.requireNonNull(type, "type");
        this.typeId = typeId != null ? typeId : Objects.requireNonNull(BuiltInRegistries.RECIPE_TYPE.getKey(type), "unregistered recipe type");
        this.source = source;
        this.defaultTicks = Math.max(1, defaultTicks);
    }
}
