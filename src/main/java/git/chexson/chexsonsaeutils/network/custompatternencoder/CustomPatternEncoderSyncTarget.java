package git.chexson.chexsonsaeutils.network.custompatternencoder;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.List;

/**
 * Menu side of the custom pattern encoder sync.
 */
public interface CustomPatternEncoderSyncTarget {

    /**
     * Receives inventory stacks together with section size and offset arrays pushed from the server.
     */
    void updateFromServer(List<GenericStack> inventory, int[] sectionSizes, int[] sectionOffsets, boolean recursive);

    /**
     * Called on the server by {@link CustomPatternSlotChangePacket} with the key and slot it carries.
     */
    void update(AEKey key, int slot);
}
