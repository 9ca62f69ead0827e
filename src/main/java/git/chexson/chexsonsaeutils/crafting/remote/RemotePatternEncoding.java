/*
 * Builds a cross-network pattern from an output key and registry access; RemotePatternItem.encode
 * fits this shape.
 */
package git.chexson.chexsonsaeutils.crafting.remote;

import appeng.api.stacks.AEKey;

import net.minecraft.core.HolderLookup;

/** 根据输出键编码跨网样板。 */
@FunctionalInterface
public interface RemotePatternEncoding {
    RemotePattern encode(AEKey firstOutput, HolderLookup.Provider registries);
}
