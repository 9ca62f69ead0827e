package git.chexson.chexsonsaeutils.crafting.directprocessing;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A machine as the rules and pack recipes name it: its item id and, when the item places a block, that block's id.
 */
public record MachineIdentity(ResourceLocation machineItemId, @Nullable ResourceLocation blockId) {
    public MachineIdentity {
        Objects.requireNonNull(machineItemId, "machineItemId");
    }

    /**
     * The identity of the item in a binding slot; null for an empty stack.
     */
    @Nullable
    public static MachineIdentity of(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        ResourceLocation blockId = stack.getItem() instanceof BlockItem blockItem
                ? BuiltInRegistries.BLOCK.getKey(blockItem.getBlock())
                : null;
        return new MachineIdentity(BuiltInRegistries.ITEM.getKey(stack.getItem()), blockId);
    }
}
