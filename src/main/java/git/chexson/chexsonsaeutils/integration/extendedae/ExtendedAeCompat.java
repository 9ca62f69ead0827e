package git.chexson.chexsonsaeutils.integration.extendedae;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * ExtendedAE's items, told apart by registry id so that nothing here loads ExtendedAE's classes when it is absent.
 */
public final class ExtendedAeCompat {
    private static final Set<ResourceLocation> EX_PATTERN_PROVIDERS = Set.of(
            ResourceLocation.fromNamespaceAndPath("extendedae", "ex_pattern_provider"),
            ResourceLocation.fromNamespaceAndPath("extendedae", "ex_pattern_provider_part"));

    private ExtendedAeCompat() {
    }

    /** Whether the stack is ExtendedAE's extended pattern provider, as a block or a part; false without ExtendedAE. */
    public static boolean isExPatternProvider(ItemStack stack) {
        return !stack.isEmpty() && ModList.get().isLoaded("extendedae")
                && EX_PATTERN_PROVIDERS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
