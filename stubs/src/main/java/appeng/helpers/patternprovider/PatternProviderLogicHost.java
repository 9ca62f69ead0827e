// Stand-in for AE2's appeng.helpers.patternprovider.PatternProviderLogicHost: the block entity or part that holds a
// pattern provider's logic, and the sides it pushes to.
package appeng.helpers.patternprovider;

import java.util.EnumSet;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface PatternProviderLogicHost {
    PatternProviderLogic getLogic();

    /** The block entity the provider is in (for a part, its cable bus). */
    BlockEntity getBlockEntity();

    /** The sides whose neighbours get the pushed inputs. */
    EnumSet<Direction> getTargets();

    void saveChanges();
}
