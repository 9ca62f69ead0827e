package git.chexson.chexsonsaeutils.mixin.ae2.crafting;

import appeng.me.service.CraftingService;
import appeng.me.service.helpers.NetworkCraftingProviders;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the crafting service's provider index, whose modification tick keys the graph compile cache. */
@Mixin(value = CraftingService.class, remap = false)
public interface CraftingServiceProvidersTickAccessor {
    @Accessor("craftingProviders")
    NetworkCraftingProviders chexsonsaeutils$getCraftingProviders();
}
