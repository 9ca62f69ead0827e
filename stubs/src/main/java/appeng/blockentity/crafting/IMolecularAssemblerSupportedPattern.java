// Stand-in for AE2's appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern: a pattern that an assembler
// can craft (AE2's crafting patterns are).
package appeng.blockentity.crafting;

import appeng.api.crafting.IPatternDetails;

public interface IMolecularAssemblerSupportedPattern extends IPatternDetails {
}
