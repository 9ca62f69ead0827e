// Stand-in for AE2's appeng.api.crafting.EncodedPatternDecoder: builds the details of a pattern from its item key.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;

import net.minecraft.world.level.Level;

@FunctionalInterface
public interface EncodedPatternDecoder<T extends IPatternDetails> {
    T decode(AEItemKey what, Level level);
}
